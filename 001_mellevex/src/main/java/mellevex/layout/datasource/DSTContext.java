package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The state that a table's rows depend on: the table and the repeat pointers of its bases, and
 * of theirs.
 */
public class DSTContext {

	private final SourcePointer m_source;
	private final Map<SourcePointer, Integer> m_pointers = new HashMap<SourcePointer, Integer>();

	public DSTContext(DataSourceTable dst, ContainerDataSource cds) {
		m_source = dst.m_source;
		addBases(dst, cds);
	}

	private void addBases(DataSourceTable dst, ContainerDataSource cds) {
		for (DataSourceTable base : dst.m_bases) {
			m_pointers.put(base.m_source, cds.getRepeatPointer(base.m_source));
			addBases(base, cds);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DSTContext && m_source.equals(((DSTContext) o).m_source) && m_pointers.equals(((DSTContext) o).m_pointers);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_source, m_pointers);
	}
}

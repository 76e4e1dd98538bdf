package mellevex.layout.datasource.pointer;

import java.io.Serializable;
import java.util.Objects;

/**
 * Points at a source of layout values: a table (or another source name such as "report") of a
 * data source, the data source named by its ID within a container data source (null for a data
 * source of its own).
 */
public class SourcePointer implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String m_sDsnID;
	public final String m_stable;

	public SourcePointer(String table) {
		this(null, table);
	}

	public SourcePointer(String dsnID, String table) {
		m_sDsnID = dsnID;
		m_stable = table;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SourcePointer && Objects.equals(m_sDsnID, ((SourcePointer) o).m_sDsnID)
				&& Objects.equals(m_stable, ((SourcePointer) o).m_stable);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_sDsnID, m_stable);
	}

	@Override
	public String toString() {
		return (m_sDsnID == null ? "" : m_sDsnID + ":") + m_stable;
	}
}

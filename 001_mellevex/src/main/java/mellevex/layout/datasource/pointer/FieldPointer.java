package mellevex.layout.datasource.pointer;

import mellevex.layout.LayoutPart;

import java.io.Serializable;
import java.util.Objects;

/**
 * Points at a field (column ID) of a source. An aggregate pointer carries its function (sum,
 * count, avg, min, max) and, as its field, the ID of the layout part whose values it aggregates.
 * Two pointers are equal when source and field are.
 */
public class FieldPointer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** may be null */
	public final SourcePointer m_source;
	public final String m_sfieldID;
	/** the aggregate function, null for a plain field */
	public String m_sAggregateFunction;
	/** the layout part (element) that reads the field, null if none */
	public transient LayoutPart m_container;

	public FieldPointer(String table, String field) {
		this(new SourcePointer(table), field);
	}

	public FieldPointer(SourcePointer source, String field) {
		m_source = source;
		m_sfieldID = field;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FieldPointer && Objects.equals(m_source, ((FieldPointer) o).m_source)
				&& Objects.equals(m_sfieldID, ((FieldPointer) o).m_sfieldID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_source, m_sfieldID);
	}

	@Override
	public String toString() {
		return (m_sAggregateFunction == null ? "" : m_sAggregateFunction + "(") + m_source + "." + m_sfieldID
				+ (m_sAggregateFunction == null ? "" : ")");
	}
}

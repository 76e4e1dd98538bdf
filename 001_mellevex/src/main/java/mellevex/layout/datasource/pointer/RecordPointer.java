/*
 * Names one record by its table and the ordered values of its ID fields, with equality and hashing
 * over both so that it can key maps and sets.
 */
package mellevex.layout.datasource.pointer;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Points at a record: a table and the values of its ID fields.
 */
public class RecordPointer implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String m_stable;
	public final List<String> m_rowID;

	public RecordPointer(String table, List<String> rowID) {
		m_stable = table;
		m_rowID = rowID;
	}

	@Override
	public boolean equals(Object o) {
		// Compares the ID values by List.equals, so their order counts: ["1","2"] differs from
		// ["2","1"].
		return o instanceof RecordPointer && Objects.equals(m_stable, ((RecordPointer) o).m_stable)
				&& Objects.equals(m_rowID, ((RecordPointer) o).m_rowID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_stable, m_rowID);
	}

	@Override
	public String toString() {
		return m_stable + m_rowID;
	}
}

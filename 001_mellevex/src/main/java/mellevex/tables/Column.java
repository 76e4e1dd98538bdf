package mellevex.tables;

/**
 * An extra column of a table (TableDescriptor.addExtraColumn): its header, its cells and the field
 * its cells need.
 */
public class Column {

	private final Header m_header;
	private final Cell m_cell;
	private final String m_field;

	public Column(Header header, Cell cell, String field) {
		m_header = header;
		m_cell = cell;
		m_field = field;
	}

	public Header getHeader() {
		return m_header;
	}

	public Cell getCell() {
		return m_cell;
	}

	public String getField() {
		return m_field;
	}
}

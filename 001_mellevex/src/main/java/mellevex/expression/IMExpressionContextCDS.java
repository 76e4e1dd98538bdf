package mellevex.expression;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

/**
 * Resolves column ids for a layout part over a container data source: in the data source that
 * the part's source names, in the table that holds the field there.
 */
public class IMExpressionContextCDS extends IMExpressionContextLayout {

	private final ContainerDataSource m_dataSource;
	private final LayoutPart m_part;

	public IMExpressionContextCDS(ContainerDataSource dataSource, LayoutPart part) {
		m_dataSource = dataSource;
		m_part = part;
	}

	private SourcePointer getSource(String colid) {
		SourcePointer sp = m_part.getSourcePointer();
		DBLayoutDataSource ds = m_dataSource.getDataSource(sp.m_sDsnID);
		String table = ds == null ? null : ds.getTableFor(colid);
		return table == null ? sp : new SourcePointer(sp.m_sDsnID, table);
	}

	protected String getFieldValue(String colid) {
		return m_dataSource.getValue(new FieldPointer(getSource(colid), colid));
	}

	protected String getTableFor(String colid) {
		return getSource(colid).m_stable;
	}
}

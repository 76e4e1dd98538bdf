/*
 * Resolves formula column ids against one database data source: values come from its current
 * record, and a field's table comes from the data source when it names one.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;

/**
 * Resolves column ids in the current record of a database data source.
 */
public class IMExpressionContextDBLDS extends IMExpressionContextLayout {

	private final DBLayoutDataSource m_dataSource;

	public IMExpressionContextDBLDS(DBLayoutDataSource dataSource) {
		m_dataSource = dataSource;
	}

	protected String getFieldValue(String colid) {
		return m_dataSource.getValue(colid);
	}

	protected String getTableFor(String colid) {
		// When the data source names no table for the field, the base class supplies the first
		// table the field manager lists for it.
		String table = m_dataSource.getTableFor(colid);
		return table == null ? super.getTableFor(colid) : table;
	}

	public String getLayoutType() throws IMException {
		return m_dataSource.getLayoutType();
	}
}

/*
 * Reads a layout data source through SQL with a natural FROM clause, in one of three modes fixed
 * at construction. In RECORD_MODE, nextRow points the data source at the row's main ID and values
 * come from the data source. In SQL_1N_MODE, nextRow fills a record by that ID and values come
 * from it. In SQL_11_MODE, values are read straight from the current row using the full select
 * clause. With calc-on-demand enabled, calculated fields are computed once per row and cached
 * until the next row.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {
	public final static int RECORD_MODE = 0;
	public final static int SQL_1N_MODE = 1;
	public final static int SQL_11_MODE = 2;
	
	private final int m_iTableMode;
	
	/**
	 * Cleared on each successful nextRow, so a cached value never carries over to another row.
	 */
	private final Map<String, String[]> calcValCache = new HashMap<String, String[]>();

	public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource, int tableMode) {
		this(descriptor, dataSource, tableMode, true, true);
	}

	public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, 
			DBLayoutDataSource dataSource, 
			int tableMode, 
			boolean enableFormatRows,
			boolean enablePageBreakInFirstRow) 
	{
		super(descriptor, dataSource, enableFormatRows, enablePageBreakInFirstRow);
		m_iTableMode = tableMode; 
	}

	/**
	 * A descriptor without fields selects RECORD_MODE; otherwise SQL_1N_MODE is used.
	 */
	public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource)
		throws IMGeneralException 
	{
		this(descriptor, dataSource, 
				descriptor.getFields()==null ? RECORD_MODE : SQL_1N_MODE);
	}
	
	public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, 
			DBLayoutDataSource dataSource,
			boolean enablePageBreakInFirstRow)
		throws IMException
	{
		this(descriptor, dataSource
				, descriptor.getFields()==null ? RECORD_MODE : SQL_1N_MODE
				, true, enablePageBreakInFirstRow);
	}

	@Override
	protected QueryPart createSelectClause() {
		// Only SQL_11_MODE needs the full select clause, because it reads every value from the
		// current row.
		if (m_iTableMode != SQL_11_MODE) {
			return super.createSelectClause();
		} else {
			return super.createFullSelectClause(false);
		}
	}

	@Override
	protected String createFromClause(List<Set<String>> involvedTables) {
		return createNaturalFromClause(involvedTables,
				m_dataSource 
		);
	}

    @Override
    protected String[] getFieldValues(String fid) {
        // calculated values are cached per row
        if (m_tableParams.isCalcOnDemand() && IMBaseFieldManager.staticIsCalculated(fid)) {
            if (!calcValCache.containsKey(fid)) calcValCache.put(fid, new String[] { getCalcFieldValue(fid) } );
            return calcValCache.get(fid);
        }
		switch(m_iTableMode)
		{
		case RECORD_MODE:
			return m_dataSource.getAllValues(fid);
		case SQL_1N_MODE:
			return m_actRecord.get(fid);
		case SQL_11_MODE: {
			// A null value becomes an empty array; otherwise the array holds one element.
			String ret = super.getSuperFieldValue(fid, null);
			if (ret == null)
				return new String[0];
			else
				return new String[] { ret };
		}
		default:
			// Any mode value other than the three constants passed to a constructor fails here on
			// the first non-calculated lookup.
			throw new RuntimeException("invalid tablemode: "+m_iTableMode); 
		}
    }
    
    @Override
    protected boolean nextRow() {
        // The cache is cleared only after the row actually advanced. RECORD_MODE and SQL_1N_MODE
        // then load data keyed by the main ID value, while SQL_11_MODE needs nothing more.
        if (!super.nextRow()) return false;
        calcValCache.clear();
        if (m_iTableMode == RECORD_MODE)
			m_dataSource.setRowID(super.getSuperFieldValue(m_mainIDFieldIDs, null));
        else if (m_iTableMode == SQL_1N_MODE)
        	fillRecord(super.getSuperFieldValue(m_mainIDFieldIDs, null), false);
        return true;
    }
}

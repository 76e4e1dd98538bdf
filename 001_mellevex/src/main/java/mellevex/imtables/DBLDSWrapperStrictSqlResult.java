/*
 * Reads a layout data source through SQL with a strict FROM clause. Field names shared between the
 * source's tables are collected so they can be qualified. After each row is advanced, values are
 * served from a record filled by the row's main ID, and calc-on-demand fields are added to that
 * record on first access. The built select and count query strings are exposed for callers.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DBLDSWrapperStrictSqlResult extends DBLDSWrapperSqlResult {
    
    public DBLDSWrapperStrictSqlResult(TableDescriptor descriptor, 
                                        DBLayoutDataSource dataSource) 
    throws IMException
    {
        super(descriptor, dataSource);
    }

    public DBLDSWrapperStrictSqlResult(TableDescriptor descriptor,
                                        DBLayoutDataSource dataSource,
                                        boolean enableFormatRows,
                                        boolean enablePageBreakInFirstRow)
    throws IMException
    {
        super(descriptor, dataSource, enableFormatRows, enablePageBreakInFirstRow);
    }

    @Override
    public Set<String> getFields2BQualified() {
        Helper.DEBUG(Helper.toString( m_fields2BQualified));
		if (m_fields2BQualified != null)
			return m_fields2BQualified;

		m_fields2BQualified = new HashSet<String>();
		
		String[] tables = m_dataSource.getAllTables().toArray(new String[]{});
		Helper.DEBUG(Helper.toString(tables));
		if (tables!=null && tables.length>1) {
			for (int i=0; i<tables.length-1; i++) {
				for (int j=i+1; j<tables.length; j++) {
					if (!tables[i].equals(tables[j])) {
						for (Iterator<String[]> it = IMBaseFieldManager.getCommonFields(tables[i], tables[j]).iterator(); it.hasNext();) {
							String[] fieldsOfTwoTables = it.next();
							m_fields2BQualified.add(fieldsOfTwoTables[0]);
							m_fields2BQualified.add(fieldsOfTwoTables[1]);
						}
					}
				}
			}		
		}
		Helper.DEBUG("m_fields2BQualified="+Helper.toString(m_fields2BQualified));
		return m_fields2BQualified;
	}
    
    @Override
    protected String createFromClause(List<Set<String>> involvedTables) {
        return createStrictFromClause(involvedTables, 
                m_dataSource);
    }
    
    @Override
    protected String[] getFieldValues(String fid) {
        if (m_tableParams.isCalcOnDemand() && IMBaseFieldManager.staticIsCalculated(fid)
				&& !m_actRecord.containsKey(fid)) {
        	// calculated values are computed on first access and kept in the record
			m_actRecord.put(fid, getCalcFieldValues(fid));
        }
		// Returns null for a field that is not in the current record.
		return m_actRecord.get(fid);
    }
    
    @Override
    protected boolean nextRow() {
        if (!super.nextRow()) return false;
        // Every advanced row refills the record by its main ID value, with the flag set to true.
        fillRecord(super.getSuperFieldValue(m_mainIDFieldIDs, null), true);
        return true;
    }

	/**
	 * Both getters return the inherited query strings as they stand.
	 */
	public String getSelectQuery() {
		return m_selectQuery;
	}
	
	public String getCountQuery() {
		return m_countQuery;
	}
}

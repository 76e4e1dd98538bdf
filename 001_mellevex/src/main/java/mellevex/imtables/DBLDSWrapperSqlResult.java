package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContextDBLDS;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The rows of a query over the tables of a layout data source: the records of its main table
 * that pass the table's filters and the user's global restriction (see WorklistResult), in the
 * table's sort, a page at a time. The tables that the query's fields lie in are joined along the
 * data source's join tree, as the subclass says (createFromClause). A row's values come from the
 * query's row or, for a main record with the rows joined to it, from the data source
 * (fillRecord), each field with all its values.
 */
public abstract class DBLDSWrapperSqlResult extends Result {

	/**
	 * A part of the query: its SQL and the tables its fields lie in.
	 */
	protected static class QueryPart {
		public final String m_sql;
		public final Set<String> m_tables;

		public QueryPart(String sql, Set<String> tables) {
			m_sql = sql;
			m_tables = tables;
		}
	}

	protected final DBLayoutDataSource m_dataSource;
	/** the current record: field to its values */
	protected final Map<String, String[]> m_actRecord = new HashMap<String, String[]>();
	/** the ID fields of the main table */
	protected final List<String> m_mainIDFieldIDs = new Vector<String>();
	protected Set<String> m_fields2BQualified;
	protected String m_selectQuery;
	protected String m_countQuery;
	private boolean m_global;
	private ResultSet m_rs;

	public DBLDSWrapperSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource) throws IMException {
		this(descriptor, dataSource, true, true);
	}

	/**
	 * @param enableFormatRows whether a printer formats the rows (this result reads them alike)
	 * @param enablePageBreakInFirstRow whether a printer may break the page in the first row
	 */
	public DBLDSWrapperSqlResult(TableDescriptor descriptor, DBLayoutDataSource dataSource, boolean enableFormatRows,
			boolean enablePageBreakInFirstRow) {
		super(descriptor);
		m_dataSource = dataSource;
		for (FieldPointer fp : dataSource.getIDField(dataSource.getMainTable())) {
			m_mainIDFieldIDs.add(fp.m_sfieldID);
		}
		setRecordSource("LOCAL");
	}

	/**
	 * The rows are not restricted by the user's global restriction.
	 */
	public void ignoreGlobalRestriction() {
		m_global = true;
	}

	/**
	 * @return the fields whose columns the query qualifies with their table: none here
	 */
	public Set<String> getFields2BQualified() {
		if (m_fields2BQualified == null) {
			m_fields2BQualified = new HashSet<String>();
		}
		return m_fields2BQualified;
	}

	private boolean isHeld(String colid) {
		return m_dataSource.getTableFor(colid) != null;
	}

	private String getColumn(String colid) {
		String column = IMBaseFieldManager.staticGetDbName(colid);
		return getFields2BQualified().contains(colid) ? m_dataSource.getTableFor(colid) + "." + column.replace(",", "," + m_dataSource.getTableFor(colid) + ".")
				: column;
	}

	/**
	 * @return the table's fields that the data source holds
	 */
	private List<String> getFieldList() {
		List<String> fields = new ArrayList<String>();
		for (String colid : getFields(m_descriptor.getFields())) {
			if (isHeld(colid) && !fields.contains(colid)) {
				fields.add(colid);
			}
		}
		return fields;
	}

	private boolean isCalcOnDemand(String colid) {
		return m_tableParams.isCalcOnDemand() && IMBaseFieldManager.staticIsCalculated(colid);
	}

	private QueryPart select(String prefix, Collection<String> colids) {
		List<String> columns = new ArrayList<String>();
		Set<String> tables = new HashSet<String>();
		for (String colid : colids) {
			if (isHeld(colid) && !isCalcOnDemand(colid)) {
				columns.add(WorklistResult.getSelectColumn(colid, getColumn(colid)));
				tables.add(m_dataSource.getTableFor(colid));
			}
		}
		return new QueryPart(prefix + String.join(", ", columns), tables);
	}

	private List<String> getSortFields() {
		List<String> fields = new ArrayList<String>();
		for (String entry : m_descriptor.getSort() == null ? new String[0] : m_descriptor.getSort()) {
			fields.add(entry.substring(2));
		}
		return fields;
	}

	/**
	 * @return the main records' IDs, once each
	 */
	protected QueryPart createSelectClause() {
		return select("DISTINCT ", m_mainIDFieldIDs);
	}

	/**
	 * @return the main records' IDs, the table's fields and the sort fields
	 */
	protected QueryPart createFullSelectClause(boolean distinct) {
		Set<String> colids = new LinkedHashSet<String>(m_mainIDFieldIDs);
		colids.addAll(getFieldList());
		colids.addAll(getSortFields());
		return select(distinct ? "DISTINCT " : "", colids);
	}

	/**
	 * @param involvedTables the tables of each part of the query
	 * @return the FROM clause that joins them
	 */
	protected abstract String createFromClause(List<Set<String>> involvedTables);

	/**
	 * @return the tables joined by NATURAL LEFT JOIN: on all their columns of the same name
	 */
	protected String createNaturalFromClause(List<Set<String>> involvedTables, DBLayoutDataSource dataSource) {
		return createFromClause(involvedTables, dataSource, false);
	}

	/**
	 * @return the tables joined by LEFT JOIN on those common fields that are one of the two
	 *         tables' ID
	 */
	protected String createStrictFromClause(List<Set<String>> involvedTables, DBLayoutDataSource dataSource) {
		return createFromClause(involvedTables, dataSource, true);
	}

	private String createFromClause(List<Set<String>> involvedTables, DBLayoutDataSource dataSource, boolean strict) {
		Set<String> tables = new HashSet<String>();
		for (Set<String> part : involvedTables) {
			for (String table : part) {
				// with the tables on its way from the main table
				for (String t = table; t != null && tables.add(t); t = dataSource.getParentOf(t)) {
				}
			}
		}
		StringBuilder from = new StringBuilder(dataSource.getMainTable());
		appendJoins(from, dataSource.getMainTable(), tables, dataSource, strict);
		return from.toString();
	}

	private void appendJoins(StringBuilder from, String table, Set<String> tables, DBLayoutDataSource dataSource, boolean strict) {
		for (String joined : dataSource.getJoinedTableNames(table)) {
			if (!tables.contains(joined)) {
				continue;
			}
			if (strict) {
				List<String> on = new ArrayList<String>();
				for (String[] common : IMBaseFieldManager.getCommonFields(table, joined)) {
					if (IMBaseFieldManager.staticGetIDField(table).contains(common[0]) || IMBaseFieldManager.staticGetIDField(joined).contains(common[1])) {
						on.add(table + "." + IMBaseFieldManager.staticGetDbName(common[0]) + "=" + joined + "." + IMBaseFieldManager.staticGetDbName(common[1]));
					}
				}
				from.append(" LEFT JOIN " + joined + " ON " + (on.isEmpty() ? "1=1" : String.join(" AND ", on)));
			} else {
				from.append(" NATURAL LEFT JOIN " + joined);
			}
			appendJoins(from, joined, tables, dataSource, strict);
		}
	}

	@Override
	public boolean generateResult() {
		QueryPart select = createSelectClause();
		Properties[] filters = { WorklistResult.getRestriction(m_dataSource.getSession(), m_global), m_descriptor.getFilters() };
		Set<String> filterTables = new HashSet<String>();
		for (Properties p : filters) {
			for (String colid : p == null ? Set.<String>of() : p.stringPropertyNames()) {
				if (isHeld(colid)) {
					filterTables.add(m_dataSource.getTableFor(colid));
				}
			}
		}
		String[] sort = getSortWithExtras(m_descriptor.getSort());
		Set<String> sortTables = new HashSet<String>();
		for (String colid : getSortFields()) {
			if (isHeld(colid)) {
				sortTables.add(m_dataSource.getTableFor(colid));
			}
		}
		String query = "SELECT " + select.m_sql + " FROM " + createFromClause(Arrays.asList(select.m_tables, filterTables, sortTables)) + " WHERE 1=1"
				+ WorklistResult.getFilterClauses(filters, this::isHeld, this::getColumn);
		m_countQuery = "SELECT COUNT(*) FROM (" + query + ") c";
		m_selectQuery = query + WorklistResult.getOrderBy(sort, this::isHeld, this::getColumn) + WorklistResult.getLimit(m_descriptor);
		m_rs = WorklistResult.query(m_selectQuery, m_errors);
		return m_rs != null;
	}

	@Override
	public int countAll() {
		if (m_countQuery == null) {
			generateResult();
		}
		return WorklistResult.count(m_countQuery, m_errors);
	}

	@Override
	protected boolean nextRow() {
		return WorklistResult.next(m_rs, m_errors);
	}

	/**
	 * @return the field's value in the query's current row, def when it has none
	 */
	protected String getSuperFieldValue(String colid, String def) {
		try {
			String value = IMType.getValueFromRS(m_rs, IMBaseFieldManager.staticGetDbName(colid));
			return value == null ? def : value;
		} catch (SQLException e) {
			return def;
		}
	}

	/**
	 * @return the fields' values in the query's current row, def when one has none
	 */
	protected List<String> getSuperFieldValue(List<String> colids, List<String> def) {
		List<String> values = new Vector<String>();
		for (String colid : colids) {
			String value = getSuperFieldValue(colid, null);
			if (value == null) {
				return def;
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Loads the main record with the ID values into the data source and takes the values of the
	 * table's fields from it.
	 *
	 * @param strict whether calculated fields computed on demand are left to be read
	 */
	protected void fillRecord(List<String> ids, boolean strict) {
		m_actRecord.clear();
		m_dataSource.setRowID(ids);
		for (String colid : getFieldList()) {
			if (!IMBaseFieldManager.staticIsCalculated(colid)) {
				m_actRecord.put(colid, m_dataSource.getAllValues(colid));
			} else if (!strict || !isCalcOnDemand(colid)) {
				m_actRecord.put(colid, getCalcFieldValues(colid));
			}
		}
	}

	/**
	 * @return the calculated field's values for the current main record
	 */
	protected String[] getCalcFieldValues(String colid) {
		try {
			m_dataSource.setRowID(getSuperFieldValue(m_mainIDFieldIDs, null));
			return new IMExpressionContextDBLDS(m_dataSource).getActualValues(colid);
		} catch (IMException | SQLException e) {
			m_errors.add(e.getMessage());
			return new String[0];
		}
	}

	protected String getCalcFieldValue(String colid) {
		String[] values = getCalcFieldValues(colid);
		return values.length == 0 ? null : values[0];
	}

	@Override
	protected String getFieldValue(String fieldName, String defaultVal) {
		String[] values = getFieldValues(fieldName);
		return values == null || values.length == 0 || values[0] == null ? defaultVal : values[0];
	}

	@Override
	public String[] getIDFields() {
		return m_mainIDFieldIDs.toArray(new String[0]);
	}

	@Override
	public void close() {
		WorklistResult.close(m_rs);
	}
}

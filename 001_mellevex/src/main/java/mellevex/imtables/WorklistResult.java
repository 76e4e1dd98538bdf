package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The studies of a worklist table: the rows of the studies table ($STUDYTBL) that pass the table's
 * filters and the user's global restriction (the filters of the profile user's worklist
 * ".access"), in the table's sort, a page at a time. Its records are local.
 */
public class WorklistResult extends Result {

	private final IMSession m_session;
	private final String m_table = IMEnvBase.getEnv("STUDYTBL");
	private boolean m_global;
	/** The fields read: the table's, the required ones and the ID, those of the studies table. */
	private final List<String> m_fields = new ArrayList<String>();
	private ResultSet m_rs;

	public WorklistResult(IMSession session, TableDescriptor descriptor) {
		super(descriptor);
		m_session = session;
		setRecordSource("LOCAL");
	}

	/**
	 * @param global whether the rows are all studies, without the user's global restriction
	 */
	public void setGlobal(boolean global) {
		m_global = global;
	}

	private boolean isOfTable(String colid) {
		Set<String> tables = IMBaseFieldManager.staticGetTableNames(colid);
		return tables != null && tables.contains(m_table);
	}

	private String getWhere() {
		return " WHERE 1=1" + getFilterClauses(new Properties[] { getRestriction(m_session, m_global), m_descriptor.getFilters() }, this::isOfTable,
				IMBaseFieldManager::staticGetDbName);
	}

	/**
	 * @param global whether the rows are all studies
	 * @return the filters of the user's global restriction (those of the profile user's worklist
	 *         ".access"), none when global
	 */
	static Properties getRestriction(IMSession session, boolean global) {
		Properties filters = new Properties();
		IMProperties access = global ? null : TableParams.readList(0, session.getProfileUser(), ".access");
		for (String key : access == null ? Set.<String>of() : access.stringPropertyNames()) {
			if (key.startsWith("Filter_")) {
				filters.setProperty(key.substring(7), access.getProperty(key));
			}
		}
		return filters;
	}

	/**
	 * @param held whether the query's tables hold the field
	 * @param column the (qualified) column of a stored field
	 * @return " AND " and the condition of each filter (none for null) on a field held, on the
	 *         SQL of a calculated one
	 */
	static String getFilterClauses(Properties[] filters, Predicate<String> held, Function<String, String> column) {
		StringBuilder where = new StringBuilder();
		for (Properties p : filters) {
			for (String colid : p == null ? Set.<String>of() : p.stringPropertyNames()) {
				String sql = IMBaseFieldManager.staticGetSqlExpression(colid);
				if (held.test(colid)) {
					where.append(IMType.getTypeForColid(colid).filterSQLClauseAND(p.getProperty(colid), sql == null ? column.apply(colid) : "(" + sql.substring(1) + ")"));
				}
			}
		}
		return where.toString();
	}

	/**
	 * @return what the query selects of the field: the SQL of a calculated one as its name, else
	 *         the column
	 */
	static String getSelectColumn(String colid, String column) {
		String sql = IMBaseFieldManager.staticGetSqlExpression(colid);
		return sql == null ? column : "(" + sql.substring(1) + ") AS " + IMBaseFieldManager.staticGetDbName(colid);
	}

	/**
	 * @return " ORDER BY" the columns of the sort's fields held, "" for none
	 */
	static String getOrderBy(String[] sort, Predicate<String> held, Function<String, String> column) {
		StringBuilder order = new StringBuilder();
		for (String entry : sort == null ? new String[0] : sort) {
			String colid = entry.substring(2);
			if (held.test(colid)) {
				for (String part : column.apply(colid).split(",")) {
					order.append(order.length() == 0 ? " ORDER BY " : ", ").append(part).append(entry.startsWith("a") ? " ASC" : " DESC");
				}
			}
		}
		return order.toString();
	}

	@Override
	public boolean generateResult() {
		Set<String> columns = new LinkedHashSet<String>();
		List<String> fields = new ArrayList<String>(List.of(getFields(m_descriptor.getFields())));
		fields.addAll(getIDFieldList());
		for (String colid : fields) {
			if (isOfTable(colid) && !m_fields.contains(colid)) {
				m_fields.add(colid);
				columns.add(getSelectColumn(colid, IMBaseFieldManager.staticGetDbName(colid)));
			}
		}
		String order = getOrderBy(getSortWithExtras(m_descriptor.getSort()), this::isOfTable, IMBaseFieldManager::staticGetDbName);
		m_rs = query("SELECT " + String.join(", ", columns) + " FROM " + m_table + getWhere() + order + getLimit(m_descriptor), m_errors);
		return m_rs != null;
	}

	/**
	 * @return " LIMIT" the rows of the table's page, "" without paging
	 */
	static String getLimit(TableDescriptor descriptor) {
		return descriptor.hasPageing() ? " LIMIT " + descriptor.getPageSize() + " OFFSET " + Math.max(0, descriptor.getPage() - 1) * descriptor.getPageSize() : "";
	}

	/**
	 * @return the rows of the query, null when it fails (its error noted)
	 */
	static ResultSet query(String sql, List<String> errors) {
		try {
			return IMEnv.getDB().createStatement().executeQuery(sql);
		} catch (SQLException e) {
			errors.add(e.getMessage());
			Helper.ERRORLOG("query", sql + ": " + e.getMessage());
			return null;
		}
	}

	private List<String> getIDFieldList() {
		return IMBaseFieldManager.staticGetIDField(m_table);
	}

	@Override
	public String[] getIDFields() {
		return getIDFieldList().toArray(new String[0]);
	}

	@Override
	public int countAll() {
		return count("SELECT COUNT(*) FROM " + m_table + getWhere(), m_errors);
	}

	/**
	 * @return the number that the count query gives, 0 when it fails (its error noted)
	 */
	static int count(String query, List<String> errors) {
		try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(query)) {
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			errors.add(e.getMessage());
			return 0;
		}
	}

	@Override
	protected boolean nextRow() {
		return next(m_rs, m_errors);
	}

	/**
	 * @return whether the query has a next row, false when it fails (its error noted)
	 */
	static boolean next(ResultSet rs, List<String> errors) {
		try {
			return rs.next();
		} catch (SQLException e) {
			errors.add(e.getMessage());
			return false;
		}
	}

	@Override
	protected String getFieldValue(String fieldName, String defaultVal) {
		if (m_rs == null || !m_fields.contains(fieldName)) {
			return defaultVal;
		}
		try {
			return IMType.getValueFromRS(m_rs, IMBaseFieldManager.staticGetDbName(fieldName));
		} catch (SQLException e) {
			return defaultVal;
		}
	}

	@Override
	protected String[] getFieldValues(String fieldName) {
		String value = getFieldValue(fieldName, null);
		return value == null ? new String[0] : new String[] { value };
	}

	/**
	 * Rewinds: the next row is the first again.
	 */
	@Override
	public boolean reset() {
		close();
		m_fields.clear();
		m_hasResult = false;
		m_rowNum = -1;
		return true;
	}

	@Override
	public void close() {
		close(m_rs);
	}

	/**
	 * Closes the statement of the rows (none for null).
	 */
	static void close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.getStatement().close();
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("close", e.getMessage());
		}
	}
}

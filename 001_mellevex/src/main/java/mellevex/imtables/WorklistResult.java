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
	private Statement m_statement;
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
		Properties filters = new Properties();
		IMProperties access = m_global ? null : TableParams.readList(0, m_session.getProfileUser(), ".access");
		for (String key : access == null ? Set.<String>of() : access.stringPropertyNames()) {
			if (key.startsWith("Filter_")) {
				filters.setProperty(key.substring(7), access.getProperty(key));
			}
		}
		StringBuilder where = new StringBuilder(" WHERE 1=1");
		for (Properties p : new Properties[] { filters, m_descriptor.getFilters() }) {
			for (String colid : p == null ? Set.<String>of() : p.stringPropertyNames()) {
				if (isOfTable(colid) && !IMBaseFieldManager.staticIsCalculated(colid)) {
					where.append(IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(p.getProperty(colid), colid));
				}
			}
		}
		return where.toString();
	}

	@Override
	public boolean generateResult() {
		Set<String> columns = new LinkedHashSet<String>();
		List<String> fields = new ArrayList<String>(List.of(getFields(m_descriptor.getFields())));
		fields.addAll(getIDFieldList());
		for (String colid : fields) {
			if (isOfTable(colid) && !m_fields.contains(colid)) {
				m_fields.add(colid);
				String sql = IMBaseFieldManager.staticGetSqlExpression(colid);
				columns.add(sql == null ? IMBaseFieldManager.staticGetDbName(colid) : "(" + sql.substring(1) + ") AS " + IMBaseFieldManager.staticGetDbName(colid));
			}
		}
		StringBuilder order = new StringBuilder();
		String[] sort = getSortWithExtras(m_descriptor.getSort());
		for (String entry : sort == null ? new String[0] : sort) {
			String colid = entry.substring(2);
			if (isOfTable(colid)) {
				for (String column : IMBaseFieldManager.staticGetDbName(colid).split(",")) {
					order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column).append(entry.startsWith("a") ? " ASC" : " DESC");
				}
			}
		}
		String sql = "SELECT " + String.join(", ", columns) + " FROM " + m_table + getWhere() + order;
		if (m_descriptor.hasPageing()) {
			sql += " LIMIT " + m_descriptor.getPageSize() + " OFFSET " + Math.max(0, m_descriptor.getPage() - 1) * m_descriptor.getPageSize();
		}
		try {
			m_statement = IMEnv.getDB().createStatement();
			m_rs = m_statement.executeQuery(sql);
			return true;
		} catch (SQLException e) {
			m_errors.add(e.getMessage());
			Helper.ERRORLOG("WorklistResult", sql + ": " + e.getMessage());
			return false;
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
		try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + m_table + getWhere())) {
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			m_errors.add(e.getMessage());
			return 0;
		}
	}

	@Override
	protected boolean nextRow() {
		try {
			return m_rs.next();
		} catch (SQLException e) {
			m_errors.add(e.getMessage());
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

	@Override
	public void close() {
		try {
			if (m_statement != null) {
				m_statement.close();
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("WorklistResult", e.getMessage());
		}
	}
}

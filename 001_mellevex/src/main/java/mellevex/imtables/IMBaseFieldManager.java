package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The field dictionary: for each column ID (colid) the tables that hold it, its database
 * column(s), its type and, for a calculated field, the SQL that computes it. It is read once from
 * the field definition file mellevex/db/fields.conf, which describes the tables of
 * mellevex/db/schema.sql; the file's comment gives its format. As a table's field manager it
 * knows all of them, each in its first table; the header names are the fields' display names.
 */
public class IMBaseFieldManager implements FieldManager {

	/**
	 * The field manager of the tables that the field definition file describes.
	 */
	public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

	/**
	 * colid to its attributes, keyed by the column names of the file, in the order of the file.
	 */
	private static final Map<String, Properties> FIELDS = new LinkedHashMap<String, Properties>();

	static {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				IMBaseFieldManager.class.getResourceAsStream("/mellevex/db/fields.conf"), StandardCharsets.UTF_8))) {
			String[] names = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] cells = line.trim().split("\\s+", names == null ? 0 : names.length);
				if (names == null) {
					names = cells;
					continue;
				}
				Properties field = new Properties();
				for (int i = 0; i < cells.length; i++) {
					if (!"-".equals(cells[i])) {
						field.setProperty(names[i], cells[i]);
					}
				}
				FIELDS.put(cells[0], field);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String get(String colid, String attribute) {
		Properties field = FIELDS.get(colid);
		return field == null ? null : field.getProperty(attribute);
	}

	private static Set<String> getTableEntries(String colid) {
		String tables = get(colid, "TABLES");
		return tables == null ? null : new LinkedHashSet<String>(Arrays.asList(tables.split(",")));
	}

	/**
	 * @return the tables that hold the field, its home table first; null for an unknown colid
	 */
	public static Set<String> staticGetTableNames(String colid) {
		Set<String> entries = getTableEntries(colid);
		if (entries == null) {
			return null;
		}
		Set<String> tables = new LinkedHashSet<String>();
		for (String entry : entries) {
			tables.add(entry.replace("*", ""));
		}
		return tables;
	}

	/**
	 * @return the colids that identify a record of the table, in their order
	 */
	public static Vector<String> staticGetIDField(String table) {
		Vector<String> ids = new Vector<String>();
		for (String colid : FIELDS.keySet()) {
			if (getTableEntries(colid).contains("*" + table)) {
				ids.add(colid);
			}
		}
		return ids;
	}

	/**
	 * @return the fields of the table, in the order of the file
	 */
	public static Set<String> getColidSet(String table) {
		Set<String> colids = new LinkedHashSet<String>();
		for (String colid : FIELDS.keySet()) {
			if (staticGetTableNames(colid).contains(table)) {
				colids.add(colid);
			}
		}
		return colids;
	}

	/**
	 * @return the fields that both tables hold, which join them: pairs {field of table1, field of
	 *         table2}
	 */
	public static List<String[]> getCommonFields(String table1, String table2) {
		List<String[]> common = new ArrayList<String[]>();
		for (String colid : getColidSet(table1)) {
			if (staticGetTableNames(colid).contains(table2)) {
				common.add(new String[] { colid, colid });
			}
		}
		return common;
	}

	/**
	 * @return whether the tables have common fields
	 */
	public static boolean isConnected(String table1, String table2) {
		return !getCommonFields(table1, table2).isEmpty();
	}

	/**
	 * @return whether the field's column holds text (CHAR or VARCHAR)
	 */
	public static boolean staticIsChar(String colid) {
		return "CHAR".equals(staticGetDbType(colid)) || "VARCHAR".equals(staticGetDbType(colid));
	}

	/**
	 * @return the column of the field, "date,time" for a compound one; null for an unknown colid
	 */
	public static String staticGetDbName(String colid) {
		return get(colid, "DBNAME");
	}

	/**
	 * @return the name of the field's type, null for plain text
	 */
	public static String staticGetType(String colid) {
		return get(colid, "TYPE");
	}

	/**
	 * @return the column's SQL type: INT, CHAR or VARCHAR
	 */
	public static String staticGetDbType(String colid) {
		return get(colid, "DBTYPE");
	}

	public static boolean staticIsCalculated(String colid) {
		return staticGetSqlExpression(colid) != null;
	}

	/**
	 * @return "=" and the SQL that computes a calculated field, null for a stored one
	 */
	public static String staticGetSqlExpression(String colid) {
		return get(colid, "SQL");
	}

	/**
	 * @return " AND " and the condition that the field's column matches the filter value (see
	 *         IMType.filterSQLClauseAND), "" for no filter
	 */
	public String getFilterAndClause(String value, String colid) {
		return IMType.getTypeForColid(colid).filterSQLClauseAND(value, staticGetDbName(colid));
	}

	/**
	 * @return the size of the field's (first) column in its table in the database, null when
	 *         unknown
	 */
	public String getLength(String colid) {
		String column = staticGetDbName(colid);
		if (getTableName(colid) == null || column == null) {
			return null;
		}
		try (ResultSet rs = IMEnv.getDB().getMetaData().getColumns(null, null, getTableName(colid), column.split(",")[0])) {
			return rs.next() ? rs.getString("COLUMN_SIZE") : null;
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public String getTableName(String colid) {
		Set<String> tables = staticGetTableNames(colid);
		return tables == null ? null : tables.iterator().next();
	}

	/**
	 * @return the field's display name, the colid when it has none
	 */
	@Override
	public String getHeaderName(String colid) {
		try {
			return LocalizedMessage.getLocalFieldName(colid);
		} catch (MissingResourceException e) {
			return colid;
		}
	}

	@Override
	public boolean isSortable(String colid) {
		return FIELDS.containsKey(colid);
	}

	/**
	 * @return whether the field is stored (filters go into the SQL of its table)
	 */
	@Override
	public boolean isFilterable(String colid) {
		return FIELDS.containsKey(colid) && !staticIsCalculated(colid);
	}

	/**
	 * Shows each alternative of the filter (see IMType.filterSQLClauseAND) as the field's type
	 * shows a value.
	 */
	@Override
	public String displayFilter(String filter, String colid) {
		boolean negated = filter.startsWith("!");
		StringBuilder sb = new StringBuilder(negated ? "!" : "");
		IMType type = IMType.getTypeForColid(colid);
		for (String alternative : (negated ? filter.substring(1) : filter).split(";", -1)) {
			alternative = alternative.trim();
			sb.append(sb.length() > (negated ? 1 : 0) ? "; " : "").append(alternative.isEmpty() ? "" : Helper.htmlEncode(type.displayText(alternative)));
		}
		return sb.toString();
	}

	@Override
	public String displayText(String value, String colid, Result r, Properties featureFieldTab) {
		return IMType.getTypeForColid(colid).displayFieldText(value, colid, r, featureFieldTab);
	}

	/**
	 * @return the value's text, HTML-encoded
	 */
	@Override
	public String displayField(String value, String colid, Result r) {
		return Helper.htmlEncode(displayText(value, colid, r, null));
	}
}

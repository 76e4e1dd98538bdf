package mellevex.imtables;

import mellevex.types.IMType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The field dictionary: for each column ID (colid) the tables that hold it, its database
 * column(s), its type and, for a calculated field, the SQL that computes it. It is read once from
 * the field definition file mellevex/db/fields.conf, which describes the tables of
 * mellevex/db/schema.sql; the file's comment gives its format.
 */
public class IMBaseFieldManager {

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
}

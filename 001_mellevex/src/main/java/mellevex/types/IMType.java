package mellevex.types;

import mellevex.filters.IMFilter;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The type of a field: how its values are shown, filtered and read from the database. This base
 * serves plain text; the type named NAME is the class IMTypeNAME in this package or in one of its
 * sub-packages.
 */
public class IMType {

	private static final String[] PACKAGES = { "", "enumeration.", "date.", "number." };

	/**
	 * @return the type of that name, plain text for none or an unknown one
	 */
	public static IMType getTypeFor(String typeName) {
		if (typeName != null) {
			for (String pkg : PACKAGES) {
				try {
					return (IMType) Class.forName("mellevex.types." + pkg + "IMType" + typeName).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | ClassCastException e) {
					// not in this package
				}
			}
			Helper.DEBUG("IMType", "no type " + typeName + ", taken as text");
		}
		return new IMType();
	}

	/**
	 * @return the type of that name, or the field's own type when no name is given
	 */
	public static IMType getTypeFor(String field, String typeName) {
		return typeName == null ? getTypeForColid(field) : getTypeFor(typeName);
	}

	/**
	 * @return the type the field dictionary gives the field
	 */
	public static IMType getTypeForColid(String colid) {
		return getTypeFor(IMBaseFieldManager.staticGetType(colid));
	}

	/**
	 * @param column the column, or "date,time" columns whose values are joined with "_"
	 */
	public static String getValueFromRS(ResultSet rs, String column) throws SQLException {
		if (column.indexOf(',') == -1) {
			return rs.getString(column);
		}
		StringBuilder value = new StringBuilder();
		for (String part : column.split(",")) {
			String partValue = rs.getString(part.trim());
			value.append('_').append(partValue == null ? "" : partValue);
		}
		return value.substring(1);
	}

	/**
	 * @return the value as the user reads it
	 */
	public String displayText(String value) {
		return value == null ? "" : value;
	}

	/**
	 * @return the form that edits a filter of this type, null when a plain text filter does
	 */
	public IMFilter getFilter(int maxSize) {
		return null;
	}

	/**
	 * The condition that a filter puts on the column colQual. The filter "!" negates the rest,
	 * which is a list of alternatives separated by ";": an empty alternative means no value, a
	 * "quoted" one is taken as it stands, and in any other "*" stands for any text.
	 *
	 * @return " AND " and the condition, e.g. " AND ((MAINST='100'))"; "" for a null filter
	 */
	public String filterSQLClauseAND(String filter, String colQual) {
		if (filter == null) {
			return "";
		}
		boolean negated = filter.startsWith("!");
		StringBuilder sql = new StringBuilder();
		for (String alternative : (negated ? filter.substring(1) : filter).split(";", -1)) {
			alternative = alternative.trim();
			sql.append(" OR ");
			if (alternative.isEmpty()) {
				sql.append("(" + colQual + " IS NULL OR " + colQual + "='')");
			} else if (alternative.length() > 1 && alternative.startsWith("\"") && alternative.endsWith("\"")) {
				sql.append("(" + colQual + "=" + sqlLiteral(alternative.substring(1, alternative.length() - 1)) + ")");
			} else if (alternative.indexOf('*') != -1) {
				sql.append("(" + colQual + " LIKE " + sqlLiteral(alternative.replace('*', '%')) + ")");
			} else {
				sql.append("(" + colQual + "=" + sqlLiteral(alternative) + ")");
			}
		}
		return " AND " + (negated ? "NOT " : "") + "(" + sql.substring(4) + ")";
	}

	/**
	 * @return the text as a quoted SQL string
	 */
	protected static String sqlLiteral(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
	}
}

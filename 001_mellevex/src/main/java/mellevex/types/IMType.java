package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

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
	 * @return the value in the one form that equal values share, "" for none
	 */
	public String canonize(String value) {
		return value == null ? "" : value;
	}

	/**
	 * @return the value as the user reads it
	 */
	public String displayText(String value) {
		return value == null ? "" : value;
	}

	/**
	 * @param record the row of the value (may be null)
	 * @param featureFieldTab the cell's features (may be null)
	 * @return the value as the user reads it in a row
	 */
	public String displayFieldText(String value, String colID, Result record, Properties featureFieldTab) {
		return displayText(value);
	}

	/**
	 * @return the HTML of the value's cell in a row, for the user of the session
	 */
	public String displayField(String value, String colID, Result record, Properties featureFieldTab, IMSession session) {
		return Helper.htmlEncode(displayFieldText(value, colID, record, featureFieldTab));
	}

	/**
	 * @return the input qe_&lt;colID&gt; that edits the value, with the old value in qo_&lt;colID&gt;
	 */
	public String inputField(String colID, String oldValue, Properties featureFieldTab, IMBaseFieldManager fieldManager, boolean inQuery,
			IMSession session) throws IOException {
		String old = Helper.htmlEncode(oldValue);
		return "\n<INPUT type=hidden name='qo_" + colID + "' value='" + old + "'>\n<INPUT type=text name='qe_" + colID + "' value='" + old + "'>\n";
	}

	/**
	 * @return the new value that the form of inputField posted
	 */
	public String convertNewValue(HttpServletRequest request, String colID) throws IMException {
		return request.getParameter("qe_" + colID);
	}

	/**
	 * @return the input that enters a value of the field to select records by, under its label
	 */
	public String selectField(String colID, String val, String label, IMBaseFieldManager fieldManager) throws IOException {
		return Helper.htmlEncode(label) + " <INPUT type=text name='qs_" + colID + "' value='" + Helper.htmlEncode(val) + "'>";
	}

	/**
	 * @param owner a login, or "#" and a group
	 * @return the folder of the owner's saved lists (&lt;name&gt;.lsn) and filters (&lt;name&gt;.rec) of
	 *         the list type: $USERS_DATA/&lt;owner&gt;/filters, with a subfolder per list type but the
	 *         worklist's (0)
	 */
	public static String getFilterDirectoryName(int listType, String owner) {
		return IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters" + (listType == 0 ? "" : "/" + listType);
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

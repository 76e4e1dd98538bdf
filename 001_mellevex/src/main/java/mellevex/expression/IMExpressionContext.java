/*
 * Base for the contexts an expression parser uses to resolve its leaf tokens. It classifies a
 * trimmed token as a quoted string, a datetime, an interval, an IMTypeos value or an integer, and
 * renders it as a type name, a SQL fragment or a plain value. getType, getSQL and getValue test
 * the literal forms in the same order and return null for anything they cannot classify, which
 * leaves other tokens to subclasses. It also converts a calendar to a seconds count and fetches a
 * column's stored values from the database.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeos;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class IMExpressionContext {
	public static final int SECONDSPERMINUTE = 60;
	public static final int SECONDSPERHOUR   = SECONDSPERMINUTE * 60;
	public static final int SECONDSPERDAY    = SECONDSPERHOUR * 24;

	/**
	 * A datetime literal is exactly 15 characters with an underscore at index 8, so 8 characters,
	 * an underscore, then 6 characters; the other characters are not checked.
	 */
	protected boolean isDateTime(String strString) {
		return strString.length() == 15 && strString.charAt(8) == '_';
	}
	
	protected boolean isString(String strString) {
		return strString.length() >= 2 && strString.startsWith("\"") && strString.endsWith("\"");
	}
	
	/**
	 * An interval is an integer followed by a trailing S, e.g. "30S"; a bare "S" leaves an empty
	 * string, which parseInt rejects.
	 */
	protected boolean isInterval(String strString) {
		if ( !strString.endsWith("S")) return false;
		strString = strString.substring(0, strString.length() - 1);
		try {
			Integer.parseInt(strString);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Order matters: a quoted "5" is a string, not a number, because isString is checked first.
	 * Numbers must fit an int, so a longer digit string falls through to null.
	 */
	public String getType(String strColID) throws IMException {
		strColID = strColID.trim();
		if (strColID.length() == 0) return null;
		if (isString(strColID)) return "string";
		if (isDateTime(strColID)) return "datetime";
		if (isInterval(strColID)) return "interval";
		if (IMTypeos.getRealValue(strColID) != null) {
			return "string";
		}
		try {
			Integer.parseInt(strColID);
			return "number";
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Strings lose their double quotes and are quoted again for SQL. Datetimes are quoted and
	 * wrapped by IMTypeDA_TM.getMySQLClause. Intervals lose the S, so "30S" becomes 30. IMTypeos
	 * values are replaced by their real value in single quotes.
	 */
	public String getSQL(String strColID) throws IMException {
		strColID = strColID.trim();
		if (strColID.equals("")) return "";
		if (isString(strColID)) return quoteSQLString(strColID.substring(1, strColID.length() - 1));
		if (isDateTime(strColID)) return(IMTypeDA_TM.getMySQLClause(quoteSQLString(strColID)));
		if (isInterval(strColID)) return strColID.substring(0, strColID.length() - 1);
		String strRealValue = IMTypeos.getRealValue(strColID);
		if (strRealValue != null) {
			return "'"+strRealValue+"'";
		}
		try {
			Integer.parseInt(strColID);
			return strColID;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Wraps the content in single quotes and doubles each single quote, so it's becomes 'it''s'. A
	 * backslash is copied together with the character after it, so that character is not doubled;
	 * a backslash at the very end is written twice.
	 */
	private static String quoteSQLString(String strContent) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < strContent.length(); i++) {
			char c = strContent.charAt(i);
			if (c == '\\') {
				if (i + 1 < strContent.length()) {
					sb.append(c).append(strContent.charAt(++i));
				} else {
					sb.append("\\\\");
				}
			} else if (c == '\'') {
				sb.append("''");
			} else {
				sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * Unlike getType and getSQL, this does not consult IMTypeos, so such tokens return null here
	 * and are left to subclasses.
	 */
	public String getValue(String strColID) throws IMException {
		strColID = strColID.trim();
		if (strColID.equals("")) return "";
		if (isString(strColID)) return strColID.substring(1, strColID.length() - 1);
		if (isDateTime(strColID)) return strColID;
		if (isInterval(strColID)) return strColID.substring(0, strColID.length() - 1);
		try {
			Integer.parseInt(strColID);
			return strColID;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Default for contexts without aggregate support; any call fails at run time unless a subclass
	 * overrides it.
	 */
	public String getAggregateInnerSelectTail(String strParentColID, String strFuncColID) {
		throw new RuntimeException("This method has not been implemented for "+getClass().getName());
	}
	
	public String getLayoutType() throws IMException {
		return null;
	}
	
	/**
	 * Counts days as year*365, plus the leap days before the year,
	 * (year-1)/4-(year-1)/100+(year-1)/400, plus the day of year, then converts to seconds.
	 * BigInteger keeps the product with 86400 from overflowing an int, since a four-digit year
	 * already gives hundreds of thousands of days. The time part adds hour*3600+minute*60+second,
	 * e.g. 1 h 2 min 3 s adds 3723.
	 */
	public static BigInteger getSecondsFromCalendar(GregorianCalendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		BigInteger days = new BigInteger(""+(year*365 + ((year-1)/4-(year-1)/100+(year-1)/400) + calendar.get(Calendar.DAY_OF_YEAR)));
		days = days.multiply(new BigInteger(""+SECONDSPERDAY));
		BigInteger returnValue = days.add(new BigInteger(""+(calendar.get(Calendar.HOUR_OF_DAY)*SECONDSPERHOUR)));
		returnValue = returnValue.add(new BigInteger(""+(calendar.get(Calendar.MINUTE)*SECONDSPERMINUTE)));
		returnValue = returnValue.add(new BigInteger(""+calendar.get(Calendar.SECOND)));
		return returnValue;
	}
	
	/**
	 * Takes the first table the column belongs to and that table's first ID field, and resolves
	 * the field's value through getValue so that a subclass can supply it. It builds the WHERE
	 * clause from the filter clause minus its first four characters. The SQL expression loses its
	 * first character and is selected under the column's DB name; each result row adds one value.
	 */
	public String[] getActualValues(String strColid ) throws IMException, SQLException {
		Set TableNamesSet = IMBaseFieldManager.staticGetTableNames(strColid);
		String sTableName = (String)TableNamesSet.iterator().next();
		Vector IDField = IMBaseFieldManager.staticGetIDField(sTableName);
		String sValue = getValue((String) IDField.get(0));
		String sWhere = IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(sValue, (String) IDField.get(0)).substring(4);
		String sSqlExpression = IMBaseFieldManager.staticGetSqlExpression(strColid);
		try (Statement stStmt = IMEnv.getDB().createStatement()) {
			ResultSet rsValues = stStmt.executeQuery("select " + sSqlExpression.substring(1) +" as "+ IMBaseFieldManager.staticGetDbName(strColid) +" from "+sTableName+" where "+sWhere);
			List<Object> lstReturn = new Vector<Object>();
			while ( rsValues.next() ) {
				lstReturn.add(IMType.getValueFromRS(rsValues, IMBaseFieldManager.staticGetDbName(strColid)));
			}
			return lstReturn.toArray(new String[lstReturn.size()]);
		}
	}
	
	public String getActualValue(String strColid) throws IMException, SQLException {
		return getActualValue(strColid, "\\");
	}
	/**
	 * Appends each value preceded by the separator, then cuts the leading separator: values a and
	 * b give a\b with the default backslash, and no rows give an empty string.
	 */
	public String getActualValue(String strColid, String sSeperator) throws IMException, SQLException {
		String[] aValues = getActualValues(strColid);
		StringBuilder sbReturn = new StringBuilder();
		for(String sValue : aValues) {
			sbReturn.append(sSeperator+sValue);
		}
		return (sbReturn.length()>0) ? sbReturn.substring(sSeperator.length()).toString() : sbReturn.toString();
	}
}

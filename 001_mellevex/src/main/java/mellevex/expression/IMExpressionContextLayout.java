package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;

/**
 * The base of the contexts that resolve a formula's column ids in a layout; before the SQL of
 * each function is built, the function tells it the column ids it involves. A column id stands
 * for the field's value in the layout's current record, in SQL for its column, and an aggregate
 * f(x, ..., p) runs over the records of x's table whose column of p holds p's current value.
 */
public abstract class IMExpressionContextLayout extends IMExpressionContext {

	/**
	 * @return the field's value in the current record, null when it has none
	 */
	protected abstract String getFieldValue(String colid) throws IMException;

	/**
	 * @return the table that holds the field for the layout
	 */
	protected String getTableFor(String colid) {
		return IMBaseFieldManager.staticGetTableNames(colid).iterator().next();
	}

	private static String checkColid(String colid) throws IMException {
		if (IMBaseFieldManager.staticGetTableNames(colid.trim()) == null) {
			throw new IMException("Illegal variable: " + colid);
		}
		return colid.trim();
	}

	/**
	 * @return the literal's type, or the field's: datetime for a date, number for a number or an
	 *         INT column, else string
	 */
	public String getType(String strColID) throws IMException {
		String type = super.getType(strColID);
		if (type != null) {
			return type;
		}
		IMType imtype = IMType.getTypeForColid(checkColid(strColID));
		return imtype instanceof IMTypeDate ? "datetime"
				: imtype instanceof IMTypeNumber || "INT".equals(IMBaseFieldManager.staticGetDbType(strColID.trim())) ? "number" : "string";
	}

	public String getSQL(String strColID) throws IMException {
		String sql = super.getSQL(strColID);
		if (sql != null) {
			return sql;
		}
		String colid = checkColid(strColID);
		String calculated = IMBaseFieldManager.staticGetSqlExpression(colid);
		String column = IMBaseFieldManager.staticGetDbName(colid);
		return calculated != null ? calculated.substring(1)
				: column.contains(",") ? IMTypeDA_TM.getMySQLClause("CONCAT(" + column.replace(",", ",'_',") + ")") : column;
	}

	/**
	 * @return the literal's value, or the field's, a date or a time as a date and time
	 */
	public String getValue(String strColID) throws IMException {
		String value = super.getValue(strColID);
		if (value != null) {
			return value;
		}
		String colid = checkColid(strColID);
		value = getFieldValue(colid);
		if (value == null) {
			throw new IMException("UnSet variable: " + colid);
		}
		IMType imtype = IMType.getTypeForColid(colid);
		return imtype instanceof IMTypeDA ? value + "_000000" : imtype instanceof IMTypeTM ? "00000000_" + value : value;
	}

	public String getAggregateInnerSelectTail(String strParentColID, String strFuncColID) {
		try {
			return " FROM " + getTableFor(strFuncColID) + " WHERE "
					+ IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause("\"" + getFieldValue(strParentColID) + "\"", strParentColID).substring(5);
		} catch (IMException e) {
			throw new RuntimeException(e);
		}
	}
}

package mellevex.expression;

import mellevex.exception.IMException;

/**
 * The base of the arithmetic operators: two operands, whose types give the result's type.
 * Numbers are whole numbers, intervals are counts of seconds, datetimes are YYYYMMDD_HHMMSS in
 * values and MySQL datetimes in SQL.
 */
public abstract class IMExpressionFunctionArithmetic extends IMExpressionFunction {

	/**
	 * @param types the operands' types, e.g. "datetime interval"
	 * @return the result's type, null when the operator does not take those types
	 */
	protected abstract String getResultType(String types);

	/**
	 * @return the SQL of the operation on the operands' SQL
	 */
	protected abstract String getSQL(String types, String sql1, String sql2);

	/**
	 * @return the value of the operation on the operands' values
	 */
	protected abstract String getValue(String types, String value1, String value2) throws IMException;

	private static String getTypes(IMExpression[] params) {
		return params[0].getType() + " " + params[1].getType();
	}

	public IMExpression getResult(IMExpressionContext context, IMExpression[] params) throws IMException {
		if (params.length != 2) {
			throw new IMException("Function '" + getName() + "' called with " + params.length + " parameters");
		}
		String type = getResultType(getTypes(params));
		if (type == null) {
			throw new IMException("Function '" + getName() + "' called with illegal types: " + getTypes(params).replace(" ", " and "));
		}
		return new IMExpression(type);
	}

	public IMExpression getSQL(IMExpressionContext context, IMExpression[] params) throws IMException {
		IMExpression result = getResult(context, params);
		return new IMExpression(result.getType(), " ( " + getSQL(getTypes(params), params[0].getSQL(), params[1].getSQL()) + " ) ");
	}

	public IMExpression getValue(IMExpressionContext context, IMExpression[] params) throws IMException {
		IMExpression result = getResult(context, params);
		return new IMExpression(result.getType(), "", null, getValue(getTypes(params), params[0].getValue(), params[1].getValue()));
	}

	/**
	 * @return the number or interval value as a number
	 */
	protected static long toLong(String value) throws IMException {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IMException("Value is not valid:'" + value + "'");
		}
	}
}

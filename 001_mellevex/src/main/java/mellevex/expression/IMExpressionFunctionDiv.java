package mellevex.expression;

import mellevex.exception.IMException;

/**
 * a/b, the whole quotient: numbers, an interval by a number (an interval), or an interval by an
 * interval (a number).
 */
public class IMExpressionFunctionDiv extends IMExpressionFunctionArithmetic {

	public IMExpressionFunctionDiv() {
	}

	protected String getResultType(String types) {
		switch (types) {
		case "number number":
		case "interval interval":
			return "number";
		case "interval number":
			return "interval";
		default:
			return null;
		}
	}

	protected String getSQL(String types, String sql1, String sql2) {
		return sql1 + " DIV " + sql2;
	}

	protected String getValue(String types, String value1, String value2) throws IMException {
		long divisor = toLong(value2);
		if (divisor == 0) {
			throw new IMException("Division by zero: " + value1 + "/" + value2);
		}
		return Long.toString(toLong(value1) / divisor);
	}
}

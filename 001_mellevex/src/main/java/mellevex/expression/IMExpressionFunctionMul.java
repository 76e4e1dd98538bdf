/*
 * Multiplies two numbers, or an interval and a number in either order into an interval;
 * getResultType returns null for any other pair of types, and getSQL and getValue both form a
 * plain product.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * a*b: numbers, or an interval and a number, which give an interval.
 */
public class IMExpressionFunctionMul extends IMExpressionFunctionArithmetic {

	public IMExpressionFunctionMul() {
	}

	protected String getResultType(String types) {
		switch (types) {
		case "number number":
			return "number";
		case "interval number":
		case "number interval":
			return "interval";
		default:
			return null;
		}
	}

	protected String getSQL(String types, String sql1, String sql2) {
		return sql1 + " * " + sql2;
	}

	protected String getValue(String types, String value1, String value2) throws IMException {
		// Both operands are read as longs whatever the types, e.g. "90" and "2" give "180".
		return Long.toString(toLong(value1) * toLong(value2));
	}
}

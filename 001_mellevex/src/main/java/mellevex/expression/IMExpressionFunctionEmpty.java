/*
 * Passes a bracketed subexpression through with its type and value unchanged, wrapping only its
 * SQL in parentheses.
 */
package mellevex.expression;

import mellevex.exception.IMException;

/**
 * The brackets "( x )" of a formula, read as a function without a name: x as it stands.
 */
public class IMExpressionFunctionEmpty extends IMExpressionFunction {

	public IMExpressionFunctionEmpty() {
	}

	public IMExpression getResult(IMExpressionContext context, IMExpression[] params) throws IMException {
		if (params.length != 1) {
			throw new IMException("Brackets hold " + params.length + " parameters");
		}
		return new IMExpression(params[0].getType());
	}

	public IMExpression getSQL(IMExpressionContext context, IMExpression[] params) throws IMException {
		// The inner formula is carried up, so a bracketed column id still passes where an
		// aggregate needs a column id.
		return new IMExpression(getResult(context, params).getType(), " ( " + params[0].getSQL() + " ) ", params[0].getFormula());
	}

	public IMExpression getValue(IMExpressionContext context, IMExpression[] params) throws IMException {
		return new IMExpression(getResult(context, params).getType(), "", params[0].getFormula(), params[0].getValue());
	}
}

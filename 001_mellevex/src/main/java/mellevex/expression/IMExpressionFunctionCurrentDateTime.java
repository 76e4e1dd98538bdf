/*
 * Gives curdatetime(), which takes no parameters. SQL mode emits the database's NOW(), and value
 * mode returns Helper.getTimeDate(); both run the parameter count check first.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

/**
 * curdatetime(): the current date and time.
 */
public class IMExpressionFunctionCurrentDateTime extends IMExpressionFunction {

	public IMExpressionFunctionCurrentDateTime() {
	}

	public IMExpression getResult(IMExpressionContext context, IMExpression[] params) throws IMException {
		if (params.length != 0) {
			throw new IMException("Function 'curdatetime' called with " + params.length + " parameters");
		}
		return new IMExpression("datetime");
	}

	public IMExpression getSQL(IMExpressionContext context, IMExpression[] params) throws IMException {
		return new IMExpression(getResult(context, params).getType(), " NOW() ");
	}

	public IMExpression getValue(IMExpressionContext context, IMExpression[] params) throws IMException {
		// The null formula means an aggregate rejects this result as a parameter, because there
		// only column ids and literals carry one.
		return new IMExpression(getResult(context, params).getType(), "", null, Helper.getTimeDate());
	}
}

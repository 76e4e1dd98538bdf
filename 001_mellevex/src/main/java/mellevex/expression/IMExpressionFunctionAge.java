/*
 * Computes age(d). Each mode first runs getResult's check for exactly one datetime parameter. SQL
 * mode measures the seconds from d to NOW() with TIMESTAMPDIFF, and value mode asks the
 * subtraction's helper for the seconds between the current time and d's value.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

/**
 * age(d): the interval from the datetime d until now.
 */
public class IMExpressionFunctionAge extends IMExpressionFunction {

	public IMExpressionFunctionAge() {
	}

	public IMExpression getResult(IMExpressionContext context, IMExpression[] params) throws IMException {
		if (params.length != 1) {
			throw new IMException("Function 'age' called with " + params.length + " parameters");
		}
		if (!"datetime".equals(params[0].getType())) {
			throw new IMException("Function 'age' called with illegal type: " + params[0].getType());
		}
		return new IMExpression("interval");
	}

	public IMExpression getSQL(IMExpressionContext context, IMExpression[] params) throws IMException {
		// TIMESTAMPDIFF returns the later argument minus the earlier, so a datetime in the past
		// gives a positive count.
		return new IMExpression(getResult(context, params).getType(), " TIMESTAMPDIFF( SECOND , " + params[0].getSQL() + " , NOW() ) ");
	}

	public IMExpression getValue(IMExpressionContext context, IMExpression[] params) throws IMException {
		return new IMExpression(getResult(context, params).getType(), "", null,
				IMExpressionFunctionSub.getSeconds(Helper.getTimeDate(), params[0].getValue()));
	}
}

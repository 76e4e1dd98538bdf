package mellevex.expression;

/**
 * avg(x, p): the average of x over the records of p, rounded to a whole number.
 */
public class IMExpressionFunctionAvg extends IMExpressionFunctionAggregate {

	public IMExpressionFunctionAvg() {
		super("ROUND( AVG( ? ) )", "number interval", null);
	}
}

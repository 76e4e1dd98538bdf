package mellevex.expression;

/**
 * sum(x, p): the sum of x over the records of p.
 */
public class IMExpressionFunctionSum extends IMExpressionFunctionAggregate {

	public IMExpressionFunctionSum() {
		super("SUM( ? )", "number interval", null);
	}
}

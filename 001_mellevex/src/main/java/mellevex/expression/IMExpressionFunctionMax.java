package mellevex.expression;

/**
 * max(x, p): the greatest value of x in the records of p.
 */
public class IMExpressionFunctionMax extends IMExpressionFunctionAggregate {

	public IMExpressionFunctionMax() {
		super("MAX( ? )", "number interval string datetime", null);
	}
}

package mellevex.expression;

/**
 * min(x, p): the least value of x in the records of p.
 */
public class IMExpressionFunctionMin extends IMExpressionFunctionAggregate {

	public IMExpressionFunctionMin() {
		super("MIN( ? )", "number interval string datetime", null);
	}
}

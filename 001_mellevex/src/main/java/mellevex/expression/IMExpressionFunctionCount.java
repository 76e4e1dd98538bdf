package mellevex.expression;

/**
 * count(x, p): the number of records of p in which x has a value.
 */
public class IMExpressionFunctionCount extends IMExpressionFunctionAggregate {

	public IMExpressionFunctionCount() {
		super("COUNT( ? )", "number interval string datetime", "number");
	}
}

package mellevex.expression;

/**
 * countif(x, v, p): the number of records of p in which x equals v.
 */
public class IMExpressionFunctionCountIf extends IMExpressionFunctionAggregate {

	public IMExpressionFunctionCountIf() {
		super("COUNT( IF( ? = ? , 1 , NULL ) )", "number interval string datetime", "number");
	}
}

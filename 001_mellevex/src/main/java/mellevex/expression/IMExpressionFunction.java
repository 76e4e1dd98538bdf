package mellevex.expression;

import mellevex.exception.IMException;

/**
 * A function or operator of the formulas, registered by name in IMExpressionEvaluator and
 * created there for each node of a formula; it needs a public constructor without arguments.
 */
public abstract class IMExpressionFunction {

	/**
	 * Checks the parameters' types (syntax mode).
	 *
	 * @return the result with its type
	 */
	public abstract IMExpression getResult(IMExpressionContext context, IMExpression[] params) throws IMException;

	/**
	 * @return the result with its type and SQL, made of the parameters' SQL
	 */
	public abstract IMExpression getSQL(IMExpressionContext context, IMExpression[] params) throws IMException;

	/**
	 * @return the result with its type and value, made of the parameters' values
	 */
	public abstract IMExpression getValue(IMExpressionContext context, IMExpression[] params) throws IMException;

	/**
	 * Tells a layout context, before the SQL is built, the column ids that this function reads
	 * besides its parameters; none by default.
	 */
	public void addInvolvedColids(IMExpressionContextLayout context) throws IMException {
	}

	/**
	 * @return the function's name for messages, e.g. "Add"
	 */
	protected String getName() {
		return getClass().getSimpleName().substring("IMExpressionFunction".length());
	}
}

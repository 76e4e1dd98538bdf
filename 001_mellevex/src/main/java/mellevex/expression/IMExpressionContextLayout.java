package mellevex.expression;

/**
 * The base of the contexts that resolve a formula's column ids in a layout; before the SQL of
 * each function is built, the function tells it the column ids it involves.
 */
public abstract class IMExpressionContextLayout extends IMExpressionContext {
}

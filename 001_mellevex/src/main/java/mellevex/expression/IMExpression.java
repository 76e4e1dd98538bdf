package mellevex.expression;

/**
 * One node of a parsed formula: its type ("boolean", "number", "string", "datetime" or
 * "interval") and, by the evaluator's mode, its SQL or its value. A leaf also keeps its formula,
 * the literal or column id it stands for.
 */
public class IMExpression {

	private final String m_type;
	private String m_sql;
	private final String m_formula;
	private final String m_value;

	public IMExpression(String type) {
		this(type, null);
	}

	public IMExpression(String type, String sql) {
		this(type, sql, null);
	}

	public IMExpression(String type, String sql, String formula) {
		this(type, sql, formula, null);
	}

	public IMExpression(String type, String sql, String formula, String value) {
		m_type = type;
		m_sql = sql;
		m_formula = formula;
		m_value = value;
	}

	public String getType() {
		return m_type;
	}

	public String getSQL() {
		return m_sql;
	}

	public void setSQL(String sql) {
		m_sql = sql;
	}

	public String getFormula() {
		return m_formula;
	}

	public String getValue() {
		return m_value;
	}
}

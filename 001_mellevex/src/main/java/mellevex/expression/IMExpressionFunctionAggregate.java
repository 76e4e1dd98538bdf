package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.date.IMTypeDA_TM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * The base of the aggregates, f(x, ..., p): the field x of the records that belong to the current
 * record of the field p, aggregated by the database. Both are column ids; the context's
 * getAggregateInnerSelectTail(p, x) gives the "FROM ... WHERE ..." that selects those records. In
 * value mode the database computes the same SQL with the context's SQL of the parameters.
 */
public abstract class IMExpressionFunctionAggregate extends IMExpressionFunction {

	private final String[] m_aggregate;
	private final String m_types;
	private final String m_resultType;

	/**
	 * @param aggregate the SQL aggregate, "?" standing for the SQL of each parameter but p
	 * @param types the types the parameters may have, all the same, e.g. "number interval"
	 * @param resultType the result's type, null for the parameters' type
	 */
	protected IMExpressionFunctionAggregate(String aggregate, String types, String resultType) {
		m_aggregate = (aggregate + " ").split("\\?");
		m_types = types;
		m_resultType = resultType;
	}

	public IMExpression getResult(IMExpressionContext context, IMExpression[] params) throws IMException {
		if (params.length != m_aggregate.length) {
			throw new IMException("Function '" + getName() + "' called with " + params.length + " parameters");
		}
		String type = params[0].getType();
		for (int i = 1; i < params.length - 1; i++) {
			if (!params[i].getType().equals(type)) {
				type = null;
			}
		}
		if (type == null || !Arrays.asList(m_types.split(" ")).contains(type)) {
			throw new IMException("Function '" + getName() + "' called with illegal type: " + type);
		}
		return new IMExpression(m_resultType == null ? type : m_resultType);
	}

	public IMExpression getSQL(IMExpressionContext context, IMExpression[] params) throws IMException {
		IMExpression result = getResult(context, params);
		String[] sql = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			sql[i] = params[i].getSQL();
		}
		return new IMExpression(result.getType(), getSQL(context, params, sql));
	}

	public IMExpression getValue(IMExpressionContext context, IMExpression[] params) throws IMException {
		IMExpression result = getResult(context, params);
		String[] sql = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			sql[i] = context.getSQL(getColid(params[i]));
		}
		String select = getSQL(context, params, sql);
		if ("datetime".equals(result.getType())) {
			select = IMTypeDA_TM.convertFromMySQL(select);
		}
		try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery("SELECT " + select)) {
			rs.next();
			return new IMExpression(result.getType(), "", null, rs.getString(1) == null ? "" : rs.getString(1));
		} catch (SQLException e) {
			throw new IMException("Function '" + getName() + "' failed: " + e.getMessage());
		}
	}

	private String getSQL(IMExpressionContext context, IMExpression[] params, String[] sql) throws IMException {
		StringBuilder aggregate = new StringBuilder(m_aggregate[0]);
		for (int i = 1; i < m_aggregate.length; i++) {
			aggregate.append(sql[i - 1]).append(m_aggregate[i]);
		}
		String tail = context.getAggregateInnerSelectTail(getColid(params[params.length - 1]), getColid(params[0]));
		return " ( SELECT " + aggregate + tail + " ) ";
	}

	private String getColid(IMExpression param) throws IMException {
		if (param.getFormula() == null) {
			throw new IMException("Function '" + getName() + "' takes column ids and literals only");
		}
		return param.getFormula();
	}
}

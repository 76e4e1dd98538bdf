package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;

/**
 * a-b: numbers, intervals, a datetime less an interval (the earlier datetime), or two datetimes,
 * which give the interval between them.
 */
public class IMExpressionFunctionSub extends IMExpressionFunctionArithmetic {

	public IMExpressionFunctionSub() {
	}

	protected String getResultType(String types) {
		switch (types) {
		case "number number":
		case "interval interval":
		case "datetime interval":
			return types.substring(0, types.indexOf(' '));
		case "datetime datetime":
			return "interval";
		default:
			return null;
		}
	}

	protected String getSQL(String types, String sql1, String sql2) {
		switch (types) {
		case "datetime interval":
			return sql1 + " - INTERVAL " + sql2 + " SECOND";
		case "datetime datetime":
			return "TIMESTAMPDIFF( SECOND , " + sql2 + " , " + sql1 + " )";
		default:
			return sql1 + " - " + sql2;
		}
	}

	protected String getValue(String types, String value1, String value2) throws IMException {
		switch (types) {
		case "datetime interval":
			return IMExpressionFunctionAdd.addSeconds(value1, -toLong(value2));
		case "datetime datetime":
			return getSeconds(value1, value2);
		default:
			return Long.toString(toLong(value1) - toLong(value2));
		}
	}

	/**
	 * @return the seconds from the datetime since to the datetime until
	 */
	static String getSeconds(String until, String since) throws IMException {
		return IMExpressionContext.getSecondsFromCalendar(IMTypeDA_TM.toCalendar(until))
				.subtract(IMExpressionContext.getSecondsFromCalendar(IMTypeDA_TM.toCalendar(since))).toString();
	}
}

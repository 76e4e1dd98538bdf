/*
 * Adds two operands. The pair of types picks the result type. SQL mode then builds MySQL INTERVAL
 * arithmetic on the operands' SQL, and value mode computes the sum in Java.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * a+b: numbers, intervals, or a datetime and an interval, which gives the later datetime.
 */
public class IMExpressionFunctionAdd extends IMExpressionFunctionArithmetic {

	public IMExpressionFunctionAdd() {
	}

	protected String getResultType(String types) {
		switch (types) {
		case "number number":
		case "interval interval":
			// Both same-type cases return the second word, e.g. "interval interval" gives
			// interval.
			return types.substring(types.indexOf(' ') + 1);
		case "datetime interval":
		case "interval datetime":
			return "datetime";
		default:
			return null;
		}
	}

	protected String getSQL(String types, String sql1, String sql2) {
		if (types.startsWith("datetime")) {
			return sql1 + " + INTERVAL " + sql2 + " SECOND";
		}
		// With the interval first, the datetime's SQL is moved to the front, e.g. sql1 60 and sql2
		// NOW() give NOW() + INTERVAL 60 SECOND.
		return types.endsWith("datetime") ? sql2 + " + INTERVAL " + sql1 + " SECOND" : sql1 + " + " + sql2;
	}

	protected String getValue(String types, String value1, String value2) throws IMException {
		if (types.contains("datetime")) {
			// Whichever side holds the datetime, the other operand's value is read as its count of
			// seconds.
			boolean first = types.startsWith("datetime");
			return addSeconds(first ? value1 : value2, toLong(first ? value2 : value1));
		}
		return Long.toString(toLong(value1) + toLong(value2));
	}

	/**
	 * @return the datetime that many seconds later
	 */
	static String addSeconds(String datetime, long seconds) throws IMException {
		GregorianCalendar calendar = IMTypeDA_TM.toCalendar(datetime);
		calendar.add(Calendar.SECOND, (int) seconds);
		return IMTypeDA_TM.toText(calendar);
	}
}

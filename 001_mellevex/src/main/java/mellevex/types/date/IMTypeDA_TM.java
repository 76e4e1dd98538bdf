package mellevex.types.date;

import mellevex.exception.IMException;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date and time, stored in the two columns "date,time"; its text form is YYYYMMDD_HHMMSS.
 */
public class IMTypeDA_TM extends IMTypeDate {

	private static final String MYSQL_FORMAT = "'%Y%m%d_%H%i%s'";

	/**
	 * @param sql an SQL expression of the text form, e.g. the quoted literal '20240105_083000'
	 * @return the SQL of that moment as a MySQL datetime
	 */
	public static String getMySQLClause(String sql) {
		return " STR_TO_DATE( " + sql + " , " + MYSQL_FORMAT + " ) ";
	}

	/**
	 * @param sql an SQL expression of a MySQL datetime
	 * @return the SQL of its text form
	 */
	public static String convertFromMySQL(String sql) {
		return " DATE_FORMAT( " + sql + " , " + MYSQL_FORMAT + " ) ";
	}

	/**
	 * @param value the text form; a date alone is padded with "_000000", a time alone follows
	 *        "00000000_"
	 */
	public static GregorianCalendar toCalendar(String value) throws IMException {
		try {
			return new GregorianCalendar(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
					Integer.parseInt(value.substring(6, 8)), Integer.parseInt(value.substring(9, 11)),
					Integer.parseInt(value.substring(11, 13)), Integer.parseInt(value.substring(13, 15)));
		} catch (RuntimeException e) {
			throw new IMException("Value is not a date and time:'" + value + "'");
		}
	}

	/**
	 * @return the text form of the moment
	 */
	public static String toText(Calendar calendar) {
		return String.format("%04d%02d%02d_%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}

	@Override
	protected String dateColumn(String[] columns) {
		return columns[0];
	}

	@Override
	protected String timeColumn(String[] columns) {
		return columns[1];
	}
}

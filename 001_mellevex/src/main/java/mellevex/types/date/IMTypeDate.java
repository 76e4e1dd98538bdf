package mellevex.types.date;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the date and time types: dates are stored as YYYYMMDD, times as HHMMSS, a date and
 * time as the two columns "date,time". Their filters are edited by IMFilterDate.
 */
public abstract class IMTypeDate extends IMType {

	private static final Pattern FILTER = Pattern.compile("\\(([^)]*)\\)\\(([^)]*)\\)\\(([^)]*)\\)");
	private static final Pattern ABSOLUTE = Pattern.compile("(\\d{8})?-(\\d{8})?");
	private static final Pattern RELATIVE = Pattern.compile("(?:(\\d+) (\\w+))?([-+])(?:(\\d+) (\\w+))?");
	private static final Pattern DAYS = Pattern.compile("(!?)([0-6]*)");
	private static final Pattern PART_OF_DAY = Pattern.compile("(!?)(\\d\\d):(\\d\\d)-(\\d\\d):(\\d\\d)");

	/**
	 * @return the column of the date among the field's columns, null for none
	 */
	protected abstract String dateColumn(String[] columns);

	/**
	 * @return the column of the time among the field's columns, null for none
	 */
	protected abstract String timeColumn(String[] columns);

	@Override
	public IMFilter getFilter(int maxSize) {
		return new IMFilterDate(maxSize);
	}

	/**
	 * The condition of a filter string of IMFilterDate, "(date)(day of week)(part of day)" or the
	 * date part alone: a date range "YYYYMMDD-YYYYMMDD", a range in the past "N unit-N unit"
	 * (older than, newer than) or in the future "N unit+N unit" (beyond, within), either side of
	 * which may be empty; "[!]digits" for the days of the week, Sunday being 0; "[!]HH:MM-HH:MM"
	 * for the time of day.
	 */
	@Override
	public String filterSQLClauseAND(String filter, String colQual) {
		if (filter == null) {
			return "";
		}
		String[] columns = colQual.split(",");
		String date = dateColumn(columns), time = timeColumn(columns);
		Matcher parts = FILTER.matcher(filter);
		boolean allParts = parts.matches();
		List<String> sql = new ArrayList<String>();
		Matcher m;
		if (date != null && (m = ABSOLUTE.matcher(allParts ? parts.group(1) : filter)).matches()) {
			if (m.group(1) != null) {
				sql.add(date + ">='" + m.group(1) + "'");
			}
			if (m.group(2) != null) {
				sql.add(date + "<='" + m.group(2) + "'");
			}
		} else if (date != null && (m = RELATIVE.matcher(allParts ? parts.group(1) : filter)).matches()) {
			String value = time == null ? date : "CONCAT(" + date + "," + time + ")";
			String format = time == null ? "'%Y%m%d'" : "'%Y%m%d%H%i%s'";
			String sign = m.group(3);
			for (int i = 1; i <= 4; i += 3) {
				if (m.group(i) != null && Arrays.asList(IMFilterDate.UNITS).contains(m.group(i + 1))) {
					String unit = m.group(i + 1).substring(0, m.group(i + 1).length() - 1).toUpperCase();
					// older than and within: not after the moment; newer than and beyond: not before
					String comparison = (i == 1) == sign.equals("-") ? "<=" : ">=";
					sql.add(value + comparison + "DATE_FORMAT(NOW()" + sign + "INTERVAL " + m.group(i) + " " + unit + "," + format + ")");
				}
			}
		}
		if (allParts && date != null && (m = DAYS.matcher(parts.group(2))).matches() && !m.group(2).isEmpty()) {
			sql.add("DAYOFWEEK(" + date + ")-1 " + (m.group(1).isEmpty() ? "" : "NOT ") + "IN (" + String.join(",", m.group(2).split("")) + ")");
		}
		if (allParts && time != null && (m = PART_OF_DAY.matcher(parts.group(3))).matches()) {
			String start = "'" + m.group(2) + m.group(3) + "00'", end = "'" + m.group(4) + m.group(5) + "00'";
			String between = time + ">=" + start + (start.compareTo(end) <= 0 ? " AND " : " OR ") + time + "<" + end;
			sql.add((m.group(1).isEmpty() ? "(" : "NOT (") + between + ")");
		}
		return sql.isEmpty() ? "" : " AND (" + String.join(" AND ", sql) + ")";
	}
}

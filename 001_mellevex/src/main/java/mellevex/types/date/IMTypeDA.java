package mellevex.types.date;

import mellevex.util.Helper;

/**
 * A date, stored as YYYYMMDD.
 */
public class IMTypeDA extends IMTypeDate {

	/**
	 * @param fill whether an empty year becomes the current one and a one- or two-digit year is
	 *        completed (to the current century, or the one before when it would be in the future)
	 * @return the year with four digits
	 */
	public static String yearCheckAndFill(String year, boolean fill) {
		String thisYear = Helper.getTimeDate().substring(0, 4);
		if (!fill || year.length() > 2) {
			return year;
		}
		if (year.isEmpty()) {
			return thisYear;
		}
		int century = Integer.parseInt(thisYear) / 100;
		if (Integer.parseInt(year) > Integer.parseInt(thisYear) % 100) {
			century--;
		}
		return century + IMTypeTM.checkAndFill(year, "", true);
	}

	@Override
	protected String dateColumn(String[] columns) {
		return columns[0];
	}

	@Override
	protected String timeColumn(String[] columns) {
		return null;
	}
}

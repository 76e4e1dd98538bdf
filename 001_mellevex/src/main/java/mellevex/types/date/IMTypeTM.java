package mellevex.types.date;

/**
 * A time of day, stored as HHMMSS.
 */
public class IMTypeTM extends IMTypeDate {

	/**
	 * @param fill whether an empty value becomes the default and a shorter one is padded with
	 *        leading zeros to two digits
	 */
	public static String checkAndFill(String value, String def, boolean fill) {
		if (!fill) {
			return value;
		}
		if (value.isEmpty()) {
			return def;
		}
		return value.length() < 2 ? "0" + value : value;
	}

	@Override
	protected String dateColumn(String[] columns) {
		return null;
	}

	@Override
	protected String timeColumn(String[] columns) {
		return columns[0];
	}
}

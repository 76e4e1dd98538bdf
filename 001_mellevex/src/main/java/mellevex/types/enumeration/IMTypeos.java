package mellevex.types.enumeration;

/**
 * An order's status, stored as its HL7 order status code. A formula may name a code by its token,
 * e.g. scheduled for 'SC'.
 */
public class IMTypeos extends IMTypeEnum {

	private static final String[][] CODES = { { "scheduled", "SC" }, { "inprogress", "IP" }, { "completed", "CM" },
			{ "canceled", "CA" }, { "discontinued", "DC" }, { "onhold", "HD" } };

	/**
	 * @return the code the token names, null for no token
	 */
	public static String getRealValue(String token) {
		for (String[] code : CODES) {
			if (code[0].equals(token)) {
				return code[1];
			}
		}
		return null;
	}

	@Override
	public String[] enumValues() {
		String[] values = new String[CODES.length];
		for (int i = 0; i < CODES.length; i++) {
			values[i] = CODES[i][1];
		}
		return values;
	}
}

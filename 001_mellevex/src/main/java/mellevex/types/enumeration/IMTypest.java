package mellevex.types.enumeration;

import mellevex.util.LocalizedMessage;

import java.util.Arrays;

/**
 * A study's status, a number: negative while the study is ordered and not yet acquired, 0 when
 * it is unread, and growing as its report is dictated, written and approved. The labels are the
 * messages IMTYPEST_&lt;status&gt;.
 */
public class IMTypest extends IMTypeEnum {

	private static final String[] STATUSES = { "-80", "-40", "-5", "0", "20", "50", "80", "100", "101" };

	@Override
	public String[] enumValues() {
		return STATUSES.clone();
	}

	/**
	 * @return the status's label; an unknown status as it stands
	 */
	@Override
	public String displayText(String value) {
		return Arrays.asList(STATUSES).contains(value) ? LocalizedMessage.getSimpleMessage("IMTYPEST_" + value) : super.displayText(value);
	}
}

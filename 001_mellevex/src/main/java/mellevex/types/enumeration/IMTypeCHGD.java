package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.util.LocalizedMessage;

/**
 * Whether a study changed (new images or report) after it was read: CHANGEDSTATES[0] not changed,
 * [1] changed, [2] changed again since it was last opened. The labels are the messages
 * IMTYPECHGD_&lt;state&gt;.
 */
public class IMTypeCHGD extends IMTypeEnum {

	public static final String[] CHANGEDSTATES = { "0", "1", "2" };

	/**
	 * @return which studies the worklist marks as changed, the setting changedPresentation of
	 *         GUI_CONF: "anyChange" (the default) for any change, "newOnly" for changes not yet
	 *         opened, anything else for none
	 */
	public static String getChangedPresentation() {
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "changedPresentation", "anyChange");
	}

	@Override
	public String[] enumValues() {
		return CHANGEDSTATES.clone();
	}

	@Override
	public String displayText(String value) {
		return value != null && value.matches("[012]") ? LocalizedMessage.getSimpleMessage("IMTYPECHGD_" + value) : super.displayText(value);
	}
}

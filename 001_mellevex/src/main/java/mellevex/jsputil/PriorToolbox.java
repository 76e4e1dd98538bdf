package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.StoreState;

/**
 * The studies found on other servers and archives (query/retrieve).
 */
public class PriorToolbox {

	/**
	 * @return whether the study found by a query is staged here: its store state is in this
	 *         server's repository
	 */
	public static boolean isStagedQR(String syui) {
		try {
			return new StoreState(syui).load();
		} catch (IMException e) {
			Helper.DEBUG("PriorToolbox.isStagedQR", Helper.throwable2String(e));
			return true;
		}
	}
}

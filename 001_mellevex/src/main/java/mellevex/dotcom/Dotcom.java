package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

/**
 * Work that spans the servers of the hierarchy.
 */
public class Dotcom {

	/**
	 * @param orderNum the UID of the order's study
	 * @return the neighbour of this server on the way to the server the order was saved on (the
	 *         study's SourceDevice), or null when it was saved here or on no known server
	 */
	public static String getSaveDeviceForOrder(String orderNum) throws IMException {
		StoreState ss = new StoreState(orderNum);
		ss.load();
		String device = ss.getAttribute("SourceDevice");
		if (device == null || device.equals(DotcomConfig.selfId())) {
			return null;
		}
		return DotcomConfig.getConfig().getServerNameTowards(device);
	}
}

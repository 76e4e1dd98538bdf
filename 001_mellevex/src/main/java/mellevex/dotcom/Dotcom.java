package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.StoreState;

import java.sql.SQLException;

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

	/**
	 * @param session the user's session (may be null)
	 * @param onlySubordinates whether only a server below this one counts
	 * @return the server that holds the study's data for this database-only server (the study's
	 *         OwnerDevice), through which its data is reached; null when the study is held here
	 */
	public static String getProxyID(IMSession session, String suid, boolean onlySubordinates) throws IMException, SQLException {
		DotcomDevice self = DotcomConfig.selfDevice();
		if (!self.isDbOnly()) {
			return null;
		}
		StoreState ss = new StoreState(suid);
		ss.load();
		String owner = ss.getOwnerDevice();
		return "NULL".equals(owner) || owner.equals(self.getId()) || (onlySubordinates && !self.isChild(owner)) ? null : owner;
	}
}

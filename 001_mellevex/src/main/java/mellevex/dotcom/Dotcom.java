package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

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

	/**
	 * Asks a page of another server: http(s)://HOST of its row in the devices table ($TARGETTBL;
	 * PROTOCOL 'S': https), on the port $HTTP_PORT or $HTTPS_PORT (unset: the scheme's default).
	 *
	 * @param page the path of the page, with its query
	 * @param body the body to post, or null for a GET
	 * @param inInfo sent as request headers (e.g. the job context), or null
	 * @param out receives the answer's code and text as IMRemoteHttpCommand.call gives them, or null
	 * @return the answer's text, or null when the server has no row, cannot be reached or does not
	 *         answer with 200
	 */
	public static String getHttpPage(String deviceId, String page, byte[] body, Properties inInfo, Properties out) throws Exception {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
			ps.setString(1, deviceId);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			boolean https = "S".equals(rs.getString("PROTOCOL"));
			String port = IMEnvBase.getEnv(https ? "HTTPS_PORT" : "HTTP_PORT");
			IMRemoteHttpCommand command = new IMRemoteHttpCommand(https ? "https" : "http", rs.getString("HOST"), port == null ? -1 : Integer.parseInt(port), page);
			Properties answer = out != null ? out : new Properties();
			command.call(body, inInfo, answer);
			return "200".equals(answer.getProperty("HTTP_RESPONSE_CODE")) ? answer.getProperty("HTTP_RESPONSE_MESSAGE") : null;
		}
	}
}

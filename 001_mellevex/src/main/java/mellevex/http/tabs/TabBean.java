package mellevex.http.tabs;

import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * The tabs of the pages.
 */
public class TabBean {

	/**
	 * @return the number of devices in the devices table besides this server
	 */
	public static int getDeviceCount() throws SQLException {
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
				"select count(*) from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE<>'S'")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}

package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * The DICOM devices' settings for the pages.
 */
public class DicomToolbox {

	/**
	 * @return "https" when the device's row in the devices table has PROTOCOL 'S', else "http"
	 */
	public static String getDefaultRedirProtocol(String deviceId) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
			ps.setString(1, deviceId);
			ResultSet rs = ps.executeQuery();
			return rs.next() && "S".equals(rs.getString(1)) ? "https" : "http";
		}
	}
}

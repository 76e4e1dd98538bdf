package mellevex.jsputil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.http.RMISubstitute.RMIContext;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * Keeps the files that the administration changes alike on the servers of the devices table
 * ($TARGETTBL): a changed file is sent to each other server (over RMISubstitute), which writes it,
 * or deletes it when the file no longer exists here.
 */
public class DotcomToolbox {

	/**
	 * Sends the file (or its deletion) to the other servers; one that cannot be reached is logged.
	 */
	public static void proliferateFile(String path) throws IOException, IMException {
		File file = new File(path);
		byte[] content = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
				"select ID from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE<>'D' and TYPE<>'S'")) {
			while (rs.next()) {
				try {
					RMISubstitute.invokeThere(null, rs.getString(1), DotcomToolbox.class, "receiveFile", new Object[] { path, content });
				} catch (Exception e) {
					Helper.ERRORLOG("DotcomToolbox", "Cannot send " + path + " to " + rs.getString(1) + ": " + e);
				}
			}
		} catch (SQLException e) {
			throw new IMException("Cannot read the servers: " + e.getMessage());
		}
	}

	/**
	 * Writes the file that another server sent, or deletes it when the content is null.
	 */
	public static void receiveFile(RMIContext ctx, String path, byte[] content) throws IOException {
		File file = new File(path);
		if (content == null) {
			Files.deleteIfExists(file.toPath());
			return;
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}
}

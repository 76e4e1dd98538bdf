package mellevex.imsession;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * The settings, the database and the settings files of this server.
 */
public class IMEnv extends IMEnvBase {

	/**
	 * The GUI settings file.
	 */
	public static final String GUI_CONF = getEnv("CONF") + "/gui.conf";

	private static Connection m_db;

	/**
	 * The database connection named by the settings DB_URL, DB_USER and DB_PASSWORD, opened on
	 * first use and again when it was lost.
	 */
	public static synchronized Connection getDB() throws SQLException {
		if (m_db == null || !m_db.isValid(5)) {
			m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
		}
		return m_db;
	}

	/**
	 * Runs the update with its values as parameters.
	 *
	 * @return the number of rows changed
	 */
	public static int executeUpdate(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = getDB().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * @return the value of key in the ".rec" settings file, or null when the file or key is missing
	 */
	public static String getConfigProperty(String file, String key) {
		return getConfigProperty(new String[] { file }, key);
	}

	public static String getConfigProperty(String file, String key, String def) {
		String value = getConfigProperty(file, key);
		return value == null ? def : value;
	}

	/**
	 * @return the value of key in the first of the files that holds it
	 */
	public static String getConfigProperty(String[] files, String key) {
		for (String file : files) {
			if (new File(file).isFile()) {
				IMProperties props = new IMProperties();
				props.recRead(file);
				if (props.getProperty(key) != null) {
					return props.getProperty(key);
				}
			}
		}
		return null;
	}

	/**
	 * @return the prefix of this server's type in the names of its pages (setting COMP_TYPE_PREFIX)
	 */
	public static String getCompTypePrefix() {
		return getEnv("COMP_TYPE_PREFIX");
	}

	public static void debugLog(String message) {
		Helper.DEBUG(message);
	}
}

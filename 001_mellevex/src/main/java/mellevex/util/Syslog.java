package mellevex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A channel of the system log, named by its ident; facility is a setting such as LOG_FACILITY. A
 * facility that is a file's path (starting with '/') is the log file its messages go to, as the
 * system log routes a facility to its file.
 */
public class Syslog {

	private final String m_ident;
	private final String m_facility;

	public Syslog(String ident, int option, String facility) {
		m_ident = ident;
		m_facility = facility;
	}

	/**
	 * Logs the message (priority 3 error, 6 info, 7 debug) to the facility's file, else to the
	 * error stream; a priority above 6 only when the DEBUG setting is "1".
	 */
	public void syslog(int priority, String message) {
		if (m_facility != null && m_facility.startsWith("/") && priority <= 6) {
			File file = new File(m_facility);
			file.getParentFile().mkdirs();
			try (FileWriter w = new FileWriter(file, StandardCharsets.UTF_8, true)) {
				w.write(Helper.getTimeDate() + " " + m_ident + "[" + priority + "]: " + message + "\n");
			} catch (IOException e) {
				Helper.ERRORLOG(m_ident, message + " (" + e.getMessage() + ")");
			}
		} else if (priority <= 3) {
			Helper.ERRORLOG(m_ident, message);
		} else if (priority <= 6) {
			System.err.println(m_ident + ": " + message);
		} else {
			Helper.DEBUG(m_ident, message);
		}
	}

	public static void debugLog(String where, String message) {
		Helper.DEBUG(where, message);
	}
}

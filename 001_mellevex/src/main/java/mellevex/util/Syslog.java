package mellevex.util;

/**
 * A channel of the system log, named by its ident; facility is a setting such as LOG_FACILITY.
 */
public class Syslog {

	private final String m_ident;

	public Syslog(String ident, int option, String facility) {
		m_ident = ident;
	}

	/**
	 * Logs the message (priority 3 error, 6 info, 7 debug) to the error stream; a priority above 6
	 * only when the DEBUG setting is "1".
	 */
	public void syslog(int priority, String message) {
		if (priority <= 3) {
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

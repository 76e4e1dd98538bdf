package mellevex.util;

/**
 * A channel of the system log, named by its ident; facility is a setting such as LOG_FACILITY.
 */
public class Syslog {

	private final String m_ident;

	public Syslog(String ident, int option, String facility) {
		m_ident = ident;
	}

	public static void debugLog(String where, String message) {
		Helper.DEBUG(where, message);
	}
}

package mellevex.license;

/**
 * STAND-IN for the licence server, which is not in the project. The real server checks the
 * installed licence, writes the flag file CT_FLAG_FILE and tells the web application what the
 * licence grants. This stand-in always refuses: it grants no licence, no page and no feature.
 */
public class LicenseServer {

	/**
	 * @return the feature flags the licence grants; none
	 */
	public static int getFlags() {
		return 0;
	}

	/**
	 * @return whether the licence grants the page; never
	 */
	public static boolean grantsPage(String page) {
		return false;
	}
}

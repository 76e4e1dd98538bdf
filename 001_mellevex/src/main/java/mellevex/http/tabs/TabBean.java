package mellevex.http.tabs;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Map;
import java.util.TreeMap;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.TabToolbox;
import mellevex.license.LicenseServer;
import mellevex.util.LocalizedMessage;

/**
 * The header and the tabs of the pages, and the licence state they show: what the licence server
 * grants and the flag file it writes (TabToolbox.ct). One is kept per session (sessionStuff
 * "tabbean").
 */
public class TabBean {

	/**
	 * @return whether the licence grants the page; only such pages are start pages and tabs
	 */
	public static boolean isPageLicenseEnabled(String pageUrl) {
		return LicenseServer.grantsPage(pageUrl);
	}

	/**
	 * @return whether the licence grants any of the feature flags
	 */
	public static boolean hasLicense(int flags) {
		return (LicenseServer.getFlags() & flags) > 0;
	}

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

	/**
	 * Sets the session variables CT (from the flag file, when not yet known or on refresh) and
	 * CTFlags (the granted features).
	 *
	 * @throws IMException when the licence server grants no licence, or the flag file tells no valid one
	 */
	public static void checkLicense(IMSession session, boolean refresh) throws IMException {
		if (refresh || session.sessionVariables.getProperty("CT") == null) {
			TabToolbox.ct(session);
		}
		session.sessionVariables.setProperty("CTFlags", String.valueOf(LicenseServer.getFlags()));
		if (LicenseServer.getFlags() == 0 || !session.sessionVariables.getProperty("CT").matches("(ok|we|gp).*")) {
			throw new IMException(session, LocalizedMessage.getSimpleMessage("LICENSE_REFUSED"));
		}
	}

	/**
	 * Writes the header: the title of the page's tab, the user and, when the licence is refused, why.
	 */
	public void writeHeader(IMSession session, String page) throws IOException {
		String title = "";
		for (Map.Entry<String, String> tab : TabToolbox.STARTPAGESMAP.entrySet()) {
			if (tab.getValue().equals(page)) {
				title = TabToolbox.getDisplayed(tab.getKey());
			}
		}
		String licence = "";
		try {
			checkLicense(session, false);
		} catch (IMException e) {
			licence = "<font color=\"red\">" + e.getMessage() + "</font>";
		}
		session.out.println("<table class=\"header\" width=\"100%\"><tr><td><b>" + title + "</b></td><td align=\"right\">"
				+ LocalizedMessage.getCompoundMessage("HEADER_USER", new Format[1], new Object[] { session.regID }, false)
				+ " " + licence + "</td></tr></table>");
	}

	/**
	 * Writes the row of tabs, one per start page in the order of their titles, the current page's
	 * marked; bgColor (may be null) is the HTML colour of the row, as the task pages pass "White".
	 */
	public void makeTabs(IMSession session, String currentPage, String bgColor) throws IOException {
		StringBuilder sb = new StringBuilder("<table class=\"tabs\"" + (bgColor == null ? "" : " bgcolor=\"" + bgColor + "\"") + "><tr>");
		for (Map.Entry<String, String> tab : new TreeMap<>(TabToolbox.STARTPAGESMAP).entrySet()) {
			sb.append("<td class=\"").append(tab.getValue().equals(currentPage) ? "tabSelected" : "tab")
					.append("\"><a href=\"").append(tab.getValue()).append("\">")
					.append(TabToolbox.getDisplayed(tab.getKey())).append("</a></td>");
		}
		session.out.println(sb.append("</tr></table>"));
	}
}

/*
 * Exercises the main page's tabs and header, the saved start page, the licence state read from a
 * flag file, and the licence and error pages. The one-time setup points the users' data and the
 * flag file into a temporary folder through system properties. It also registers two tabs in
 * TabToolbox's static maps, which every test then shares. After each test the flag file is
 * deleted, so each test starts with no flag. The page tests drive the server through Browser,
 * while the licence test calls TabToolbox.ct directly on a bare session.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestWeb;
import mellevex.TestWeb.Browser;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;

class TabToolboxTest {

	@TempDir
	static Path s_dir;

	/**
	 * Path of the flag file whose content and age ct reads; it is set once in setup and removed
	 * after each test.
	 */
	static Path s_flag;

	@BeforeAll
	static void behindTheLicence() {
		// Per-user data written by the tests, such as the saved start page, goes under the
		// temporary folder named here.
		System.setProperty("USERS_DATA", s_dir.resolve("users").toString());
		s_flag = s_dir.resolve("ct.flag");
		System.setProperty("CT_FLAG_FILE", s_flag.toString());
		// The licence server's stand-in grants no page: the page tests begin behind that check.
		assertTrue(TabToolbox.STARTPAGESMAP.isEmpty());
		// Each row is tab name, resource key and URL: the name maps to the URL in STARTPAGESMAP
		// and to the resource key in STARTPAGESRESOURCEMAP.
		for (String[] tab : new String[][] { { "Main", "tabMain", "/index.jsp" }, { "Preferences", "tabPreferences", "/pref/userinfo.jsp" } }) {
			TabToolbox.STARTPAGESMAP.put(tab[0], tab[2]);
			TabToolbox.STARTPAGESRESOURCEMAP.put(tab[0], tab[1]);
		}
	}

	@AfterEach
	void noFlagFile() throws Exception {
		// deleteIfExists keeps a test that never wrote a flag from failing here, and removing the
		// file stops one test's licence state leaking into the next.
		Files.deleteIfExists(s_flag);
	}

	@Test
	void mainPageShowsHeaderTabsPopupScriptAndIcon() throws Exception {
		Browser admin = new Browser("admin");
		String page = admin.get("/").body();
		assertTrue(page.contains("<script type=\"text/javascript\" src=\"/cases/js/imPopup.js\"></script>"), page);
		assertTrue(page.contains("<link rel=\"shortcut icon\" href=\"/favicon.ico\""), page);
		// No flag file exists yet, so the header carries the no-valid-licence warning, matching
		// the err state that ct gives without a flag.
		assertTrue(page.contains("<b>Main</b></td><td align=\"right\">User: admin <font color=\"red\">No valid licence: "), page);
		assertTrue(page.contains("<td class=\"tabSelected\"><a href=\"/index.jsp\">Main</a></td><td class=\"tab\"><a href=\"/pref/userinfo.jsp\">Preferences</a></td>"), page);
		assertTrue(admin.get("/cases/js/imPopup.js").body().contains("function imPopup("));
		assertEquals(200, admin.get("/favicon.ico").statusCode());
		// A Browser with no user name is refused with 401.
		assertEquals(401, new Browser(null).get("/index.jsp").statusCode());
	}

	@Test
	void startPageIsSavedAndANewSessionStartsThere() throws Exception {
		Browser user = new Browser("user");
		// The form re-renders with the posted page selected, and getDefaultPageURL turns the saved
		// name into its URL through STARTPAGESMAP.
		assertTrue(user.post("/pref/userinfo.jsp", "cDefaultPage=Preferences").body()
				.contains("<option value=\"Preferences\" selected>Preferences</option>"));
		assertEquals("/pref/userinfo.jsp", TabToolbox.getDefaultPageURL("user"));
		// A new Browser means a new session, so its first request is redirected to the saved start
		// page; the first browser's session has already started and gets 200.
		HttpResponse<String> start = new Browser("user").get("/index.jsp");
		assertEquals(302, start.statusCode());
		assertTrue(start.headers().firstValue("Location").get().endsWith("/pref/userinfo.jsp"));
		assertEquals(200, user.get("/index.jsp").statusCode());
		// After a name that matches no tab, getDefaultPage gives Main, the same as for a user who
		// saved nothing.
		user.post("/pref/userinfo.jsp", "cDefaultPage=Nowhere");
		assertEquals("Main", TabToolbox.getDefaultPage("user"));
		assertEquals("Main", TabToolbox.getDefaultPage("nobody"));
	}

	@Test
	void licenceStateComesFromTheFlagFileAndTheLicenceIsRefused() throws Exception {
		IMSession session = new IMSession();
		session.sessionVariables = new Properties();
		TabToolbox.ct(session);
		assertEquals("err", session.sessionVariables.getProperty("CT"));
		// Flag contents and the CT value ct derives from them: text without the -ct- prefix or
		// without a number gives err, otherwise the number is appended to a word chosen by it. For
		// example, -ct--3 gives we-3 and -ct-2 gives gp2.
		String[][] states = { { "hello", "err" }, { "-ct-", "err" }, { "-ct-x", "err" }, { "-ct-0", "ok0" }, { "-ct--9", "ok-9" },
				{ "-ct--3", "we-3" }, { "-ct-2", "gp2" }, { "-ct-9", "over9" } };
		for (String[] state : states) {
			Files.writeString(s_flag, state[0]);
			TabToolbox.ct(session);
			assertEquals(state[1], session.sessionVariables.getProperty("CT"), state[0]);
		}
		Files.writeString(s_flag, "-ct-0");
		// Backdating the file by four days makes even a valid -ct-0 read as err, so ct weighs the
		// file's age as well as its content.
		s_flag.toFile().setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
		TabToolbox.ct(session);
		assertEquals("err", session.sessionVariables.getProperty("CT"));
		// Rewriting the file renews its modification time, yet even with that state the licence
		// checks throw and TabBean reports no licence.
		Files.writeString(s_flag, "-ct-0");
		TabToolbox.ct(session);
		assertThrows(IMException.class, () -> TabToolbox.checkLicense(session));
		assertThrows(IMException.class, () -> TabToolbox.hasLicense(session, 512));
		assertFalse(TabBean.hasLicense(512) || TabBean.isPageLicenseEnabled("/index.jsp"));
	}

	@Test
	void errorPageShowsTheExceptionsPage() throws Exception {
		// The state we-3 sends the first page request to the licence notice with its acknowledge
		// link; the acknowledge request and a later plain request then both answer 200.
		Files.writeString(s_flag, "-ct--3");
		Browser admin = new Browser("admin");
		String page = admin.get("/index.jsp").body();
		assertTrue(page.contains("<title>Licence</title>") && page.contains("User: admin"), page);
		assertTrue(page.contains("<h3>The licence expires in 3 days.</h3><BR><A href=\"/index.jsp?cAcknowledge=1\">"), page);
		assertEquals(200, admin.get("/index.jsp?cAcknowledge=1").statusCode());
		assertEquals(200, admin.get("/index.jsp").statusCode());
		// A servlet mounted at /expired throws a ServletException wrapping IMContextException, and
		// the error page shows it as Page Expired with that exception's message.
		TestWeb.start().addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
				throw new ServletException(new IMContextException("No study in the session"));
			}
		}), "/expired");
		page = admin.get("/expired").body();
		assertTrue(page.contains("<title>Page Expired</title>") && page.contains("<H3>No study in the session</H3>"), page);
	}
}

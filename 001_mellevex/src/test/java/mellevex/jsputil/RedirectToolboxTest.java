/*
 * Checks how RedirectToolbox picks the server a study or order should open on. It uses each
 * object's storestate.rec (OwnerDevice, StagedDevices, SourceDevice), the devices table, the
 * client's IP, a site1.down marker under VAR and forwarding references. It also checks scheduler
 * availability for orders, the parameters carried into a redirect and the referring host of a
 * parent session. Before each test the database and configuration are reset, and both objects'
 * folders, the reference file and the down marker are removed.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

class RedirectToolboxTest {

	static final String STUDY = "1.2.3.1", ORDER = "1.2.3.2";
	final IMSession session = new IMSession();
	/**
	 * While this file exists, site1 is treated as down.
	 */
	final File down = new File(IMEnvBase.getEnv("VAR") + "/site1.down");

	@BeforeEach
	void setUp() throws Exception {
		TestDB.reset();
		RedirectToolbox.readConfig();
		for (String uid : new String[] { STUDY, ORDER }) {
			Helper.runCommandEx(new String[] { "rm", "-rf", RepositoryHandler.getLocation(RepositoryHandler.DATA, uid) }, null);
		}
		Helper.runCommandEx(new String[] { "rm", "-rf", IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE", down.getPath() }, null);
		session._sid = "S1";
		session.httpx_host = "http://hub.localhost:8087";
		session.regIP = "10.1.2.3";
		session.imRequest = new IMRequest();
		// A request whose every method returns null, so it carries no headers or attributes.
		session.request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
	}

	static void storeState(String study, String text) throws Exception {
		File rec = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/storestate.rec");
		rec.getParentFile().mkdirs();
		// Each record ends with Version: 1, and the caller supplies the device lines.
		Files.writeString(rec.toPath(), text + "Version: 1\n");
	}

	String closest() throws IMException {
		// This uses the three-argument form with false.
		return RedirectToolbox.getClosestRedirectHostForStudy(session, STUDY, false);
	}

	@Test
	void closestServerForStudy() throws Exception {
		storeState(STUDY, "OwnerDevice: site1\nStagedDevices: top site2\n");
		assertEquals("http://site1.localhost:8087", RedirectToolbox.getClosestRedirectForStudy(session, STUDY), "owner first");
		session.regIP = "10.9.9.9";
		assertEquals("site1", RedirectToolbox.getClosestRedirectHostForStudy(session, STUDY), "db-only: any child");
		assertNull(closest(), "no child local to the client");
		assertEquals("https://site2.localhost", RedirectToolbox.getURL("site2", session.regIP, null));
		session.regIP = "10.2.0.5";
		assertEquals("site2", closest());
		assertEquals("http://site2.localhost", RedirectToolbox.getURL("site2", session.regIP, null));
		session.regIP = "10.1.2.3";
		down.getParentFile().mkdirs();
		down.createNewFile();
		// With site1 down, the staged device site2 is chosen.
		assertEquals("site2", closest(), "site1 is down");
		ReferenceCounter.createReference("OBJECTFILE", STUDY + "/img1", "forward_site2");
		// A forward reference for one of the study's images makes closest() give null.
		// getRedirectToOwner with true still returns site1's URL, despite its down marker.
		assertNull(closest(), "the study is being forwarded to site2");
		assertEquals("http://site1.localhost:8087", RedirectToolbox.getRedirectToOwner(session, STUDY, true));
		storeState(STUDY, "OwnerDevice: top\n");
		// When the owner is top, no owner redirect is given.
		assertNull(RedirectToolbox.getRedirectToOwner(session, STUDY, true));
	}

	@Test
	void ordersAndScheduler() throws Exception {
		storeState(ORDER, "SourceDevice: site3\n");
		// For SourceDevice site3 both order redirects go to site1. For hub, the attachment
		// redirect is null and the order redirect is empty. For sib, the attachment redirect
		// throws.
		assertEquals("http://site1.localhost:8087", RedirectToolbox.getRedirectForOrder(session, ORDER));
		assertEquals("http://site1.localhost:8087", RedirectToolbox.getOrderAttachmentRedirect(session, ORDER));
		storeState(ORDER, "SourceDevice: hub\n");
		assertNull(RedirectToolbox.getOrderAttachmentRedirect(session, ORDER));
		assertEquals("", RedirectToolbox.getRedirectForOrder(session, ORDER));
		storeState(ORDER, "SourceDevice: sib\n");
		assertThrows(IMException.class, () -> RedirectToolbox.getOrderAttachmentRedirect(session, ORDER));

		// The order gets REDIRECT and the study gets NONE. A scheduler on top makes the order
		// NONE, and one on hub makes it LOCAL. These updates remain until the next reset.
		assertEquals(AVAILABILITY.REDIRECT, RedirectToolbox.getSchedulerAvailability(ORDER));
		assertEquals(AVAILABILITY.NONE, RedirectToolbox.getSchedulerAvailability(STUDY), "not an order");
		try (Statement st = IMEnv.getDB().createStatement()) {
			st.execute("update devices set SCHEDULER='Y' where ID='top'");
			assertEquals(AVAILABILITY.NONE, RedirectToolbox.getSchedulerAvailability(ORDER), "scheduler above");
			st.execute("update devices set SCHEDULER='Y' where ID='hub'");
			assertEquals(AVAILABILITY.LOCAL, RedirectToolbox.getSchedulerAvailability(ORDER));
		}
	}

	@Test
	void parametersAndReferringHost() throws Exception {
		for (String p : new String[] { "a", "sessionid", "ParentSession", "r_setc" }) {
			// sessionid, ParentSession and r_setc are dropped from the incoming values.
			// ParentSession is set from the session ID, RefererHost is added URL-encoded, and a is
			// kept with its space turned into +.
			session.imRequest.setProperty(p, "1 2");
		}
		assertEquals("ParentSession=S1&RefererHost=http%3A%2F%2Fhub.localhost%3A8087&a=1+2", RedirectToolbox.getRedirectParams(session));
		assertEquals("", RedirectToolbox.getReferringHost(session), "not a parent session");
		session.isParentSession = true;
		// A parent session without RefererHost falls back to a fixed loopback URL.
		assertEquals("https://127.0.0.1", RedirectToolbox.getReferringHost(session), "the parent server");
		session.imRequest.setProperty("RefererHost", "http://top.localhost:8080/cases/index.jsp");
		// RefererHost is cut down to its scheme, host and port.
		assertEquals("http://top.localhost:8080", RedirectToolbox.getReferringHost(session));
		assertTrue(RedirectToolbox.isRedirectLocalByDefault(session, "site2"));
		session.regIP = "10.9.9.9";
		assertFalse(RedirectToolbox.isRedirectLocalByDefault(session, "site2"));
		IMEnv.getDB().createStatement().execute("update devices set DBONLY='N' where ID='hub'");
		assertTrue(RedirectToolbox.isRedirectLocalByDefault(session, "site1"));
		assertFalse(RedirectToolbox.isRedirectLocalByDefault(session, "site2"));
	}
}

/*
 * Tests SystemConfig: its defaults, that saved settings survive into a new instance, the rule
 * allowing promiscuous mode, and the admin page dicomsrv.jsp that shows and saves them. Each test
 * resets the database and points the CONF property at a fresh temporary directory, cleared
 * afterwards, so settings saved by one test never reach another.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.TestWeb.Browser;
import mellevex.imsession.IMEnv;

class SystemConfigTest {

	@TempDir
	Path conf;

	@BeforeEach
	void setUp() throws Exception {
		TestDB.reset();
		System.setProperty("CONF", conf.toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("CONF");
	}

	@Test
	void readsDefaultsAndSavesSettings() {
		SystemConfig sc = new SystemConfig();
		assertEquals(104, sc.getPortTCP());
		assertEquals(2762, sc.getPortTLS());
		assertEquals(65536, sc.getMaxPDU());
		assertEquals(16, sc.getMaxAssociations());
		assertEquals("MELLEVEX", sc.getAETitle());
		assertEquals("", sc.getArchiveAETitle());
		// The reset database has devices configured, so promiscuous mode reads FALSE.
		assertEquals(DcBool.FALSE, sc.getPromiscuousMode(), "devices are configured");
		sc.setPortTCP(11112);
		sc.setPortTLS(11113);
		sc.setMaxPDU(16384);
		sc.setMaxAssociations(4);
		sc.setAETitle("HUB");
		sc.setArchiveAETitle("ARCH");
		sc.save();
		// A fresh instance reads back every saved value.
		sc = new SystemConfig();
		assertEquals("11112 11113 16384 4 HUB ARCH", sc.getPortTCP() + " " + sc.getPortTLS() + " " + sc.getMaxPDU() + " "
				+ sc.getMaxAssociations() + " " + sc.getAETitle() + " " + sc.getArchiveAETitle());
	}

	@Test
	void promiscuousModeOnlyWithoutDevicesOnAFullServer() throws Exception {
		try (Statement st = IMEnv.getDB().createStatement()) {
			// With only type S devices left and DBONLY set, the mode is disabled; after DBONLY='N'
			// it is allowed and defaults to TRUE.
			st.execute("delete from devices where TYPE<>'S'");
			assertTrue(SystemConfig.isPromiscuousModeDisabled(), "this server holds the database only");
			st.execute("update devices set DBONLY='N'");
			assertFalse(SystemConfig.isPromiscuousModeDisabled());
			SystemConfig sc = new SystemConfig();
			assertEquals(DcBool.TRUE, sc.getPromiscuousMode());
			sc.setPromiscuousMode(DcBool.FALSE);
			sc.save();
			assertEquals(DcBool.FALSE, new SystemConfig().getPromiscuousMode());
			sc.setPromiscuousMode(DcBool.TRUE);
			sc.save();
			// Adding a device of type D turns the saved TRUE back into FALSE.
			st.execute("insert into devices (ID, TYPE) values ('mr1', 'D')");
			assertEquals(DcBool.FALSE, new SystemConfig().getPromiscuousMode());
		}
	}

	@Test
	void pageShowsAndSavesTheSettingsForAdministrators() throws Exception {
		Browser admin = new Browser("admin");
		String page = admin.get("/imadmin/dicomsrv.jsp").body();
		// Defaults are shown, and the promiscuous select is disabled because devices exist.
		assertTrue(page.contains("name=\"cPort\" value=\"104\"") && page.contains("name=\"cPduSize\" value=\"65536\"")
				&& page.contains("name=\"cAETitle\" value=\"MELLEVEX\"") && page.contains("<select name=\"cPromiscuousMode\" disabled>"), page);
		String form = "cPort=11112&cTlsPort=11113&cPduSize=16384&cMaxAssociations=4&cAETitle=HUB&cArchiveAETitle=ARCH&cPromiscuousMode=";
		// The other fields are saved, but TRUE is shown as FALSE while devices exist.
		admin.post("/imadmin/dicomsrv.jsp", form + "TRUE");
		page = admin.get("/imadmin/dicomsrv.jsp").body();
		assertTrue(page.contains("name=\"cTlsPort\" value=\"11113\"") && page.contains("name=\"cArchiveAETitle\" value=\"ARCH\"")
				&& page.contains("<option value=\"FALSE\" selected>"), page);
		try (Statement st = IMEnv.getDB().createStatement()) {
			st.execute("delete from devices where TYPE<>'S'");
			st.execute("update devices set DBONLY='N'");
		}
		// With devices removed and DBONLY='N', the same post keeps TRUE.
		assertTrue(admin.post("/imadmin/dicomsrv.jsp", form + "TRUE").body().contains("<option value=\"TRUE\" selected>"));
		assertEquals(DcBool.TRUE, new SystemConfig().getPromiscuousMode());
	}
}

/*
 * Checks the HTML and JavaScript that ComboAction writes for a row's action control. For worklist
 * rows it writes a comboWrite2Node call whose JSON follows the study's lock file, storestate.rec,
 * order marker and the user's rights, all read from the study's .info folder in the repository.
 * Other list types write their own comboWrite call from the row's fields, and batch types need no
 * row. The study's folder is removed before and after each test, so lock and state files do not
 * carry over between tests.
 */
package mellevex.imtables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.TestRow;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.RedirectToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.RepositoryHandler;

class ComboActionTest {

	static final String STUDY = "1.2.840.1.1";
	final IMSession session = new IMSession();
	final TableDescriptor td = TestRow.descriptor();
	/**
	 * The study's .info folder is created again before each test, and files written into it change
	 * the next control.
	 */
	Path info;

	@BeforeAll
	static void loadData() throws Exception {
		TestDB.reset();
		RedirectToolbox.readConfig();
		// This points user data at the test resources for the rest of the JVM.
		System.setProperty("USERS_DATA", "src/test/resources/users");
	}

	@AfterEach
	void removeStudyFolder() {
		Helper.runCommandEx(new String[] { "rm", "-rf", RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY) }, null);
	}

	@BeforeEach
	void setUp() throws Exception {
		session.regID = "admin";
		session.regRights = "AEI";
		session._sid = "S1";
		session.httpx_host = "http://hub.localhost:8087";
		session.regIP = "10.1.2.3";
		session.imRequest = new IMRequest();
		// Removing the folder first clears whatever an earlier run left behind before the empty
		// .info folder is created.
		removeStudyFolder();
		info = Files.createDirectories(Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY), ".info"));
	}

	/** @return the control of the study's row of the worklist */
	String worklistCombo() throws Exception {
		IMRequest request = new IMRequest();
		request.setProperty("cFilter_SYUI", STUDY);
		td.setTableParams(new TableParams(request));
		WorklistResult r = new WorklistResult(session, td);
		// These are the columns the worklist control reads from the row.
		r.setRequiredFields(new String[] { "SYUI", "SSUI", "PANM", "NIMG", "CHGD", "SONR", "STAT" });
		assertTrue(r.next());
		return new ComboAction(td, "combo", session.regRights, 0, false).getContent(session, r, "cell_4_0");
	}

	static void assertHas(String html, String... parts) {
		for (String part : parts) {
			assertTrue(html.contains(part), part + " in " + html);
		}
	}

	@Test
	void worklistRowControlShowsLocksRedirectAndEditability() throws Exception {
		String combo = worklistCombo();
		assertTrue(combo.startsWith("<SCRIPT language=\"JavaScript\">comboWrite2Node({") && combo.endsWith("});</SCRIPT>\n"), combo);
		// With no lock file the locker is null, and the admin with rights AEI may edit.
		assertHas(combo, "\"node\":\"cell_4_0\"", "\"rowNum\":4", "\"dispnam\":\"Doe^Jane\"", "\"nimg\":12", "\"editable\":true",
				"\"deletable\":false", "\"locker\":null", "\"isLockKnown\":true", "\"isChanged\":true", "\"isShortcut\":false",
				"\"needRedirect\":false", "\"serverID\":\"hub\"", "\"strLockedBy\":\"Locked by\"", "\"key\":\"" + IMKey.genStudyKey(STUDY, "S1"));
		// The lock file holds the locking user's ID. Another user's lock turns editing off, and
		// the user's own lock keeps it on with ownlock true.
		Files.writeString(info.resolve("lock"), "user\n");
		assertHas(worklistCombo(), "\"locker\":\"user\"", "\"ownlock\":false", "\"editable\":false");
		Files.writeString(info.resolve("lock"), "admin\n");
		assertHas(worklistCombo(), "\"ownlock\":true", "\"editable\":true");
		// the study's data are on the child server site1: its lock is not known here, it opens there
		Files.writeString(info.resolve("storestate.rec"), "OwnerDevice: site1\nVersion: 1\n");
		assertHas(worklistCombo(), "\"isLockKnown\":false", "\"locker\":null", "\"needRedirect\":true", "\"redirectHost\":\"http://site1.localhost:8087\"");
		// An order file in .info turns the redirect off even though the owner is site1.
		Files.createFile(info.resolve("order"));
		assertHas(worklistCombo(), "\"needRedirect\":false");
		// With rights R the study is not editable.
		session.regRights = "R";
		assertHas(worklistCombo(), "\"editable\":false");
		// A row whose source is not LOCAL gets a retrieve link instead of the control. The device
		// and study are joined by a space, which is URL-encoded as +.
		assertEquals("<A href=\"/archive/get.jsp?cDevStudy=arch+1.2.840.1.1\" title=\"Retrieve Doe^Jane\" onMouseOver=\"ws('Retrieve Doe^Jane');return true;\">"
				+ "<script language=\"JavaScript\">getImage(\"get\", 16, 20, \" alt=\\\"Retrieve Doe^Jane\\\"\");</script></A>",
				new ComboAction(td, "combo", "R", 0, false).getContent(session, new TestRow("arch", "SYUI", STUDY, "RSRC", "arch", "PANM", "Doe^Jane"), "cell_0_0"));
	}

	@Test
	void unviewedStudyIsNotMarkedChanged() throws Exception {
		// A study with STAT 0 is shown as unchanged even when CHGD is 1.
		assertHas(new ComboAction(td, "combo", "R", 0, false).getContent(session,
				new TestRow("LOCAL", "SYUI", STUDY, "SSUI", STUDY, "PANM", "Doe^Jane", "STAT", "0", "CHGD", "1"), "cell_0_0"), "\"isChanged\":false");
	}

	@Test
	void listFolderQueryMediaOrderGroupTaskAndBatchControls() throws Exception {
		session.regID = "user";
		session.regRights = "R";
		Files.writeString(info.resolve("storestate.rec"), "Version: 1\n");
		Properties pars = new Properties();
		pars.setProperty("listType", "0");
		pars.setProperty("cBack", "/cases/index.jsp");
		// Each case holds the list type, the expected call, and field name and value pairs for the
		// row. The group user #radiology is URL-encoded twice, # to %23 and then to %2523. The
		// order-grouping call gets the parent UID when ONUM is 2 and an empty string when ONUM is
		// 1.
		String[][] cases = { { "2", "comboWriteList(\"Ro\", \"user\", \"Final\", \"Final\", true, {", "LUSR", "user", "LLST", "Final" },
				{ "2", "comboWriteList(\"w\", \"%2523radiology\", \"Unread\", \"Unread\", true, {", "LUSR", "#radiology", "LLST", "Unread" },
				{ "4", "comboWriteFolder(\"R\", \"admin\", \"teaching\")", "LUSR", "admin", "FLDR", "admin/teaching" },
				{ "5", "comboWriteQR(\"R\", \"arch+1\", \"1.2.840.1.1\", \"Doe^Jane\", true, true, false)", "SYUI", STUDY, "RSRC", "arch 1", "PANM", "Doe^Jane" },
				{ "6", "comboWriteMedia(\"R\", \"9.9\", \"X\", false)", "SYUI", "9.9", "PANM", "X" },
				{ "7", "comboWriteOrderGrouping(\"1.2.3.2\", \"/cases/index.jsp\")", "PSYU", "1.2.3.2", "ONUM", "2" },
				{ "7", "comboWriteOrderGrouping(\"\", \"/cases/index.jsp\")", "PSYU", "1.2.3.2", "ONUM", "1" },
				{ "8", "comboWriteTask(\"R\", \"a+b\")", "TSKF", "a b" } };
		for (String[] c : cases) {
			// Everything after the type and the expected call is handed to TestRow as name and
			// value pairs.
			String[] fields = java.util.Arrays.copyOfRange(c, 2, c.length);
			assertHas(new ComboAction(td, Integer.parseInt(c[0]), "R", pars).getContent(session, new TestRow("LOCAL", fields)), c[1]);
		}
		// Batch controls take no row, so null is passed.
		assertEquals("<SCRIPT language=\"JavaScript\">comboWriteListBatch(\"R\");</SCRIPT>\n",
				new ComboAction(td, ComboAction.TYPE_LIST_BATCH, "R").getContent(session, null));
		assertHas(new ComboAction(td, ComboAction.TYPE_TASK_BATCH, "DSER").getContent(session, null), "comboWriteTaskBatch(\"DSER\")");
	}
}

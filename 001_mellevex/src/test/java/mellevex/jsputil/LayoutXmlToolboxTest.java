/*
 * Drives the layouts administration page through an admin browser and checks the files and
 * settings it leaves behind. It covers choosing a default layout for a user or group and copying
 * it to the report subtypes, and uploading layouts, where one with an unknown property is refused
 * and not saved. It also covers uploading and deleting images, and compiling, choosing and
 * deleting validator classes. VAR, TMP and USERS_DATA point into a JUnit temporary folder for the
 * whole class and are restored afterwards. All tests share that folder and the admin browser.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.TestWeb;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.validator.Validator;

/**
 * The layouts' administration page (imadmin/reportXML.jsp) as the administrator uses it, over
 * folders of its own.
 */
class LayoutXmlToolboxTest {

	static final String PAGE = "/imadmin/reportXML.jsp?cLayoutType=report";
	/**
	 * A minimal report layout with one element labelled Mine, which the print view is later
	 * checked for.
	 */
	static final String LAYOUT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<layout type=\"report\">\n<areagroup id=\"ReportRoot\" source=\"report\">\n"
			+ "\t<element id=\"Findings\" field=\"Findings\" label=\"Mine\"/>\n</areagroup>\n";
	/**
	 * Source of a Validator subclass in package report with the (data source, root) constructor.
	 * The page compiles it on upload.
	 */
	static final String VALIDATOR = "package report; public class Strict extends mellevex.layout.validator.Validator {"
			+ " public Strict(mellevex.layout.datasource.LayoutDataSource ds, mellevex.layout.LayoutRoot root) { super(ds, root); } }";
	/**
	 * Holds each property's earlier value, where null means it was unset.
	 */
	static final Map<String, String> SAVED = new HashMap<String, String>();

	@TempDir
	static Path dir;
	static TestWeb.Browser admin;

	@BeforeAll
	static void setUp() throws Exception {
		for (String key : new String[] { "VAR", "TMP", "USERS_DATA" }) {
			SAVED.put(key, System.getProperty(key));
			System.setProperty(key, dir.resolve(key).toString());
		}
		TestDB.reset();
		admin = new TestWeb.Browser("admin");
	}

	@AfterAll
	static void restore() {
		SAVED.forEach((key, value) -> {
			// A property that was unset is cleared, because System.setProperty throws on a null
			// value.
			if (value == null) System.clearProperty(key);
			else System.setProperty(key, value);
		});
	}

	@Test
	void choosesTheDefaultLayoutAndCopiesItToTheReportSubtypes() throws Exception {
		Files.writeString(Path.of(LayoutCache.getXmlFileName("report", "mine.xml")), LAYOUT);
		// A 302 is the redirect the page sends after a successful post.
		assertEquals(302, admin.post(PAGE, "op=default&cFileName=mine.xml&cUser=user").statusCode());
		assertEquals(302, admin.post(PAGE, "op=default&cFileName=mine.xml&cGroup=radiology").statusCode());
		assertEquals("mine.xml", LayoutXmlToolbox.getXmlName("report", "Group", "radiology"));
		// Before copying, the user's print subtype resolves to @group@.
		assertEquals("@group@", LayoutXmlToolbox.getXmlName("report_print", "User", "user"));
		String page = admin.get(PAGE + "&cUser=user").body();
		assertTrue(page.contains("<option value=\"mine.xml\" selected>") && page.contains("cCopySetting=User&cUser=user"), page);
		// Copying the user setting makes the print subtype resolve to mine.xml. The system setting
		// stays @builtin@.
		admin.get(PAGE + "&cCopySetting=User&cUser=user");
		assertEquals("mine.xml", LayoutXmlToolbox.getXmlName("report_print", "User", "user"));
		assertEquals("@builtin@", LayoutXmlToolbox.getXmlName("report_print", "System", null));
		// The user's print-friendly report uses the chosen layout: it shows the Mine label and no
		// Addenda.
		String print = new TestWeb.Browser("user").get("/cases/reportview.jsp?cGr=1.2.840.1.1&cPrintFriendly=true").body();
		assertTrue(print.contains("Mine") && !print.contains("Addenda"), print);
	}

	@Test
	void reportEditFormCarriesTheChosenLayout() throws Exception {
		Files.writeString(Path.of(LayoutCache.getXmlFileName("report", "x.xml")), LAYOUT);
		String form = admin.get("/cases/reportview.jsp?cGr=1.2.840.1.1&cOp=Edit&cFileName=x.xml").body();
		assertTrue(form.contains("<input type=\"hidden\" name=\"cFileName\" value=\"x.xml\">"), form);
	}

	@Test
	void uploadsALayoutAndRefusesABrokenOne() throws Exception {
		// The browser-style path in cFileName is cut down to the bare file name, which is why
		// up.xml shows up in the list.
		assertEquals(302, admin.upload(PAGE, "New", "up.xml", LAYOUT, "op", "upload", "cFileName", "C:\\fakepath\\up.xml").statusCode());
		assertTrue(admin.get(PAGE).body().contains("<option value=\"up.xml\">"));
		// The unknown attribute colour is reported by property and element name, and the file is
		// not written.
		String error = admin.upload(PAGE, "New", "bad.xml", LAYOUT.replace("field=", "colour=\"red\" field="), "op", "upload", "cFileName", "bad.xml").body();
		assertTrue(error.contains("Unknown property \"colour\" in \"Findings\""), error);
		assertFalse(new File(LayoutCache.getXmlFileName("report", "bad.xml")).exists());
	}

	@Test
	void uploadsAndDeletesAnImage() throws Exception {
		// An uploaded image becomes the only admin attachment, and deleting it leaves none.
		assertEquals(302, admin.upload(PAGE, "New", "logo.png", "PNG", "op", "uploadImage", "cImageName", "C:\\fakepath\\logo.png").statusCode());
		assertArrayEquals(new String[] { "logo.png" }, AttachmentManager.getAdminNames());
		assertTrue(admin.get(PAGE).body().contains(">logo.png"));
		assertEquals(302, admin.post(PAGE, "op=delImage&cImageName=logo.png").statusCode());
		assertEquals(0, AttachmentManager.getAdminNames().length);
	}

	@Test
	void compilesChoosesAndDeletesAValidator() throws Exception {
		// The validatorOp2 upload compiles the source, and the class is offered without its .java
		// suffix.
		assertTrue(admin.upload(PAGE, "New", "Strict.java", VALIDATOR, "validatorOp2", "upload", "cValidatorName", "Strict.java").body()
				.contains("<option value=\"Strict\">"));
		// Once Strict is the default for user admin, an admin session's validator is
		// report.Strict.
		assertTrue(admin.post(PAGE, "validatorOp=default&cValidatorName=Strict&cValUser=admin").body().contains("<option value=\"Strict\" selected>"));
		IMSession session = new IMSession();
		session.regID = "admin";
		assertEquals("report.Strict", Validator.getValidator(new DummyLayoutDataSource(session), LayoutRoot.createLayoutRoot("report")).getClass().getName());
		// Appending + 1 to the super call turns it into a non-statement, and the compiler's error
		// text is returned in the page.
		String error = admin.upload(PAGE, "New", "Broken.java", VALIDATOR.replace("Strict", "Broken").replace("root);", "root) + 1;"), "validatorOp2",
				"upload", "cValidatorName", "Broken.java").body();
		assertTrue(error.contains("Broken.java:1: error: not a statement"), error);
		// Deleting by source file name also removes the compiled class file.
		admin.post(PAGE, "validatorOp=delete&cValidatorName=Strict.java");
		assertFalse(new File(Validator.getValidatorClassFileName("report", "Strict")).exists());
	}
}

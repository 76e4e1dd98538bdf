/*
 * Exercises layout XML files end to end: parsing, checking, editing the part tree and saving it
 * back. It also renders a report in viewing, editing, print-friendly, batch-approving and
 * viewer-editing modes, and drives the admin XML editor over HTTP. Setup resets the test database
 * and removes both the study's data folder and the editor's saved t.xml, and the same removal runs
 * again after all tests. checkError runs check and then expects checkErrorMessages to throw,
 * returning the message. parse writes a small report layout into the temporary folder and parses
 * it.
 */
package mellevex.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.TestWeb.Browser;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

class LayoutTest {

	/**
	 * The study shown by the report view; its data folder is deleted before and after the tests.
	 */
	static final String STUDY = "1.2.840.1.2";

	@TempDir
	static Path s_dir;

	@BeforeAll
	static void loadData() throws Exception {
		TestDB.reset();
		// Removing files before the tests too keeps files left by a previous run from changing
		// what the pages show.
		removeFiles();
	}

	@AfterAll
	static void removeFiles() {
		// The second path is where the XML editor saves t.xml for layout type report, which the
		// editor test reads back.
		Helper.runCommandEx(new String[] { "rm", "-rf", RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY),
				LayoutCache.getXmlFileName("report", "t.xml") }, null);
	}

	static void assertHas(String html, String... parts) {
		for (String part : parts) {
			assertTrue(html.contains(part), part + " in " + html);
		}
	}

	static List<String> ids(LayoutPart lp) {
		// IDs of the direct children only, in their order.
		return lp.getChildren().stream().map(LayoutPart::getID).collect(Collectors.toList());
	}

	/** @return the error of the layout's check */
	static String checkError(LayoutRoot root) throws Exception {
		root.check();
		// check gathers the problems and checkErrorMessages throws an IMException carrying them;
		// the message is returned for comparison.
		return assertThrows(IMException.class, root::checkErrorMessages).getMessage();
	}

	static LayoutRoot parse(String parts) throws Exception {
		// Only the XML declaration and an opening layout element of type report are prepended; the
		// caller's text supplies the elements, with no closing layout tag.
		Path file = Files.writeString(s_dir.resolve("t.xml"), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<layout type=\"report\">\n" + parts);
		return LayoutRoot.parseFile(file.toString(), "report");
	}

	@Test
	void layoutFileIsParsedCheckedEditedAndWrittenBack() throws Exception {
		// The shipped report layout parses and checks with no errors, and its Report part holds
		// Status then Text.
		LayoutRoot root = LayoutRoot.parseFile("cases/cfg/layouts/report.xml", "report");
		root.check();
		root.checkErrorMessages();
		LayoutPart report = root.getDescendant("Report");
		assertEquals(List.of("Status", "Text"), ids(report));

		// The new element gets the generated ID element1; after the moves and the removal of
		// Status, the order is Text then element1.
		report.addChild("Status", "element", null);
		report.fwdChild("element1");
		report.bckChild("Status");
		report.removeChild("Status");
		assertEquals(List.of("Text", "element1"), ids(report));
		// An element with neither of its required properties fails the check.
		assertTrue(checkError(root).contains("\"element1\" needs one of the properties"));
		IMRequest req = new IMRequest();
		// Properties come from request parameters with the cProp_ prefix; the label's markup and
		// quotes must survive the later save and reparse unchanged.
		req.setProperty("cProp_field", "impression");
		req.setProperty("cProp_label", "Impression <b>\"1\"</b>");
		root.getDescendant("element1").setProperties(req);

		LayoutPart rootPart = root.getChildren().get(0);
		LayoutPart header = root.getDescendant("Header");
		// Cloning Header under the root part makes a duplicate ID. After the failing check the
		// original reads Header (0) and the clone's first child PatientName (0), so the next check
		// passes.
		rootPart.getChildren().add(1, header.clone(rootPart));
		assertEquals("Duplicate ID: \"Header\"!", checkError(root));
		assertEquals("Header (0)", header.getID());
		assertEquals("PatientName (0)", ids(rootPart.getChildren().get(1)).get(0));
		root.check();
		root.checkErrorMessages();

		root.save(s_dir.resolve("saved.xml").toString());
		LayoutRoot saved = LayoutRoot.parseFile(s_dir.resolve("saved.xml").toString(), "report");
		// Comparing the generated XML of the saved and reparsed layout with the in-memory one
		// shows the save round-trips without loss.
		assertEquals(root.generateXML(""), saved.generateXML(""));
		assertEquals("Impression <b>\"1\"</b>", saved.getDescendant("element1").getProperty("label"));
		// The ctrm layout type parses and checks cleanly too, and getLayoutType returns the type
		// given to parseFile.
		LayoutRoot ctrm = LayoutRoot.parseFile("cases/cfg/layouts/ctrm.xml", "ctrm");
		ctrm.check();
		ctrm.checkErrorMessages();
		assertEquals("ctrm", ctrm.getLayoutType());
	}

	@Test
	void wrongLayoutsAreRefusedOrFailTheirCheck() throws Exception {
		// These four layouts make parseFile itself throw; the ones after them parse, but check
		// reports the quoted message.
		assertThrows(IMException.class, () -> parse("<areagroup id=\"R\">\n<table id=\"t\"/>\n</areagroup>\n"));
		assertThrows(IMException.class, () -> parse("<areagroup id=\"R\">\n<element id=\"e\" field=\"PANM\"/>\n"));
		assertThrows(IMException.class, () -> parse("<element id=\"e\" macro=\"complex.NoSuchMacro\"/>\n"));
		assertThrows(IMException.class, () -> parse("<timeline id=\"t\" source=\"study\">\n<element id=\"e\"/>\n</timeline>\n"));
		assertEquals("Invalid value \"diagonal\" of property \"orientation\" in \"R\"", checkError(parse("<areagroup id=\"R\" orientation=\"diagonal\"/>\n")));
		assertEquals("Unknown property \"colour\" in \"R\"", checkError(parse("<areagroup id=\"R\" colour=\"red\"/>\n")));
		assertEquals("Required property \"of\" missing in \"n\"", checkError(parse("<element id=\"n\" aggregate=\"count\"/>\n")));
		// timelineId names R, which is the enclosing areagroup, and the check refuses it.
		assertEquals("Content of property \"timelineId\" (R) is invalid",
				checkError(parse("<areagroup id=\"R\">\n<element id=\"b\" macro=\"complex.TimeLineButtonsMacro\" timelineId=\"R\"/>\n</areagroup>\n")));
	}

	@Test
	void reportViewShowsTheReportInEachModeAndSavesTheEditForm() throws Exception {
		Properties addendum = new Properties();
		addendum.setProperty("text", "First addendum");
		// Addendum 1 is saved before the page loads, so the view has an addendum to show.
		ReportToolbox.saveInterpretation(STUDY, 1, addendum);
		Browser user = new Browser("user");
		String url = "/cases/reportview.jsp?cGr=" + STUDY;
		// The view shows the study fields, the radar link, timeline links to both studies of the
		// patient, the timeline buttons and the Edit button.
		assertHas(user.get(url).body(), "<span class=\"FieldValue\">Doe^Jane</span>", "javascript:openRadar( \"530px\", \"620px\" )",
				"<a class=\"TlEntry TlBase\" href=\"reportview.jsp?cGr=1.2.840.1.2\">", "href=\"reportview.jsp?cGr=1.2.840.1.1\"",
				"new IMTimeLineButtons( 'HistoryButtons', 'Studies', false, false )", "doSubmit(self.document.editForm,'Edit')",
				"<span class=\"FieldValue\">First addendum</span>");

		// In Edit mode the report text becomes a required textarea that gets focus, and the
		// addendum is a field named int1_text.
		String edit = user.get(url + "&cOp=Edit").body();
		assertHas(edit, "<textarea class=\"FieldInput\" name=\"text\" id=\"text\" required rows=8", "name=\"int1_text\"",
				"my_getelementbyid(\"text\").focus()", "Edit study");
		assertFalse(edit.contains("openRadar"), "the radar shows in editing only for a final report");

		// After the Save post, the print-friendly view shows the saved texts on a white background
		// and leaves out the status, radar, back link and timeline buttons.
		user.post("/cases/reportview.jsp", "cGr=" + STUDY + "&cOp=Save&text=Lungs+clear.&int1_text=Changed&statid=APPROVED");
		String print = user.get(url + "&cPrintFriendly=true").body();
		assertHas(print, "Lungs clear.", "<span class=\"FieldValue\">Changed</span>", "body { background: #fff;");
		assertFalse(print.contains("APPROVED") || print.contains("openRadar") || print.contains("Back to list") || print.contains("IMTimeLineButtons"), print);
	}

	@Test
	void batchApprovingAndViewerEditingRenderAsEditingWithTheirStyles() throws Exception {
		IMSession session = new IMSession();
		session.imRequest = new IMRequest();
		LayoutRoot root = LayoutRoot.parseFile("cases/cfg/layouts/report.xml", "report");
		// The data source holds one empty interpretation, no external parts and no study UID, so
		// the render needs no stored report.
		ReportDataSource ds = new ReportDataSource(session, new java.util.Vector<>(List.of(new Properties())), new java.util.Vector<>(), null);
		// Batch approving uses its own input colour and shows the text input, with no timeline
		// buttons and no tables.
		String batch = root.getHtml("", LayoutPart.BATCHAPPROVING, ds);
		assertHas(batch, ".FieldInput { background: #fff8e0; }", "name=\"text\"");
		assertFalse(batch.contains("TlButtonsContainer") || batch.contains("<TABLE"), "no buttons in batch approving");
		assertHas(root.getHtml("", LayoutPart.VIEWEREDITING, ds), ".FieldInput:required", "body { font-size: small; }", "name=\"text\"");
	}

	@Test
	void xmlEditorChangesTheLayoutFileAndShowsItsErrors() throws Exception {
		Browser admin = new Browser("admin");
		// The editor opens the report layout and saves it as t.xml; each post below changes that
		// file.
		String form = "/imadmin/editReportXml.jsp?cLayoutType=report&cFileName=t.xml";
		assertHas(admin.get(form).body(), "<form method=post name=\"addChildForm\"", "xmlAdd(&quot;Report&quot;, &quot;Text&quot;, 'add_Report')",
				"xmlOp('clone', &quot;Header&quot;)", "<input name=\"cProp_field\" value=\"text\"");
		// An empty cPrevID puts the new timeline first among Report's children, as the reread IDs
		// show.
		admin.post(form, "cOp=add&cID=Report&cPrevID=&cChildType=timeline");
		admin.post(form, "cOp=props&cID=timeline1&cProp_datefield=SDAT");
		admin.post(form, "cOp=remove&cID=Addenda");
		// Cloning Radar saves a duplicate ID, and the page shows the check's error with its quotes
		// escaped.
		assertHas(admin.post(form, "cOp=clone&cID=Radar").body(), "<span class=\"XmlError\">Duplicate ID: &quot;Radar&quot;!</span>");
		// Rereading the saved file shows all four edits: the timeline with its datefield, Addenda
		// gone, and both copies of Radar in Header.
		LayoutRoot saved = LayoutRoot.parseFile(LayoutCache.getXmlFileName("report", "t.xml"), "report");
		assertEquals(List.of("timeline1", "Status", "Text"), ids(saved.getDescendant("Report")));
		assertEquals("SDAT", saved.getDescendant("timeline1").getProperty("datefield"));
		assertEquals(List.of("PatientName", "PatientID", "StudyDate", "Radar (0)", "Radar"), ids(saved.getDescendant("Header")));
		assertEquals(null, saved.getDescendant("Addenda"));
	}
}

/*
 * Exercises the study-level data sources. The study edit page shows values from a PbR object
 * stored in the study's folder, and MultiStudyDataSource spans several studies. ReportDataSource
 * and ReportPartDataSource read a saved report and its addendum, including a parse run on another
 * server through RMISubstitute. NotifyDataSource, PatientFolderDataSource and ResultDataSource
 * over a worklist are covered too. The database is reset once and the study folders are removed
 * after all tests.
 */
package mellevex.layout.datasource;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.TestRow;
import mellevex.TestWeb;
import mellevex.TestWeb.Browser;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.TableParams;
import mellevex.tables.TableDescriptor;
import mellevex.util.RepositoryHandler;

class StudyDataSourcesTest {

	static final String S1 = "1.2.840.1.1", S2 = "1.2.840.1.2";

	final IMSession m_session = DBLayoutDataSourceTest.session();

	/** This server holds the studies' files, its PbR objects and reports among them. */
	@BeforeAll
	static void loadData() throws Exception {
		TestDB.reset();
		try (Statement st = IMEnv.getDB().createStatement()) {
			st.execute("UPDATE devices SET DBONLY='N' WHERE ID='hub'");
		}
	}

	@AfterAll
	static void removeStudyFolders() throws Exception {
		for (String study : new String[] { S1, S2 }) {
			// Sorting the paths in reverse puts each file before its folder, so each folder is
			// already empty when its turn comes to be deleted.
			try (var files = Files.walk(Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)))) {
				files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** @return a PbR object (explicit VR little endian) whose edit sequence holds the patient name */
	static byte[] pbr(String patientName) {
		// The buffer has room for 256 bytes, so a long name overflows it; the name's length field
		// is taken from its char count.
		ByteBuffer b = ByteBuffer.allocate(256).order(LITTLE_ENDIAN).position(128).put("DICM".getBytes());
		b.putInt(0x00100002).put("UI".getBytes()).putShort((short) 20).put("1.2.840.10008.1.2.1\0".getBytes());
		b.putInt(0x1062F215).put("SQ\0\0".getBytes()).putInt(-1).putInt(0xE000FFFE).putInt(-1);
		b.putInt(0x00100010).put("PN".getBytes()).putShort((short) patientName.length()).put(patientName.getBytes());
		b.putInt(0xE00DFFFE).putInt(0).putInt(0xE0DDFFFE).putInt(0);
		// Only the bytes written are kept, so the file carries no trailing zeros.
		return Arrays.copyOf(b.array(), b.position());
	}

	static Properties props(String... keysAndValues) {
		Properties p = new Properties();
		// Arguments are key, value pairs; an odd count fails on the last key with an index out of
		// bounds.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	@Test
	void studyFormShowsTheStudysEditsAndSavesItsFields() throws Exception {
		Path dir = Files.createDirectories(Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, S1)));
		Files.write(dir.resolve("PbR.1"), pbr("Doe^Joan"));
		try (Statement st = IMEnv.getDB().createStatement()) {
			// Registering the file in objects lets the edit page find the PbR object in the
			// study's folder.
			st.execute("INSERT INTO objects VALUES ('" + S1 + "', 'PbR.1', '1.2.840.10008.5.1.4.1.1.88.11')");
		}
		Browser admin = new Browser("admin");
		String page = admin.get("/cases/edit.jsp?cStudy=" + S1).body();
		// The edit page shows the patient name held in the PbR object.
		ContainerDataSourceTest.assertHas(page, "name=\"PANM\" id=\"PANM\" value=\"Doe^Joan\"", "name=\"SDAT\" id=\"SDAT\" value=\"20240105\"");
		// Saving confirms and re-renders the form with the posted values.
		page = admin.post("/cases/edit.jsp", "cStudy=" + S1 + "&cOp=Save&SONR=ORD9&PAID=P1&PANM=Doe%5EJill").body();
		ContainerDataSourceTest.assertHas(page, "The study was saved.", "name=\"SONR\" id=\"SONR\" value=\"ORD9\"", "name=\"PANM\" id=\"PANM\" value=\"Doe^Jill\"");
		// the worklist's batch Edit posts the checked studies as cGr
		ContainerDataSourceTest.assertHas(admin.post("/cases/edit.jsp", "cGr=" + S2).body(), "name=\"cStudy\" value=\"" + S2 + "\"");
		// The user account lacks the right to edit, so the page shows a refusal instead of the
		// form.
		assertTrue(new Browser("user").get("/cases/edit.jsp?cStudy=" + S1).body().contains("You have no right to edit studies."));

		// Both studies are posted as cGr, and MultiStudyDataSource reads them from the session's
		// request.
		m_session.imRequest.setVals("cGr", new String[] { S1, S2 });
		MultiStudyDataSource studies = new MultiStudyDataSource(m_session, new Properties());
		assertEquals("100", studies.getValue(new FieldPointer("study", "STAT")), "the highest status");
		assertEquals(List.of("Doe^Joan", "Doe^Jane"), studies.getAllValues(new FieldPointer("study", "PANM")));
	}

	@Test
	void reportDataSourcesReadTheReportAndItsParts() throws Exception {
		// Interpretation 0 is the approved report and interpretation 1 the addendum; the addendum
		// source counts only the latter.
		ReportToolbox.saveInterpretation(S2, 0, props("Findings", "No findings.\nNone.", "statid", "APPROVED"));
		ReportToolbox.saveInterpretation(S2, 1, props("Text", "Addendum"));
		ReportDataSource.DicomReportParts parts = ReportDataSource.parseDRP(null, S2);
		ReportDataSource report = new ReportDataSource(m_session, parts.m_interpretations, parts.m_externals, S2);
		SourcePointer addenda = new SourcePointer("addendum");
		assertEquals(1, report.getRepeatCount(addenda));
		report.setRepeatPointer(addenda, 0);
		assertEquals(List.of("No findings.\nNone.", "Addendum", "20240612"), report.getValues(List.of(new FieldPointer("report", "Findings"),
				new FieldPointer(addenda, "Text"), new FieldPointer("study", "SDAT"))));
		// Addendum fields take the int1_ prefix, matching the report view's int1_text.
		assertEquals("int1_Text", report.getFormInputName(new FieldPointer(addenda, "Text")));
		// The report is final while the source as a whole is not, so only the addenda stay
		// editable.
		assertTrue(report.isReportFinal() && !report.isFinal());
		assertFalse(report.isEditable(new SourcePointer("report")) || report.isEditable(new SourcePointer("study")));
		assertTrue(report.isEditable(addenda));

		// Part 1 alone, a draft, still reads database fields such as PAID.
		ReportPartDataSource addendum = new ReportPartDataSource(m_session, S2, 1);
		assertEquals(List.of("Addendum", "Draft", "P1"), addendum.getValues(List.of(new FieldPointer("part", "Text"),
				new FieldPointer("part", "statustext"), new FieldPointer("database", "PAID"))));
		assertFalse(addendum.isFinal());

		// the parse on another server: here, this one
		try (Statement st = IMEnv.getDB().createStatement()) {
			// site1 is pointed at this host, and HTTP_PORT is set to the test server's port so
			// invokeThere reaches it; the property is cleared at once so later code uses its
			// normal port.
			st.execute("UPDATE devices SET HOSTNAME='127.0.0.1' WHERE ID='site1'");
		}
		System.setProperty("HTTP_PORT", String.valueOf(((ServerConnector) TestWeb.start().getServer().getConnectors()[0]).getLocalPort()));
		parts = (ReportDataSource.DicomReportParts) RMISubstitute.invokeThere(null, "site1", ReportDataSource.class, "parseDRP", new Object[] { S2 });
		System.clearProperty("HTTP_PORT");
		assertEquals("Addendum", parts.m_interpretations.get(1).getProperty("Text"));
	}

	@Test
	void studiesOfANotificationAFolderAndATable() throws Exception {
		SourcePointer study = new SourcePointer("study");
		// The first study has status 80 and shows the report; after moving to the second, whose
		// status is -5, it does not.
		NotifyDataSource notify = new NotifyDataSource(m_session, "Final", "Final", List.of(S1, "1.2.840.1.3"), "W");
		assertTrue(notify.showReport(), "status 80");
		notify.setRepeatPointer(study, 1);
		assertEquals(List.of("Roe^Richard", "W"), notify.getValues(List.of(new FieldPointer(study, "PANM"), new FieldPointer("user", "rights"))));
		assertFalse(notify.showReport(), "status -5");

		// The folder of S2's patient holds two studies; index 1 is S1, and isRelevant is true for
		// S1 but false for S2, the folder's own study.
		PatientFolderDataSource folder = new PatientFolderDataSource(S2, m_session, false);
		assertEquals(2, folder.getRepeatCount(null));
		folder.setRepeatPointer(null, 1);
		assertEquals(List.of(S1, "20240612"), List.of(folder.getValue("SYUI"), folder.getBaseValue("SDAT")));
		assertTrue(folder.isRelevant(S1) && !folder.isRelevant(S2));
		// With the last flag set, the unknown UID resolves to study 1.2.840.1.3, and the folder
		// holds that single study.
		folder = new PatientFolderDataSource("1.2.999.1", m_session, true);
		assertEquals(List.of(1, "1.2.840.1.3"), List.of(folder.getRepeatCount(null), folder.getBaseStudy()), "the shortcut's source, no shortcut");

		TableDescriptor td = TestRow.descriptor();
		TableParams params = new TableParams();
		params.setFields(new String[] { "SDAT" });
		params.setSort(new String[] { "a_SYDT" });
		params.getFilters().setProperty("PAID", "P1");
		td.setTableParams(params);
		ResultDataSource rows = new ResultDataSource(m_session, new WorklistResult(m_session, td));
		// Moving to row 1 and back to 0 checks that the pointer can go backwards over the worklist
		// result.
		rows.setRepeatPointer(null, 1);
		rows.setRepeatPointer(null, 0);
		assertEquals(List.of(2, 0, "20240105"), List.of(rows.getRepeatCount(null), rows.getRepeatPointer(null), rows.getValue("SDAT")));
	}
}

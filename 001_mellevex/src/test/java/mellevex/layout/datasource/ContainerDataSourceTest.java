/*
 * Exercises ContainerDataSource rendering one layout over two named DB data sources, including
 * aggregates and expressions, and DummyLayoutDataSource's placeholder values. The database is
 * reset once, and the session is the admin session built by DBLayoutDataSourceTest.
 */
package mellevex.layout.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;

class ContainerDataSourceTest {

	final IMSession m_session = DBLayoutDataSourceTest.session();

	@BeforeAll
	static void loadData() throws Exception {
		TestDB.reset();
	}

	static void assertHas(String page, String... parts) {
		for (String part : parts) {
			assertTrue(page.contains(part), part + " in " + page);
		}
	}

	@Test
	void containerRendersSeveralDataSourcesWithAggregatesAndExpressions() throws Exception {
		LayoutRoot root = LayoutRoot.parseFile("src/test/resources/layouts/container.xml", "report");
		ContainerDataSource cds = new ContainerDataSource(m_session, root);
		DBLayoutDataSource patient = DBLayoutFactory.getDefaultDBLDS(m_session, "pacsStudy");
		Properties filters = new Properties();
		filters.setProperty("PAID", "P1");
		// p1 holds patient P1's studies sorted descending on SYDT, while p2 below holds one study
		// chosen by its UID.
		patient.setRowIDs(null, filters, List.of("d_SYDT"), true, null);
		DBLayoutDataSource other = DBLayoutFactory.getDefaultDBLDS(m_session, "pacsStudy");
		other.setRowID(List.of("1.2.840.1.3"));
		cds.addDataSource("p1", patient, Set.of());
		cds.addDataSource("p2", other, Set.of());
		String html = root.getHtml("", LayoutPart.VIEWING, cds);
		// Runs of whitespace collapse to single spaces so the match does not depend on the HTML's
		// line breaks or indentation.
		assertHas(html.replaceAll("\\s+", " "), "\"FieldValue\">12</span> </td></tr> <tr><td> <table class=\"AreaGroup\" id=\"Objects\">",
				"\"FieldValue\">42</span>", "\"FieldValue\">2</span>", "\"FieldValue\">Roe^Richard</span>");
		assertEquals(ContainerDataSource.OM_CACHED, cds.getOperatingMode());
		// The expression reads NIMG from the last study, which is above 20, so it yields many.
		assertEquals("many", cds.getExprValue(root.getDescendant("Name"), "if(NIMG>20,\"many\",\"few\")"), "the last study's");

		// The dummy source fills each field with 42 underscores and gives exactly one value per
		// field.
		assertHas(root.getHtml("", LayoutPart.VIEWING, new DummyLayoutDataSource(m_session)), "\"FieldValue\">" + "_".repeat(42) + "</span>");
		assertEquals(1, new DummyLayoutDataSource(m_session).getAllValues("PANM").length);
	}
}

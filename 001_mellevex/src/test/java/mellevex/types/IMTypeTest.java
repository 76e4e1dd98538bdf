package mellevex.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.TestRow;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.filters.IMFilter;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.enumeration.IMTypeac;
import mellevex.types.enumeration.IMTypequ;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.enumeration.IMTypeyn;

public class IMTypeTest {

	@BeforeAll
	static void loadData() throws Exception {
		TestDB.reset();
	}

	/** @return the IDs of the studies whose field matches the filter, in ID order */
	public static String studiesMatching(String filter, String colid) throws Exception {
		StringBuilder ids = new StringBuilder();
		try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery("SELECT STYIUID FROM studies WHERE STYIUID LIKE '1.2.840.%'"
				+ IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(filter, colid) + " ORDER BY STYIUID")) {
			while (rs.next()) {
				// Dropping the first ten characters, "1.2.840.1.", turns "1.2.840.1.3" into "3",
				// so the result "123" names three studies.
				ids.append(rs.getString(1).substring(10));
			}
		}
		return ids.toString();
	}

	@Test
	void fieldTypesComeFromTheFieldDictionary() {
		assertTrue(IMType.getTypeForColid("SYDT") instanceof IMTypeDA_TM);
		assertTrue(IMType.getTypeFor("yn") instanceof IMTypeyn);
		// PANM has no type of its own and gets plain IMType.
		assertEquals(IMType.class, IMType.getTypeForColid("PANM").getClass());
	}

	@Test
	void filterSelectsTheStudiesOfItsAlternatives() throws Exception {
		assertEquals(" AND ((MAINST='100'))", new IMTypest().filterSQLClauseAND("100", "MAINST"));
		// Alternatives are separated by ';', so "P1; P2" matches studies 1, 2 and 3.
		assertEquals("123", studiesMatching("P1; P2", "PAID"));
		// A negated wildcard name and a quoted exact name together leave only study 4.
		assertEquals("4", studiesMatching("!Doe*;\"Roe^Richard\"", "PANM"));
		assertEquals("4", studiesMatching("P3;", "PAID"));
		// A bare "!" matches all four studies.
		assertEquals("1234", studiesMatching("!", "PAID"));
		// A value containing a quote and OR matches no study: the quote stays part of the value
		// instead of ending the SQL string.
		assertEquals("", studiesMatching("x' OR 'a'='a", "PAID"));
	}

	@Test
	void enumerationsShowAndEditTheirValues() throws Exception {
		IMTypest st = new IMTypest();
		assertEquals("Final", st.displayText("80"));
		// A code with no name is shown as it is.
		assertEquals("7", st.displayText("7"));
		assertEquals("-80", st.enumValues()[0]);

		IMTypequ qu = new IMTypequ();
		// Asterisks are stripped for display, and the unknown value "gone" is shown as Failed.
		assertEquals("Running", qu.displayText("*Running*"));
		assertEquals("Failed", qu.displayText("gone"));
		IMFilter quFilter = qu.getFilter(4);
		// process turns the selected names back into stored values wrapped in asterisks and joined
		// with "; ".
		assertEquals("*Running*; *Retry*", quFilter.process("QUEU", Map.of("fQUEUsel", new String[] { "Running", "Retry" }), null));
		Properties fp = new Properties();
		fp.setProperty("UIName", "Queue state");
		// The form shows the UIName with &nbsp; for its space and marks the current value as
		// selected.
		String form = quFilter.input("QUEU", "qu", "*Running*", fp);
		assertTrue(form.contains("Queue&nbsp;state") && form.contains("<OPTION value=\"Running\" SELECTED>Running"), form);

		IMTypeyn yn = new IMTypeyn();
		assertEquals("Yes", yn.displayText("yes"));
		assertEquals("-", yn.displayText(""));
		// The hidden qo_ field keeps the old value next to the select, which has the current value
		// selected.
		String input = yn.inputField("VIP", "yes", new Properties(), null, false, null);
		assertTrue(input.contains("<INPUT type=hidden name='qo_VIP' value='yes'>") && input.contains("<OPTION value='yes' SELECTED> Yes"), input);
		// The quote in "no'" is escaped with a backslash inside the script that sets qe_VIP.
		assertTrue(yn.inputField("VIP", "no'", null, null, true, null).contains("f.qe_VIP.value='no\\'';"));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "qe_VIP".equals(a[0]) ? "no" : null);
		// The proxy returns "no" when asked for "qe_VIP" and null otherwise, so the new value is
		// read from the qe_ parameter.
		assertEquals("no", yn.convertNewValue(request, "VIP"));
	}

	@Test
	void statusShowsItsTextReportLinkEditSelectAndFilter() throws Exception {
		IMTypeSTAT stat = (IMTypeSTAT) IMType.getTypeForColid("STAT");
		assertEquals("Final", stat.displayFieldText("80", "STAT", null, null));
		IMSession session = new IMSession();
		session._sid = "S1";
		session.httpx_host = "http://hub.localhost:8087";
		session.regRights = "R";
		session.imRequest = new IMRequest();
		Properties ft = new Properties();
		ft.setProperty("Rights", "R");
		TestRow row = new TestRow("LOCAL", "SYUI", "1.2.840.1.1");
		// The cBack URL is encoded once, and RefererHost inside it is encoded twice, because it is
		// a parameter of a parameter.
		assertEquals("<A href=\"/cases/reportview.jsp?cGr=1.2.840.1.1&cBack=http%3A%2F%2Fhub.localhost%3A8087%2Fcases%2Findex.jsp%3F"
				+ "ParentSession%3DS1%26RefererHost%3Dhttp%253A%252F%252Fhub.localhost%253A8087\">Final</A>", stat.displayField("80", "STAT", row, ft, session));
		// Status -5 is shown as plain text without a report link.
		assertEquals("In progress", stat.displayField("-5", "STAT", row, ft, session), "no licence for the header's report");
		// A row whose source is "arch" instead of LOCAL gets the status text without a link.
		assertEquals("Final", stat.displayField("80", "STAT", new TestRow("arch", "SYUI", "1.2.840.1.1"), ft, session));

		String input = stat.inputField("STAT", "20", new Properties(), null, false, session);
		// With rights "R" or with no rights, the input is only the status text, not a select.
		assertTrue(input.endsWith("'>\nDictated"), "no right to change the status: " + input);
		session.regRights = null;
		assertTrue(stat.inputField("STAT", "20", new Properties(), null, false, session).endsWith("'>\nDictated"), "no rights");
		session.regRights = "A";
		input = stat.inputField("STAT", "20", new Properties(), null, false, session);
		// With rights "A" a select is built with the old value in a hidden field, and -5 is not
		// among the choices.
		assertTrue(input.contains("<INPUT type=hidden id='qo_STAT' name='qo_STAT' value='20'>") && input.contains(" <OPTION value='20' SELECTED> Dictated")
				&& input.contains(" <OPTION value='100'> Approved\n</SELECT>") && !input.contains("'-5'"), input);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "*");
		// The proxy answers "*" to every call, and this value is turned into null.
		assertEquals(null, stat.convertNewValue(request, "STAT"));
		// Approved (100) also matches 101, which gives an OR of the two codes.
		assertEquals(" AND (MAINST='100' OR MAINST='101')", stat.filterSQLClauseAND("100", "MAINST"));
		// "100;80" matches studies 1 and 2.
		assertEquals("12", studiesMatching("100;80", "STAT"));
	}

	@Test
	void actionFlagOfAListLinksToItsSettings() {
		IMTypeac ac = new IMTypeac();
		IMSession session = new IMSession();
		session.regRights = "R";
		assertEquals("On", ac.displayText("on"));
		// The list name is URL-encoded inside the Oper_ call, so its space becomes %20.
		assertEquals("<CENTER><A href=\"Javascript:Oper_('user','Final%2018','Configure+Notify');\"><IMG SRC='/imadmin/art/check.gif' BORDER=none></A></CENTER>",
				ac.displayField("on", "NOTI", new TestRow("LOCAL", "LUSR", "user", "LLST", "Final 18"), null, session));
		TestRow group = new TestRow("LOCAL", "LUSR", "#radiology", "LLST", "Unread");
		// For the group #radiology, FORW shows n/a, and the value off shows the cross image.
		assertEquals("<CENTER>n/a</CENTER>", ac.displayField("on", "FORW", group, null, session));
		assertEquals("<CENTER><IMG SRC='/imadmin/art/cross.gif' BORDER=none></CENTER>", ac.displayField("off", "NOTI", group, null, session));
	}
}

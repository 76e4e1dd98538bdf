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
import mellevex.filters.IMFilter;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.date.IMTypeDA_TM;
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
				ids.append(rs.getString(1).substring(10));
			}
		}
		return ids.toString();
	}

	@Test
	void fieldTypesComeFromTheFieldDictionary() {
		assertTrue(IMType.getTypeForColid("SYDT") instanceof IMTypeDA_TM);
		assertTrue(IMType.getTypeFor("yn") instanceof IMTypeyn);
		assertEquals(IMType.class, IMType.getTypeForColid("PANM").getClass());
	}

	@Test
	void filterSelectsTheStudiesOfItsAlternatives() throws Exception {
		assertEquals(" AND ((MAINST='100'))", new IMTypest().filterSQLClauseAND("100", "MAINST"));
		assertEquals("123", studiesMatching("P1; P2", "PAID"));
		assertEquals("4", studiesMatching("!Doe*;\"Roe^Richard\"", "PANM"));
		assertEquals("4", studiesMatching("P3;", "PAID"));
		assertEquals("1234", studiesMatching("!", "PAID"));
		assertEquals("", studiesMatching("x' OR 'a'='a", "PAID"));
	}

	@Test
	void enumerationsShowAndEditTheirValues() throws Exception {
		IMTypest st = new IMTypest();
		assertEquals("Final", st.displayText("80"));
		assertEquals("7", st.displayText("7"));
		assertEquals("-80", st.enumValues()[0]);

		IMTypequ qu = new IMTypequ();
		assertEquals("Running", qu.displayText("*Running*"));
		assertEquals("Failed", qu.displayText("gone"));
		IMFilter quFilter = qu.getFilter(4);
		assertEquals("*Running*; *Retry*", quFilter.process("QUEU", Map.of("fQUEUsel", new String[] { "Running", "Retry" }), null));
		Properties fp = new Properties();
		fp.setProperty("UIName", "Queue state");
		String form = quFilter.input("QUEU", "qu", "*Running*", fp);
		assertTrue(form.contains("Queue&nbsp;state") && form.contains("<OPTION value=\"Running\" SELECTED>Running"), form);

		IMTypeyn yn = new IMTypeyn();
		assertEquals("Yes", yn.displayText("yes"));
		assertEquals("-", yn.displayText(""));
		String input = yn.inputField("VIP", "yes", new Properties(), null, false, null);
		assertTrue(input.contains("<INPUT type=hidden name='qo_VIP' value='yes'>") && input.contains("<OPTION value='yes' SELECTED> Yes"), input);
		assertTrue(yn.inputField("VIP", "no'", null, null, true, null).contains("f.qe_VIP.value='no\\'';"));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "qe_VIP".equals(a[0]) ? "no" : null);
		assertEquals("no", yn.convertNewValue(request, "VIP"));
	}
}

/*
 * Checks the date filter of the SYDT, SDAT and STIM field types end to end. input renders the HTML
 * form from a filter string, process turns submitted form fields back into such a string, and
 * studiesMatching runs the SQL clause the type builds. A full string has three bracketed groups,
 * for the date range, weekdays and time of day, and a leading ! negates a group. The SDAT form has
 * no time-of-day rows, and the STIM form has neither date nor weekday rows.
 */
package mellevex.filters;

import static mellevex.types.IMTypeTest.studiesMatching;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.types.IMType;

/**
 * The data set's studies 1 to 4: Friday 5 January 2024 08:30, Wednesday 12 June 2024 17:15,
 * Thursday 13 June 2024 22:10, and one without date and time.
 */
class IMFilterDateTest {

	/**
	 * These filter properties are shared by every call; only UIName is set, and the STIM form
	 * shows it as its row label.
	 */
	final Properties m_fp = new Properties();

	@BeforeAll
	static void loadData() throws Exception {
		TestDB.reset();
	}

	private IMFilter filterOf(String colid) {
		m_fp.setProperty("UIName", "Study time");
		// Filter 0 is the type's first filter. UIName is set again on each call, so every form
		// gets the same label.
		return IMType.getTypeForColid(colid).getFilter(0);
	}

	@Test
	void formShowsTheRowsOfTheFieldsTypeWithTheFilterSet() {
		// The range group fills the AFTER and BEFORE boxes, with day 31 shown. (!06) ticks the
		// negate box and weekday 6, and (!22:00-06:00) ticks negate and puts 22 in the start hour.
		String form = filterOf("SYDT").input("SYDT", null, "(20240101-20240131)(!06)(!22:00-06:00)", m_fp);
		assertTrue(form.contains("name=\"fSYDTdatAFTERcb\" CHECKED") && form.contains("name=\"fSYDTdatBEFORdd\" size=2 maxlength=2 value=31"), form);
		assertTrue(form.contains("name=\"fSYDTdowNcb\" CHECKED") && form.contains("name=\"fSYDTdow6cb\" CHECKED"), form);
		assertTrue(form.contains("name=\"fSYDTpodNcb\" CHECKED") && form.contains("name=\"fSYDTpodShh\" value=\"22\""), form);
		assertTrue(form.contains("Time of day") && !form.contains("Study&nbsp;time </td>"), form);
		String time = filterOf("STIM").input("STIM", "TM", "", m_fp);
		assertTrue(time.contains("Study&nbsp;time </td>") && !time.contains("datOLDER") && !time.contains("dowcb"), time);
		String date = filterOf("SDAT").input("SDAT", "DA", "1 weeks-", m_fp);
		assertTrue(date.contains("name=\"fSDATdatOLDERcb\" CHECKED") && date.contains("dowcb") && !date.contains("podcb"), date);
	}

	@Test
	void submittedFormGivesTheFilterString() {
		Map<String, String[]> form = new HashMap<String, String[]>();
		// BEFOR month 02, an empty day and year 24 come out as -20240231: a two-digit year gets 20
		// in front and an empty day becomes 31. Start hour 8 with empty minutes becomes 08:00, and
		// end hour 18 becomes 18:00.
		for (String[] p : new String[][] { { "datBEFORcb", "on" }, { "datBEFORmm", "02" }, { "datBEFORdd", "" }, { "datBEFORyyyy", "24" },
				{ "dowcb", "on" }, { "dow5cb", "on" }, { "podcb", "on" }, { "podShh", "8" }, { "podSmm", "" }, { "podEhh", "18" } }) {
			form.put("fSYDT" + p[0], new String[] { p[1] });
		}
		assertEquals("(-20240231)(5)(08:00-18:00)", filterOf("SYDT").process("SYDT", form, m_fp));
		form.clear();
		form.put("fSYDTdatOLDERcb", new String[] { "on" });
		form.put("fSYDTdatOLDER", new String[] { "3" });
		form.put("fSYDTdatOLDERunit", new String[] { "days" });
		// Only the date group is ticked here, so the weekday and time groups come out as empty
		// brackets.
		assertEquals("(3 days-)()()", filterOf("SYDT").process("SYDT", form, m_fp));
		// With nothing ticked the result is the empty string, not three empty groups.
		assertEquals("", filterOf("SYDT").process("SYDT", new HashMap<String, String[]>(), m_fp));
	}

	@Test
	void dateTypesTurnTheFilterIntoSql() throws Exception {
		// Each result joins the numbers of the matching studies. The dateless study 4 matches none
		// of these filters.
		assertEquals("1", studiesMatching("(-20240231)(5)(08:00-18:00)", "SYDT"));
		assertEquals("3", studiesMatching("(20240601-)(!5)(!08:00-18:00)", "SYDT"));
		// A bare range without brackets is read as a date range.
		assertEquals("23", studiesMatching("20240612-20240613", "SYDT"));
		// "Older than one day" matches the three dated studies, while "within one day" and "in one
		// hour or more" match none.
		assertEquals("123", studiesMatching("(1 days-)()()", "SYDT"));
		assertEquals("", studiesMatching("(-1 days)()()", "SYDT"));
		assertEquals("", studiesMatching("(1 hours+)()()", "SYDT"));
		assertEquals("2", studiesMatching("(20240612-)(3)()", "SDAT"));
		// A time range that runs past midnight matches only the study taken at 22:10.
		assertEquals("3", studiesMatching("()()(22:00-06:00)", "STIM"));
		// An unknown unit is not copied into the SQL clause.
		assertFalse(IMType.getTypeForColid("SYDT").filterSQLClauseAND("(1 fortnights-)()()", "STDATE,STTIME").contains("fortnights"));
	}
}

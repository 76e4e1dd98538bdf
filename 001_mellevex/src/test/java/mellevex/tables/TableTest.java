/*
 * Checks the worklist page, its filter popup and the lists page by fetching them as a logged-in
 * user and reading the returned HTML as text. The study rows of a page are taken from its "syui"
 * values, in page order, and compared with expected lists. assertHas checks that fixed pieces of
 * markup are present. The database is reset once before all tests and USERS_DATA is set for the
 * whole class, so every test reads the same data set. The tests compare a plain user, who sees
 * only their own lists, with an administrator, who also gets the lists page and the list types.
 */
package mellevex.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mellevex.TestDB;
import mellevex.TestWeb;
import mellevex.TestWeb.Browser;

class TableTest {

	@BeforeAll
	static void loadData() throws Exception {
		// Reset before any page is fetched, so the row lists asserted below are those of the fresh
		// test data.
		TestDB.reset();
		// Set for the whole class and never cleared here, so it stays set for later test classes
		// in the same run.
		System.setProperty("USERS_DATA", "src/test/resources/users");
	}

	/** @return the study UIDs of the page's rows, in their order */
	static List<String> rows(String page) {
		List<String> rows = new ArrayList<String>();
		Matcher m = Pattern.compile("\"syui\":\"([^\"]+)\"").matcher(page);
		while (m.find()) {
			rows.add(m.group(1));
		}
		return rows;
	}

	static void assertHas(String page, String... parts) {
		for (String part : parts) {
			// Each part is checked on its own, so the first missing part fails the test, and the
			// message carries the whole page to show what was rendered.
			assertTrue(page.contains(part), part + " in " + page);
		}
	}

	@Test
	void worklistShowsTheStudiesOfTheListSortedFilteredAndPaged() throws Exception {
		Browser user = new Browser("user");
		// user's default list: newest first, only the patients of user's global restriction
		String page = user.get("/cases/index.jsp").body();
		assertEquals(List.of("1.2.999.1", "1.2.840.1.3", "1.2.840.1.2", "1.2.840.1.1"), rows(page));
		assertHas(page, "&nbsp;Study date and time&nbsp;</A><A class=\"NonSel\" href=\"/cases/index.jsp?", "cSort=a_SYDT",
				"getImage(\"sortdown\", \"12\", \"12\"", "onClick=\"popUpFilterWin('cField=PANM&cIndexTab=studies');\"",
				"comboWriteBatch(\"R6\")", "<OPTION value=\"\" selected>Default", "<OPTION value=\"%23radiology%2FUnread\">Unread", "Page 1 of 1");
		// Only the user's page is checked for cListType; the admin page below does contain the
		// link /cases/lists.jsp?cListType=0.
		assertFalse(page.contains("cListType"), "the lists page needs the right I");

		// cList_0 is the URL-encoded list name "user/Final", and the option with that value must
		// come back selected.
		page = user.get("/cases/index.jsp?cList_0=user%2FFinal").body();
		assertHas(page, "<OPTION value=\"user%2FFinal\" selected>Final", "<div class=filtercell>", ">Final; Approved</A>");
		// cSort takes comma-separated keys, each with a d_ or a_ prefix, so this sorts by SYDT
		// with d_ and then by PANM with a_; the arrow image changes from sortdown on the default
		// list to sortup here.
		page = user.get("/cases/index.jsp?cList_0=user%2FFinal&cSort=d_SYDT,a_PANM").body();
		assertEquals(List.of("1.2.840.1.2", "1.2.840.1.1"), rows(page));
		assertHas(page, "--- Unnamed ---", "getImage(\"sortup\", \"12\", \"12\"");

		Browser admin = new Browser("admin");
		page = admin.get("/cases/index.jsp?cList_0=admin%2FAll").body();
		// The first page holds three rows and reports three pages; asking for cPage=3 gives the
		// single row of the last page.
		assertEquals(List.of("1.2.3.1", "1.2.3.2", "1.2.840.1.1"), rows(page));
		assertHas(page, "Page 1 of 3 <A href=\"/cases/index.jsp?", "cPage=2", "/cases/lists.jsp?cListType=0");
		page = admin.get("/cases/index.jsp?cList_0=admin%2FAll&cPage=3").body();
		assertEquals(List.of("1.2.999.1"), rows(page));
		// On the last page only a back link stands before "Page 3 of 3", with no link to a next
		// page.
		assertHas(page, "&lt;</A> Page 3 of 3</DIV>");
	}

	@Test
	void filterPageTurnsItsFormIntoTheFilterThatNarrowsTheWorklist() throws Exception {
		Browser admin = new Browser("admin");
		assertHas(admin.get("/cases/filter.jsp?cField=SYDT&cIndexTab=studies").body(), "<INPUT type=checkbox name=\"fSYDTdatOLDERcb\"");
		// Posting the form with cOp=Set turns the checkbox, the number and the unit into the
		// filter text "(7 days-)()()" for cFilter_SYDT.
		assertHas(admin.post("/cases/filter.jsp", "cField=SYDT&cOp=Set&fSYDTdatOLDERcb=on&fSYDTdatOLDER=7&fSYDTdatOLDERunit=days").body(),
				"name = \"cFilter_SYDT\", value = \"(7 days-)()()\"");
		// The same filter is passed to the worklist URL-encoded, with '+' for the space; the four
		// studies come back in the reverse of the user's default order.
		assertEquals(List.of("1.2.840.1.1", "1.2.840.1.2", "1.2.840.1.3", "1.2.999.1"), rows(admin.get("/cases/index.jsp?cFilter_SYDT=(7+days-)()()").body()));
		assertHas(admin.get("/cases/filter.jsp?cField=STAT").body(), "<SELECT name=\"fSTATsel\" MULTIPLE size=10>", "<OPTION value=\"80\">Final");
		// Two selected statuses are joined with "; " into a single filter value.
		assertHas(admin.post("/cases/filter.jsp", "cField=STAT&cOp=Set&fSTATsel=80&fSTATsel=100").body(), "value = \"80; 100\"");
	}

	@Test
	void seeTheListsButtonHasTheImagesOwnSize() throws Exception {
		// The expected tag has only src, border and alt, with no width or height attributes.
		assertHas(TestWeb.dom("admin", "/cases/index.jsp"), "<img src=\"/art/b/dotdotButton.svg\" border=\"0\" alt=\"See the lists\">");
	}

	@Test
	void listsPageShowsTheSavedListsAndTheListTypes() throws Exception {
		String page = new Browser("admin").get("/cases/lists.jsp?cListType=0").body();
		// "%2523radiology" is "#radiology" URL-encoded twice, while the table cell shows the
		// decoded name.
		assertHas(page, "<B>Other lists: </B>", "<OPTION value=\"1\">Jobs", "<OPTION value=\"0\" selected>Worklist",
				"comboWriteList(\"AEI\", \"admin\", \"All\", \"All\", true", "comboWriteList(\"w\", \"%2523radiology\", \"Unread\"",
				"comboWriteListBatch(\"AEI\")", "<TD>#radiology</TD><TD>Unread</TD>");
		page = new Browser("user").get("/cases/lists.jsp?cListType=0").body();
		// The plain user gets no list-type select, but still sees their own list with its
		// Configure Notify link.
		assertFalse(page.contains("listSelect"), "the list types are for administrators");
		assertHas(page, "<TD>user</TD><TD>Final</TD><TD><CENTER><A href=\"Javascript:Oper_('user','Final','Configure+Notify');\"><IMG SRC='/imadmin/art/check.gif'");
	}
}

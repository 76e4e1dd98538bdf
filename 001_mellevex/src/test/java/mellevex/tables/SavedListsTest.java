/*
 * Copies the test users' folder into a temporary one and points USERS_DATA at it, so saving,
 * renaming, deleting and overriding lists change only the copy. All tests share that copy, so a
 * list saved by one stays visible to the next. The property is set back to the resource folder
 * after all tests.
 */
package mellevex.tables;

import static mellevex.tables.TableTest.assertHas;
import static mellevex.tables.TableTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mellevex.TestDB;
import mellevex.TestWeb;
import mellevex.TestWeb.Browser;

/**
 * The worklist saved as a list and the saved lists' controls, over a copy of the test users' lists.
 */
class SavedListsTest {

	@TempDir
	static Path s_users;

	@BeforeAll
	static void copyUsers() throws Exception {
		TestDB.reset();
		try (var files = Files.walk(Path.of("src/test/resources/users"))) {
			// Files.walk yields each folder before its contents, so the folder exists before its
			// files are copied, and relativize keeps the same layout under the copy.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = s_users.resolve(Path.of("src/test/resources/users").relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(copy);
				else Files.copy(file, copy);
			}
		}
		System.setProperty("USERS_DATA", s_users.toString());
	}

	@AfterAll
	static void restore() {
		// Later test classes read users' data from the resource folder again.
		System.setProperty("USERS_DATA", "src/test/resources/users");
	}

	@Test
	void worklistIsSavedAsAListThatOpensWithItsFilter() throws Exception {
		Browser user = new Browser("user");
		// The hidden field carries the worklist's STAT filter into the save form, so the list
		// saved below opens with that filter and shows only the final study.
		assertHas(user.get("/cases/index.jsp?cFilter_STAT=80").body(), "<input type=\"hidden\" name=\"cFilter_STAT\" value=\"80\">Save the list as");
		user.get("/cases/index.jsp?cFilter_STAT=80&cListSaveName=Finals");
		assertHas(user.get("/cases/lists.jsp?cListType=0").body(), "<TD>user</TD><TD>Finals</TD>");
		assertEquals(List.of("1.2.840.1.1"), rows(user.get("/cases/index.jsp?cList_0=user%2FFinals").body()));
	}

	@Test
	void listsPageOffersAndCarriesOutDeleteRenameAndOverride() throws Exception {
		assertHas(TestWeb.dom("user", "/cases/lists.jsp?cListType=0"), ">Delete</option>", ">Rename</option>", ">Override</option>",
				"<option value=\"\">Unread</option><option value=\"/cases/index.jsp?cList_0=%23radiology%2FUnread\">Open</option></select>");
		Browser user = new Browser("user");
		// Override copies the group's Final.rec into the user's Final.lsn, which the byte-for-byte
		// comparison checks.
		user.get("/cases/lists.jsp?cListType=0&cListOwner=user&cListName=Final&cOp=Override");
		assertEquals(Files.readString(s_users.resolve("user/filters/Final.lsn")), Files.readString(s_users.resolve("#radiology/filters/Final.rec")));
		user.get("/cases/lists.jsp?cListType=0&cListOwner=user&cListName=Final&cOp=Rename&cNewName=Done");
		user.get("/cases/lists.jsp?cListType=0&cListOwner=%23radiology&cListName=Unread&cOp=Delete");
		String page = user.get("/cases/lists.jsp?cListType=0").body();
		// The group's Unread list is still listed after its delete request, while the user's own
		// Done list, deleted next, disappears.
		assertHas(page, "<TD>user</TD><TD>Done</TD>", "<TD>#radiology</TD><TD>Unread</TD>");
		page = user.get("/cases/lists.jsp?cListType=0&cListOwner=user&cListName=Done&cOp=Delete").body();
		assertFalse(page.contains("<TD>Done</TD>"), page);
	}

	@Test
	void listSelectorOfAnotherGroupOpensThatGroupsLists() throws Exception {
		// A list of a group other than the admin's appears selected in the selector when opened
		// through cList_0.
		Files.createDirectories(s_users.resolve("#other/filters"));
		Files.writeString(s_users.resolve("#other/filters/Misc.lsn"), "Fields: PANM\n");
		assertHas(new Browser("admin").get("/cases/index.jsp?cList_0=%23other%2FMisc").body(), "<OPTION value=\"%23other%2FMisc\" selected>Misc");
	}
}

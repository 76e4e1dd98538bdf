/*
 * Checks the HTML error page an IMException builds, the localized and compound flags its
 * constructors set, and how IMContextException replaces the title, adds the page-expired text and
 * points Back at the page it was given.
 */
package mellevex.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.Format;

import org.junit.jupiter.api.Test;

import mellevex.util.LocalizedMessage;

class IMExceptionTest {

	@Test
	void errorPageShowsMessageSupportLinkAndBackButton() {
		String page = new IMException("Study not found").getHtmlMessage();
		assertTrue(page.contains("<H2>PACS Server Error</H2><H3>Study not found</H3>"), page);
		assertTrue(page.contains("href=\"mailto:support@localhost\"><B>Mail support</b></a>"), page);
		assertTrue(page.endsWith("<A href=\"/index.jsp\"><span class=\"button\">Back</span></a></CENTER>"), page);
		// The no-argument exception's page has no H3 heading, so the message heading depends on a
		// message being set.
		assertFalse(new IMException().getHtmlMessage().contains("<H3>"));
	}

	@Test
	void localizedKeyWithParametersIsTextedByItsReader() {
		// A key with a parameter array counts as both localized and compound. LocalizedMessage,
		// not the exception, turns it into text, here with one null Format per parameter.
		IMException e = new IMException("EXCEPTION_CONTEXT_MISSING_TIP", new String[] { "Reload" });
		assertTrue(e.isLocalized() && e.isCompound());
		assertEquals("The page you came from has expired. Please use the Reload button and load the page again.",
				LocalizedMessage.getCompoundMessage(e.getMessage(), new Format[e.getMessageParams().length],
						e.getMessageParams(), false));
		assertTrue(new IMException("KEY", true).isLocalized());
		// Without a parameter array the key is localized but not compound.
		assertFalse(new IMException("KEY", true).isCompound());
	}

	@Test
	void contextExceptionShowsThePageExpiredPage() {
		IMContextException e = new IMContextException("No study in the session");
		assertEquals("Page Expired", e.getHtmlTitle());
		assertEquals("cases/index.jsp", e.getCurrentTab());
		assertTrue(e.printHeader());
		String page = e.getHtmlMessage();
		assertTrue(page.contains("<H3>No study in the session</H3><BR>The page you came from has expired. "
				+ "Please use the Back button"), page);
		assertTrue(page.contains("<A href=\"/cases/index.jsp\"><span class=\"button\">Back</span></a>"), page);
		// Naming the return page in the constructor turns the header off, unlike the one-argument
		// form.
		assertFalse(new IMContextException("x", "/cases/edit.jsp").printHeader());
	}
}

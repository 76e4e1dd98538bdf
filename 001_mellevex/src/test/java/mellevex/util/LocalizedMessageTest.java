/*
 * Checks how LocalizedMessage loads the languages listed in languages.conf under CONF, picks texts
 * by the current locale, builds plural words and joined lists, offers the languages for the
 * preferences page and takes the default locale from langsettings.conf. LocalizedMessage keeps its
 * state in statics, so useConf writes the file, sets CONF and reloads the messages. restore runs
 * after each test, clearing CONF, reloading and setting the locale back to English, so no test
 * sees another test's setup.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Format;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalizedMessageTest {

	@TempDir
	Path conf;

	@AfterEach
	void restore() {
		System.clearProperty("CONF");
		// Reloads after CONF is cleared, so the next test does not keep the languages of this one.
		LocalizedMessage.readResourceMessages();
		LocalizedMessage.setLocale(LocalizedMessage.ENGLISH_LOCALE);
	}

	private void useConf(String languages) throws Exception {
		Files.writeString(conf.resolve("languages.conf"), languages);
		System.setProperty("CONF", conf.toString());
		// The reload is what reads languages.conf, so it must come after CONF is set.
		LocalizedMessage.readResourceMessages();
	}

	@Test
	void listedLanguagesLoadAndTheThreadLocaleChoosesTheText() throws Exception {
		// Lines starting with # are skipped, and each other line gives a code and then a name.
		useConf("# code,name\nenUS,English\ndeDE,Deutsch\n");
		LocalizedMessage.setLocale("deDE");
		assertEquals("Zurück", LocalizedMessage.getSimpleMessage("BUTTON_BACK"));
		assertEquals("Studien", LocalizedMessage.getStudyPluralChoice().format(3));
		assertEquals("a, b und c", LocalizedMessage.getListAsLocalizedString(List.of("a", "b", "c")));
		// getEnglishMessage ignores the German locale set above.
		assertEquals("Back", LocalizedMessage.getEnglishMessage("BUTTON_BACK"));

		LocalizedMessage.setLocale("enUS");
		assertEquals("Study", LocalizedMessage.getSimpleMessage("termSTUDY", true));
		assertEquals("study", LocalizedMessage.getStudyPluralChoice().format(1));
		assertEquals("users", LocalizedMessage.getUserPluralChoice().format(2));
		assertEquals("x and y", LocalizedMessage.getListAsLocalizedString(List.of("x", "y")));
		// An empty list gives an empty string.
		assertEquals("", LocalizedMessage.getListAsLocalizedString(List.of()));
		assertEquals("The page you came from has expired. Please use the Back button and load the page again.",
				LocalizedMessage.getCompoundMessage("EXCEPTION_CONTEXT_MISSING_TIP", new Format[] { null },
						new Object[] { "Back" }, false));
	}

	@Test
	void englishIsLoadedEvenWhenUnlisted() throws Exception {
		// enUS is not listed, yet its texts are available.
		useConf("deDE,Deutsch\n");
		LocalizedMessage.setLocale("enUS");
		assertEquals("Back", LocalizedMessage.getSimpleMessage("BUTTON_BACK"));
	}

	@Test
	void availableLanguagesForThePreferencesPage() throws Exception {
		// The blank line and the comment are skipped, "deDE,,Deutsch" still yields the label
		// Deutsch, and "frFR", which has no name, is left out: with "system" that makes 3 options.
		useConf("enUS,English\n\n# comment\ndeDE,,Deutsch\nfrFR\n");
		List<UserPreferences.Option> options = LocalizedMessage.parseAvailableLanguages(true);
		assertEquals(3, options.size());
		assertEquals("system", options.get(0).getKey());
		assertEquals("System default", options.get(0).getLabel());
		assertEquals("enUS", options.get(1).getKey());
		assertEquals("Deutsch", options.get(2).getLabel());
	}

	@Test
	void defaultLocaleFollowsLangsettings() throws Exception {
		System.setProperty("CONF", conf.toString());
		File settings = conf.resolve("langsettings.conf").toFile();
		Files.writeString(settings.toPath(), "default=deDE\n");
		assertEquals(Locale.GERMANY, LocalizedMessage.getDefaultLocale());
		Files.writeString(settings.toPath(), "default=enUS\n");
		// The file's modification time is moved 2 seconds ahead, so the rewritten default is seen
		// as a change.
		settings.setLastModified(settings.lastModified() + 2000);
		assertEquals(Locale.US, LocalizedMessage.getDefaultLocale());
	}

	@Test
	void localeNames() {
		assertEquals(Locale.US, LocalizedMessage.getLocale("enUS"));
		// Only the form without an underscore, such as "enUS", is accepted, and "en_US" gives
		// null.
		assertEquals(null, LocalizedMessage.getLocale("en_US"));
		// The postfix is taken from the first underscore of the name, and a name without one gives
		// null.
		assertEquals("_en_US", LocalizedMessage.getLocalePostfix("Messages_en_US"));
		assertEquals(null, LocalizedMessage.getLocalePostfix("Messages"));
		assertEquals("_en_US", LocalizedMessage.getActualLocaleAsNamePostfix());
	}
}

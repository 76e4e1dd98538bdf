/*
 * Makes ResourceBundle read each locale's .properties bundle through a UTF-8 reader, so messages
 * need no escapes. A candidate without such a resource gives null, and the lookup goes on to the
 * next locale.
 */
package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads a ".properties" resource bundle as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IOException {
		// toBundleName adds the locale suffix, e.g. base messages and Locale.GERMAN give
		// messages_de.properties.
		String resource = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null) {
			return null;
		}
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}

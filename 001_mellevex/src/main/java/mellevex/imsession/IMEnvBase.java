package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings the code reads by key: the process environment first, then Java system
 * properties, then the shipped settings file mellevex/env.properties. A "${KEY}" in a value
 * stands for another setting; MELLEVEX_HOME, the root of the folders the settings name,
 * defaults to the working directory.
 */
public class IMEnvBase {

	private static final Properties SETTINGS = new Properties();

	private static final Pattern REFERENCE = Pattern.compile("\\$\\{(\\w+)\\}");

	static {
		try (InputStream in = IMEnvBase.class.getResourceAsStream("/mellevex/env.properties")) {
			if (in != null) {
				SETTINGS.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @return the setting, or null when it is set nowhere
	 */
	public static String getEnv(String key) {
		String value = System.getenv(key);
		if (value == null) {
			value = System.getProperty(key, SETTINGS.getProperty(key));
		}
		if (value == null && "MELLEVEX_HOME".equals(key)) {
			value = System.getProperty("user.dir");
		}
		if (value == null) {
			return null;
		}
		Matcher m = REFERENCE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(getEnv(m.group(1)))));
		}
		return m.appendTail(sb).toString();
	}
}

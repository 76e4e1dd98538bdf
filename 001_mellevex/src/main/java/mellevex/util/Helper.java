package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Small static helpers shared by the pages, toolboxes and tasks.
 */
public class Helper {

	/**
	 * Writes the message to the error stream when the DEBUG setting is "1".
	 */
	public static void DEBUG(String message) {
		if ("1".equals(IMEnvBase.getEnv("DEBUG"))) {
			System.err.println("DEBUG: " + message);
		}
	}

	public static void DEBUG(String where, String message) {
		DEBUG(where + ": " + message);
	}

	public static void ERRORLOG(String message) {
		System.err.println("ERROR: " + message);
	}

	/**
	 * @return the whole file as text, or null when it cannot be read
	 */
	public static String readTextFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the throwable with its stack trace, as printStackTrace writes it
	 */
	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return "key=value" lines
	 */
	public static String props2String(Properties props) {
		StringBuilder sb = new StringBuilder();
		for (String key : props.stringPropertyNames()) {
			sb.append(key).append('=').append(props.getProperty(key)).append('\n');
		}
		return sb.toString();
	}
}

package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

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

	public static void DEBUG(String tag, String message) {
		DEBUG(tag + ": " + message);
	}

	public static void ERRORLOG(String message) {
		System.err.println("ERROR: " + message);
	}

	public static void ERRORLOG(String tag, String message) {
		ERRORLOG(tag + ": " + message);
	}

	/**
	 * @return an array's elements, a throwable's stack trace, else String.valueOf
	 */
	public static String toString(Object o) {
		if (o instanceof Object[]) {
			return Arrays.toString((Object[]) o);
		}
		if (o instanceof Throwable) {
			StringWriter trace = new StringWriter();
			((Throwable) o).printStackTrace(new PrintWriter(trace));
			return trace.toString();
		}
		return String.valueOf(o);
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
}

package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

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
	 * @return the text with the HTML special characters as entities, "" for null
	 */
	public static String htmlEncode(String s) {
		return htmlEncode(s, false);
	}

	/**
	 * @param nbsp true to turn spaces into non-breaking ones as well, for a label kept on one line
	 */
	public static String htmlEncode(String s, boolean nbsp) {
		if (s == null) {
			return "";
		}
		s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
		return nbsp ? s.replace(" ", "&nbsp;") : s;
	}

	/**
	 * @param charset the allowed characters, where "a..b" stands for the range from a to b, e.g.
	 *        "0..9-" for digits and '-'
	 * @return whether s holds no other characters (true for "")
	 */
	public static boolean containsOnly(String s, String charset) {
		for (char c : s.toCharArray()) {
			boolean allowed = false;
			for (int i = 0; i < charset.length() && !allowed; i++) {
				if (charset.startsWith("..", i + 1) && i + 3 < charset.length()) {
					allowed = c >= charset.charAt(i) && c <= charset.charAt(i + 3);
					i += 3;
				} else {
					allowed = c == charset.charAt(i);
				}
			}
			if (!allowed) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the current local time as YYYYMMDD_HHMMSS
	 */
	public static String getTimeDate() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}
}

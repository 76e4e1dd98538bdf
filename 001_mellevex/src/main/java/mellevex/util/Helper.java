package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import mellevex.dicom.DicomParser;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;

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

	/**
	 * Writes the caller's stack trace when debugging (see DEBUG).
	 */
	public static void debugTrace() {
		DEBUG(throwable2String(new Throwable("trace")));
	}

	public static void ERRORLOG(String message) {
		System.err.println("ERROR: " + message);
	}

	public static void ERRORLOG(String where, String message) {
		ERRORLOG(where + ": " + message);
	}

	/**
	 * @return the throwable with its stack trace
	 */
	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return an array's elements, a throwable's stack trace, else String.valueOf
	 */
	public static String toString(Object o) {
		if (o instanceof Object[]) {
			return Arrays.toString((Object[]) o);
		}
		if (o instanceof Throwable) {
			return throwable2String((Throwable) o);
		}
		return String.valueOf(o);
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

	/**
	 * @return the session's user, client address and request parameters, for a message
	 */
	public static String session2String(IMSession session) {
		return "user=" + session.regID + ", ip=" + session.regIP + ", parameters:\n" + props2String(session.imRequest);
	}

	private static final AtomicLong m_counter = new AtomicLong();

	/**
	 * @return a number that differs on each call in this process
	 */
	public static long getCounter() {
		return m_counter.incrementAndGet();
	}

	public static String URLEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String URLDecode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * @return the text URL-encoded for a page's script, which decodes it with decodeURIComponent
	 *         (spaces as %20)
	 */
	public static String encodeByRty(String s) {
		return URLEncode(s).replace("+", "%20");
	}

	/**
	 * @return s with every from replaced by to, null for null
	 */
	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	/**
	 * Sorts the texts ignoring case.
	 *
	 * @return the array, sorted in place
	 */
	public static String[] sortCaseInSensitive(String[] texts) {
		Arrays.sort(texts, String.CASE_INSENSITIVE_ORDER);
		return texts;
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

	/**
	 * @return the request's parameters but those named in except, as "name=value&amp;…" with the
	 *         values URL-encoded ("" when none is left)
	 */
	public static String passParamsExcept(HttpServletRequest request, Set<String> except) {
		StringBuilder sb = new StringBuilder();
		for (String name : Collections.list(request.getParameterNames())) {
			if (!except.contains(name)) {
				for (String value : request.getParameterValues(name)) {
					sb.append(sb.length() > 0 ? "&" : "").append(URLEncode(name)).append('=').append(URLEncode(value));
				}
			}
		}
		return sb.toString();
	}

	public static String passParamsExcept(IMRequest request, Set<String> except) {
		StringBuilder sb = new StringBuilder();
		for (String name : request.stringPropertyNames()) {
			if (!except.contains(name)) {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncode(name)).append('=').append(URLEncode(request.getVal(name)));
			}
		}
		return sb.toString();
	}

	/**
	 * Runs the command (no shell) and waits for it.
	 *
	 * @param env "NAME=value" entries for the command's environment, or null for this process's
	 * @return its exit code and output; exit code 127 when it could not be started
	 */
	public static RunCommandResult runCommandEx(String[] cmd, String[] env) {
		try {
			Process p = Runtime.getRuntime().exec(cmd, env);
			p.getOutputStream().close();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
			errReader.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(p.getInputStream(), out);
			errReader.join();
			return new RunCommandResult(p.waitFor(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
		} catch (IOException | InterruptedException e) {
			return new RunCommandResult(127, "", e.getMessage());
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try (in) {
			in.transferTo(out);
		} catch (IOException e) {
			ERRORLOG("Helper.runCommandEx", e.getMessage());
		}
	}

	/**
	 * Runs the command (no shell) and waits for it; a failure is logged.
	 *
	 * @param env "NAME=value" entries for the command's environment, or null for this process's
	 */
	public static void runCommand(String[] cmd, String[] env) {
		RunCommandResult r = runCommandEx(cmd, env);
		if (r.getExitCode() != 0) {
			ERRORLOG("Helper.runCommand", String.join(" ", cmd) + " exited with " + r.getExitCode() + ": " + r.getError());
		}
	}

	/**
	 * Writes the text to the file, creating its folder; a failure is logged.
	 */
	public static void writeTextFile(String path, String content) {
		try {
			Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
			Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			ERRORLOG("Helper.writeTextFile", "Cannot write " + path + ": " + e.getMessage());
		}
	}

	/**
	 * @return the local time as "yyyyMMddHHmmss", the form of a date column joined to its time column
	 */
	public static String longToDateTime(long ms) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(ms));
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
	 * Runs the command line in the shell and waits for it.
	 *
	 * @return its output, null when it failed (logged)
	 */
	public static String runCommand(String cmdline) {
		RunCommandResult r = runCommandEx(new String[] { "sh", "-c", cmdline }, null);
		if (r.getExitCode() != 0) {
			ERRORLOG("Helper.runCommand", cmdline + " exited with " + r.getExitCode() + ": " + r.getError());
			return null;
		}
		return r.getOutput();
	}

	/**
	 * Runs the command (no shell) and waits for it; a failure is logged.
	 */
	public static void runCommand(String[] cmd) {
		runCommand(cmd, null);
	}

	/**
	 * @return the Java package of the task classes in the folder: its last path element, e.g.
	 *         "cases" for /home/im/cases
	 */
	public static String convertPathForJavaTask(String dir) {
		return dir.substring(dir.lastIndexOf('/') + 1);
	}

	/**
	 * Moves the file, also to another file system.
	 *
	 * @return false when it could not be moved
	 */
	public static boolean renameTo(File from, File to) throws IOException {
		if (from.renameTo(to)) {
			return true;
		}
		if (!from.isFile()) {
			return false;
		}
		copy(from, to);
		return from.delete();
	}

	/**
	 * Copies the file, replacing the target.
	 */
	public static void copy(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @return true when both files exist and have the same bytes
	 */
	public static boolean filesAreIdentical(File a, File b) throws IOException {
		return a.isFile() && b.isFile() && Files.mismatch(a.toPath(), b.toPath()) == -1;
	}

	/**
	 * @param tag the tag as "gggg,eeee" in hex, e.g. "0020,000d"
	 * @return the value of the element in the DICOM file, or null when it has none or cannot be read
	 */
	public static String readTagValueFromFile(String path, String tag) {
		try {
			DicomParser dp = new DicomParser(path);
			return dp.parse() ? dp.getDataset().getElementValue(Integer.parseInt(tag.substring(0, 4), 16), Integer.parseInt(tag.substring(5), 16)) : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static String array2String(Object[] a) {
		return Arrays.toString(a);
	}
}

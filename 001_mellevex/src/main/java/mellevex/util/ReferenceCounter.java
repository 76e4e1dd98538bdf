package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnvBase;

/**
 * The references that keep a study folder or an object file in the repository. The references of
 * one item are the REFERRER="&lt;referrer&gt;" lines of its file $REFCOUNT_VAR/&lt;type&gt;/&lt;hashed
 * study&gt;[/&lt;rest of the key&gt;], where the key is "&lt;study&gt;[/&lt;rest&gt;]".
 */
public class ReferenceCounter {

	private final File m_file;
	private List<String> m_lines = new ArrayList<>();

	/**
	 * The references of one item, read by load().
	 */
	public ReferenceCounter(String type, String key) {
		m_file = getFile(type, key);
	}

	public void load() {
		m_lines = read(m_file);
	}

	public boolean containsReferrer(String referrer) {
		return m_lines.contains("REFERRER=\"" + referrer + "\"");
	}

	/**
	 * @return true when the reference was added, false when it was there already or could not be
	 *         written
	 */
	public static synchronized boolean createReference(String type, String key, String referrer) {
		File file = getFile(type, key);
		List<String> lines = read(file);
		String line = "REFERRER=\"" + referrer + "\"";
		if (lines.contains(line)) {
			return false;
		}
		lines.add(line);
		return write(file, lines);
	}

	/**
	 * Adds a reference, also when the referrer holds one already: each is removed on its own.
	 */
	public static synchronized void addReference(String type, String key, String referrer) {
		File file = getFile(type, key);
		List<String> lines = read(file);
		lines.add("REFERRER=\"" + referrer + "\"");
		write(file, lines);
	}

	/**
	 * Removes the reference (one of them, when it was added more than once); the file goes when it
	 * holds no reference any more, and so does the received object that a STORESCPREG file keeps.
	 *
	 * @return true when the reference was removed
	 */
	public static synchronized boolean removeReference(String type, String key, String referrer) {
		File file = getFile(type, key);
		List<String> lines = read(file);
		if (!lines.remove("REFERRER=\"" + referrer + "\"")) {
			return false;
		}
		if (lines.isEmpty() && "STORESCPREG".equals(type)) {
			// a received object's copy in $IMAGE_TMP, named by the key, goes with its last reference
			new File(IMEnvBase.getEnv("IMAGE_TMP"), key).delete();
		}
		return lines.isEmpty() ? file.delete() : write(file, lines);
	}

	private static File getFile(String type, String key) {
		int slash = key.indexOf('/');
		String path = slash < 0 ? DirHash.getHashed(key) : DirHash.getHashed(key.substring(0, slash)) + key.substring(slash);
		return new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/" + type + "/" + path);
	}

	private static List<String> read(File file) {
		try {
			return file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
		} catch (IOException e) {
			Helper.ERRORLOG("ReferenceCounter", "Cannot read " + file + ": " + e.getMessage());
			return new ArrayList<>();
		}
	}

	private static boolean write(File file, List<String> lines) {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			Helper.ERRORLOG("ReferenceCounter", "Cannot write " + file + ": " + e.getMessage());
			return false;
		}
	}
}

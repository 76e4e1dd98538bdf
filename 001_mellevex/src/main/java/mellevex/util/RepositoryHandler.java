package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import mellevex.imsession.IMEnvBase;

/**
 * Where the repositories keep a study's files.
 */
public class RepositoryHandler {

	/**
	 * The repository of the studies' DICOM data (the setting REPOSITORY_DATA_DICOM).
	 */
	public static final String DATA = IMEnvBase.getEnv("REPOSITORY_DATA_DICOM");

	/**
	 * The repository of the data processed from the studies (the setting REPOSITORY_PROCESSED).
	 */
	public static final String PROCESSED = IMEnvBase.getEnv("REPOSITORY_PROCESSED");

	/**
	 * @return the study's folder in the repository (which may not exist yet), or null when the
	 *         repository is not set
	 */
	public static String getLocation(String repository, String uid) {
		return repository == null ? null : repository + "/" + DirHash.getHashed(uid);
	}

	/**
	 * Creates the study's folder in the repository, unless it exists.
	 *
	 * @param mustBeNew true to fail when the folder exists already
	 * @return the folder, or null when it could not be created (or existed, with mustBeNew)
	 */
	public static String createDirectory(String repository, String uid, boolean mustBeNew) {
		String dir = getLocation(repository, uid);
		if (dir == null || mustBeNew && new File(dir).exists()) {
			return null;
		}
		return new File(dir).mkdirs() || new File(dir).isDirectory() ? dir : null;
	}

	/**
	 * @return the times of the study's folder in the repository, seconds since 1970: last access,
	 *         last change; null when it has none
	 */
	public static int[] getTimeProperties(String repository, String uid) {
		try {
			BasicFileAttributes a = Files.readAttributes(Path.of(getLocation(repository, uid)), BasicFileAttributes.class);
			return new int[] { (int) (a.lastAccessTime().toMillis() / 1000), (int) (a.lastModifiedTime().toMillis() / 1000) };
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Gives the study's folder the times getTimeProperties returned (nothing for null).
	 */
	public static void setTimeProperties(String repository, String uid, int[] times) {
		try {
			if (times != null) {
				Files.getFileAttributeView(Path.of(getLocation(repository, uid)), BasicFileAttributeView.class)
						.setTimes(FileTime.fromMillis(times[1] * 1000L), FileTime.fromMillis(times[0] * 1000L), null);
			}
		} catch (IOException | RuntimeException e) {
			Helper.DEBUG("RepositoryHandler", "Cannot set the times of " + uid + ": " + e.getMessage());
		}
	}
}

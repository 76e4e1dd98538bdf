package mellevex.util;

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
	 * @return the study's folder in the repository (which may not exist yet), or null when the
	 *         repository is not set
	 */
	public static String getLocation(String repository, String uid) {
		return repository == null ? null : repository + "/" + DirHash.getHashed(uid);
	}
}

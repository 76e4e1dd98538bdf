package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.File;

/**
 * The lock of a study that a user edits, on this server: the file .info/lock in the study's folder
 * of the repository, whose first line is the login of the lock's owner.
 */
public class IMLock {

	private final File m_file;

	private IMLock(File file) {
		m_file = file;
	}

	/**
	 * @return the study's lock on this server (held or not)
	 */
	public static IMLock createLocalStudyLock(String syui, IMSession session) {
		return new IMLock(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, syui) + "/.info/lock"));
	}

	/**
	 * @return the ID of the lock that the session's page works under: the one the request passes
	 *         on (cIMLockID), else the session's
	 */
	public static String getLockIDFromIS(IMSession session) {
		return session.imRequest.getVal("cIMLockID", session._sid);
	}

	/**
	 * @return the login of the lock's owner, null when the lock is not held
	 */
	public String getLockOwner() {
		String text = Helper.readTextFile(m_file.getPath());
		return text == null || text.isBlank() ? null : text.trim().split("\\s+")[0];
	}

	public boolean isLocked() {
		return getLockOwner() != null;
	}
}

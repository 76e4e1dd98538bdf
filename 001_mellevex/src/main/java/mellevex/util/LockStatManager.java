package mellevex.util;

import java.util.Properties;

/**
 * The owners of the locks of a table's studies, gathered once for the table (study UID to login)
 * instead of one lock at a time.
 */
public class LockStatManager {

	private final Properties m_owners;

	public LockStatManager(Properties owners) {
		m_owners = owners;
	}

	/**
	 * @return the login of the owner of the study's lock, null when it is not locked
	 */
	public String getLockOwner(String syui) {
		return m_owners.getProperty(syui);
	}
}

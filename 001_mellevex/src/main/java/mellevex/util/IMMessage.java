package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * An admin message: named lines of HTML that the users of its groups are shown until they
 * acknowledge it, for its lifetime in minutes after it was last saved (0 hides it but keeps it).
 * It stands in the table $MESSAGETBL, and when it was shown to each user, and acknowledged, in
 * $MESSAGEUSERTBL. A database error is logged.
 */
public class IMMessage {

	/**
	 * The minutes of a minute, an hour and a day.
	 */
	public static final long[] TIMEUNITMULTIPLIERS = { 1L, 60L, 1440L };

	private static final String MESSAGETBL = IMEnvBase.getEnv("MESSAGETBL");
	private static final String MESSAGEUSERTBL = IMEnvBase.getEnv("MESSAGEUSERTBL");

	private String m_name;
	private String m_creator;
	private String m_content;
	private String m_groups;
	private long m_lifetime;
	/** when the message was shown to each user (null: not known) */
	private final Map<String, Long> m_notified = new LinkedHashMap<String, Long>();
	private final Set<String> m_cleared = new HashSet<String>();

	public IMMessage() {
	}

	/**
	 * Loads the message with that name.
	 */
	public IMMessage(String name) {
		m_name = name;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + MESSAGETBL + " where NAME=?");
				PreparedStatement users = IMEnv.getDB().prepareStatement("select USERID, NOTIFIED from " + MESSAGEUSERTBL + " where NAME=?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				m_creator = rs.getString("CREATOR");
				m_content = rs.getString("CONTENT");
				m_groups = rs.getString("USERGROUPS");
				m_lifetime = rs.getLong("LIFETIME");
			}
			users.setString(1, name);
			rs = users.executeQuery();
			while (rs.next()) {
				long notified = rs.getLong(2);
				m_notified.put(rs.getString(1), rs.wasNull() ? null : notified);
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("IMMessage " + name + ": " + e);
		}
	}

	public void setCreator(String creator) {
		m_creator = creator;
	}

	public void setContent(String[] lines) {
		m_content = String.join("\n", lines);
	}

	public void setGroups(String[] groups) {
		m_groups = String.join(",", groups);
	}

	/**
	 * @param minutes how long after its save the message is shown; 0 hides it
	 */
	public void setLifetime(long minutes) {
		m_lifetime = minutes;
	}

	/**
	 * @return the users the message was shown to
	 */
	public Iterable<String> getNotifiedUsers() {
		return new ArrayList<String>(m_notified.keySet());
	}

	/**
	 * @return when the message was shown to the user (ms since 1970), or null
	 */
	public Long whenNotified(String user) {
		return m_notified.get(user);
	}

	/**
	 * Has the message shown to the user again, from the next save on.
	 */
	public void clearAcknowledge(String user) {
		m_cleared.add(user);
	}

	public void save(String name) {
		m_name = name;
		save();
	}

	public void save() {
		try (PreparedStatement clear = IMEnv.getDB().prepareStatement("update " + MESSAGEUSERTBL
				+ " set ACKNOWLEDGED=null where NAME=? and USERID=?")) {
			IMEnv.executeUpdate("replace into " + MESSAGETBL + " (NAME, CREATOR, CONTENT, USERGROUPS, LIFETIME, SAVED) values (?,?,?,?,?,?)", m_name,
					m_creator, m_content, m_groups, m_lifetime, System.currentTimeMillis());
			for (String user : m_cleared) {
				clear.setString(1, m_name);
				clear.setString(2, user);
				clear.executeUpdate();
			}
			m_cleared.clear();
		} catch (SQLException e) {
			Helper.ERRORLOG("IMMessage " + m_name + ": " + e);
		}
	}

	public static boolean exists(String name) {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select 1 from " + MESSAGETBL + " where NAME=?")) {
			ps.setString(1, name);
			return ps.executeQuery().next();
		} catch (SQLException e) {
			Helper.ERRORLOG("IMMessage " + name + ": " + e);
			return false;
		}
	}

	public static void delete(String name) {
		for (String table : new String[] { MESSAGETBL, MESSAGEUSERTBL }) {
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + table + " where NAME=?")) {
				ps.setString(1, name);
				ps.executeUpdate();
			} catch (SQLException e) {
				Helper.ERRORLOG("IMMessage " + name + ": " + e);
			}
		}
	}
}

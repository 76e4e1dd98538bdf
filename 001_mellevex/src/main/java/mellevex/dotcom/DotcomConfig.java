package mellevex.dotcom;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * This server's place in the hierarchy of servers, read afresh from the devices table
 * ($TARGETTBL) on each getConfig(): the row of TYPE 'S' is this server, and each server's row
 * names its parent server (PARENT); DBONLY, MULTICLUSTER and SCHEDULER are 'Y' or 'N'.
 */
public class DotcomConfig {

	final Map<String, DotcomDevice> m_devices = new HashMap<String, DotcomDevice>();
	private String m_selfId;

	private DotcomConfig() {
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
				"select ID, TYPE, PARENT, DBONLY, MULTICLUSTER, SCHEDULER from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE<>'D'")) {
			while (rs.next()) {
				String id = rs.getString("ID");
				m_devices.put(id, new DotcomDevice(this, id, rs.getString("PARENT"), "Y".equals(rs.getString("DBONLY")),
						"Y".equals(rs.getString("MULTICLUSTER")), "Y".equals(rs.getString("SCHEDULER"))));
				if ("S".equals(rs.getString("TYPE"))) {
					m_selfId = id;
				}
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("DotcomConfig", Helper.throwable2String(e));
		}
	}

	public static DotcomConfig getConfig() {
		return new DotcomConfig();
	}

	public static DotcomDevice selfDevice() throws IMException {
		DotcomConfig config = getConfig();
		if (config.m_selfId == null) {
			throw new IMException("The devices table has no row for this server (TYPE 'S')");
		}
		return config.getDevice(config.m_selfId);
	}

	public static String selfId() throws IMException {
		return selfDevice().getId();
	}

	public static String selfParent() throws IMException {
		return selfDevice().getParent();
	}

	/**
	 * @return true when the server above this one holds the database only
	 */
	public static boolean isParentDbOnly() throws IMException {
		DotcomDevice parent = getConfig().getDevice(selfParent());
		return parent != null && parent.isDbOnly();
	}

	public static boolean hasParentMultipleClusters() throws IMException {
		DotcomDevice parent = getConfig().getDevice(selfParent());
		return parent != null && parent.hasMultipleClusters();
	}

	/**
	 * @return the server, or null when the hierarchy has none of that ID
	 */
	public DotcomDevice getDevice(String id) {
		return id == null ? null : m_devices.get(id);
	}

	/**
	 * @return the neighbour of this server that the way to the server id goes through: the child
	 *         above it, else the parent; id itself when it is this server; null when id is unknown
	 *         or the way goes up from the top
	 */
	public String getServerNameTowards(String id) {
		for (DotcomDevice d = getDevice(id); d != null; d = getDevice(d.getParent())) {
			if (d.getId().equals(m_selfId) || m_selfId.equals(d.getParent())) {
				return d.getId();
			}
		}
		return getDevice(id) == null ? null : getDevice(m_selfId).getParent();
	}

	/**
	 * @return true when a server above this one runs the scheduler
	 */
	public boolean hasSchedulerAbove() {
		for (DotcomDevice d = getDevice(getDevice(m_selfId).getParent()); d != null; d = getDevice(d.getParent())) {
			if (d.hasScheduler()) {
				return true;
			}
		}
		return false;
	}
}

package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One server of the hierarchy, as its row in the devices table describes it.
 */
public class DotcomDevice {

	private final DotcomConfig m_config;
	private final String m_id;
	private final String m_parent;
	private final boolean m_dbOnly;
	private final boolean m_multipleClusters;
	private final boolean m_scheduler;

	DotcomDevice(DotcomConfig config, String id, String parent, boolean dbOnly, boolean multipleClusters, boolean scheduler) {
		m_config = config;
		m_id = id;
		m_parent = parent;
		m_dbOnly = dbOnly;
		m_multipleClusters = multipleClusters;
		m_scheduler = scheduler;
	}

	public String getId() {
		return m_id;
	}

	/**
	 * @return the ID of the server above this one, or null at the top
	 */
	public String getParent() {
		return m_parent;
	}

	/**
	 * @return true when the server holds the database only, and the studies' files stay on the
	 *         servers below it
	 */
	public boolean isDbOnly() {
		return m_dbOnly;
	}

	public boolean hasMultipleClusters() {
		return m_multipleClusters;
	}

	/**
	 * @return true when the server runs the scheduler
	 */
	public boolean hasScheduler() {
		return m_scheduler;
	}

	/**
	 * @return the settings of the server's archive, e.g. ExternalStore and ExternalRetrieve (the
	 *         names of its store and retrieve devices), from its settings file $CONF/&lt;id&gt;.rec
	 */
	public IMProperties getArchiveSettings() {
		return new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + m_id + ".rec", "").getProperties();
	}

	/**
	 * @return the IDs of the servers right above and below this one (a new list)
	 */
	public List<String> getNeighbors() {
		List<String> neighbors = new ArrayList<String>();
		for (DotcomDevice d : m_config.m_devices.values()) {
			if (d.m_id.equals(m_parent) || m_id.equals(d.m_parent)) {
				neighbors.add(d.m_id);
			}
		}
		return neighbors;
	}

	/**
	 * @return true when the server id is right below this one
	 */
	public boolean isChild(String id) {
		DotcomDevice device = m_config.getDevice(id);
		return device != null && m_id.equals(device.getParent());
	}

	/**
	 * @return true when the server id is right above this one
	 */
	public boolean isParent(String id) {
		return id != null && id.equals(m_parent);
	}
}

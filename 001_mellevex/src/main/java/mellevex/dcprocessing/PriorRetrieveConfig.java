package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;

import java.util.Properties;

/**
 * Which prior studies are retrieved with a study: the maxPriors most recent studies of its patient
 * taken at most maxAgeDays days before it ($CONF/priorretrieve.conf over the shipped
 * cfg/priorretrieve.conf).
 */
public class PriorRetrieveConfig {

	/**
	 * Reads the settings.
	 */
	public static class Reader {
		public Object getConfiguration() {
			return new PriorRetrieveConfig(new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/priorretrieve.conf",
					IMEnvBase.getEnv("CASES_HOME") + "/cfg/priorretrieve.conf").getProperties());
		}
	}

	public final int m_maxPriors;
	public final int m_maxAgeDays;

	private PriorRetrieveConfig(Properties settings) {
		m_maxPriors = Integer.parseInt(settings.getProperty("maxPriors", "0").trim());
		m_maxAgeDays = Integer.parseInt(settings.getProperty("maxAgeDays", "0").trim());
	}
}

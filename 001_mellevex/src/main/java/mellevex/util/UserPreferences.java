package mellevex.util;

import java.io.File;

import mellevex.imsession.IMEnvBase;

/**
 * A user's preferences, kept in $USERS_DATA/<login>/preferences.rec; a preference the user has not
 * set has the default value of $CONF/preferences.rec, else $CASES_HOME/cfg/preferences.rec.
 */
public class UserPreferences {

	private final String m_file;
	private final IMProperties m_props = new IMProperties();

	public UserPreferences(String login) {
		m_file = IMEnvBase.getEnv("USERS_DATA") + "/" + login + "/preferences.rec";
	}

	public void load() {
		if (new File(m_file).isFile()) {
			m_props.recRead(m_file);
		}
	}

	public void save() {
		new File(m_file).getParentFile().mkdirs();
		m_props.recWrite(m_file);
	}

	public String getPreference(String key) {
		return m_props.getProperty(key, getDefaultValue(key));
	}

	public void setPreference(String key, String value) {
		m_props.setProperty(key, value);
	}

	public static String getDefaultValue(String key) {
		return new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/preferences.rec",
				IMEnvBase.getEnv("CASES_HOME") + "/cfg/preferences.rec").getProperties().getProperty(key);
	}

	/**
	 * One choice of a preference: its stored key and the text shown for it.
	 */
	public static class Option {
		private final String m_key;
		private final String m_label;
		private final boolean m_labelIsLiteral;

		/**
		 * @param labelKey the message key of the text shown
		 */
		public Option(String key, String labelKey) {
			this(key, labelKey, false);
		}

		public Option(String key, String label, boolean labelIsLiteral) {
			m_key = key;
			m_label = label;
			m_labelIsLiteral = labelIsLiteral;
		}

		public String getKey() {
			return m_key;
		}

		public String getLabel() {
			return m_labelIsLiteral ? m_label : LocalizedMessage.getSimpleMessage(m_label);
		}
	}
}

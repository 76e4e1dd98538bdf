package mellevex.util;

/**
 * A user's preferences.
 */
public class UserPreferences {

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

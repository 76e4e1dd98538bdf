package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * An entry of the operator log: what was done (its type, e.g. "archive_get"), to what (its level,
 * e.g. a study) and its fields, written as one line "&lt;type&gt; &lt;level&gt; FIELD="value"…".
 */
public class OperLogEntry {

	public enum LEVEL {
		STUDY
	}

	public enum FIELD {
		USER, STUDY, PNAME, MODALITY, HOST, MESSAGE, PID, ACCNO, STUDYDATE, STUDYDESCR, MOVETARGET
	}

	private final LEVEL m_level;
	private final String m_type;
	private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(LEVEL level, String type) {
		m_level = level;
		m_type = type;
	}

	/**
	 * @param value the field's value; null or "" leaves the field out
	 */
	public void setField(FIELD field, String value) {
		if (value == null || value.isEmpty()) {
			m_fields.remove(field);
		} else {
			m_fields.put(field, value);
		}
	}

	/**
	 * Writes the entry to the log with the priority (3 error, 6 info).
	 */
	public void log(Syslog logger, int priority) {
		StringBuilder sb = new StringBuilder(m_type).append(' ').append(m_level);
		for (Map.Entry<FIELD, String> e : m_fields.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue().replace("\"", "'")).append('"');
		}
		logger.syslog(priority, sb.toString());
	}
}

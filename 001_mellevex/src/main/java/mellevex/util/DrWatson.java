package mellevex.util;

/**
 * An alert a failing task hands the task daemon (IMScript.getWatsonMessage): the ID that names
 * the event, two numbers as the task gives them, and the text. The daemon writes it to the error
 * log.
 */
public class DrWatson {

	private final String m_id;
	private final int m_first;
	private final int m_second;
	private final String m_text;

	public DrWatson(String id, int first, int second, String text) {
		m_id = id;
		m_first = first;
		m_second = second;
		m_text = text;
	}

	@Override
	public String toString() {
		return m_id + " [" + m_first + "," + m_second + "] " + m_text;
	}
}

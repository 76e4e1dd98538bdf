package mellevex.util;

/**
 * Reads the options of a task's arguments as getopt does: "-a", "-ab" (two options), "-f file"
 * and "-ffile" when optstring has "f:"; "--" or the first word that is no option ends them.
 */
public class GetOpt {

	private final String[] m_argv;
	private final String m_optstring;
	private int m_index;
	private int m_char = 1;
	private String m_argument;
	private int m_error;

	public GetOpt(String[] argv, String optstring) {
		m_argv = argv;
		m_optstring = optstring;
	}

	/**
	 * @return the next option's letter; "?" for a letter optstring lacks or an option without its
	 *         argument (both count as errors); null after the last
	 */
	public String getNextOption() {
		m_argument = null;
		if (m_char == 1) {
			if (m_index >= m_argv.length || !m_argv[m_index].startsWith("-") || m_argv[m_index].length() < 2) {
				return null;
			}
			if ("--".equals(m_argv[m_index])) {
				m_index++;
				return null;
			}
		}
		String word = m_argv[m_index];
		char c = word.charAt(m_char++);
		boolean last = m_char >= word.length();
		int at = m_optstring.indexOf(c);
		String option = String.valueOf(c);
		if (at < 0 || c == ':') {
			m_error++;
			option = "?";
		} else if (at + 1 < m_optstring.length() && m_optstring.charAt(at + 1) == ':') {
			if (!last) {
				m_argument = word.substring(m_char);
			} else if (m_index + 1 < m_argv.length) {
				m_argument = m_argv[++m_index];
			} else {
				m_error++;
				option = "?";
			}
			last = true;
		}
		if (last) {
			m_index++;
			m_char = 1;
		}
		return option;
	}

	/**
	 * @return the argument of the option getNextOption returned last, or null
	 */
	public String getArgument() {
		return m_argument;
	}

	/**
	 * @return how many errors the options held so far
	 */
	public int getError() {
		return m_error;
	}
}

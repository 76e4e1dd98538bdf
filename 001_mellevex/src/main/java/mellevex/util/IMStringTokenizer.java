package mellevex.util;

import java.util.regex.Pattern;

/**
 * Splits a text at a delimiter character. Unlike java.util.StringTokenizer it returns empty
 * tokens: "_b" split at '_' gives "" and "b".
 */
public class IMStringTokenizer {

	private final String[] m_tokens;
	private int m_next;

	public IMStringTokenizer(String text, char delimiter) {
		m_tokens = text.split(Pattern.quote(String.valueOf(delimiter)), -1);
	}

	public boolean hasMoreTokens() {
		return m_next < m_tokens.length;
	}

	public String nextToken() {
		return m_tokens[m_next++];
	}
}

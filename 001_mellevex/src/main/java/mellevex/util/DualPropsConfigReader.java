package mellevex.util;

import java.io.File;

/**
 * Reads a settings file over its shipped default: the keys of the primary file win over those of
 * the fallback; a missing file adds nothing.
 */
public class DualPropsConfigReader {

	private final String m_primaryPath;
	private final String m_fallbackPath;

	public DualPropsConfigReader(String primaryPath, String fallbackPath) {
		m_primaryPath = primaryPath;
		m_fallbackPath = fallbackPath;
	}

	public IMProperties getProperties() {
		IMProperties props = new IMProperties();
		for (String path : new String[] { m_fallbackPath, m_primaryPath }) {
			if (new File(path).isFile()) {
				props.recRead(path);
			}
		}
		return props;
	}
}

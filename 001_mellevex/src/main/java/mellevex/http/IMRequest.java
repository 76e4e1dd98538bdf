package mellevex.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import mellevex.imsession.IMEnvBase;
import mellevex.lists.ListDescriptor;
import mellevex.util.IMProperties;

/**
 * The parameters of a request, by name.
 */
public class IMRequest extends Properties {

	private static final long serialVersionUID = 1L;

	/** The id of the page's saved context (the parameter cContext), null when none. */
	public String m_context;

	/** The values of each parameter, of which getVal gives the first. */
	private final Map<String, String[]> m_vals = new HashMap<String, String[]>();

	/**
	 * @return the parameter's value, or null when the request has none
	 */
	public String getVal(String name) {
		return getProperty(name);
	}

	/**
	 * @return the parameter's value, or def when the request has none
	 */
	public String getVal(String name, String def) {
		return getProperty(name, def);
	}

	/**
	 * Sets the parameter's values, the first its value.
	 */
	public void setVals(String name, String[] values) {
		setProperty(name, values[0]);
		m_vals.put(name, values);
	}

	/**
	 * @return all values of the parameter, null when the request has none
	 */
	public String[] getVals(String name) {
		String value = getProperty(name);
		return m_vals.containsKey(name) ? m_vals.get(name) : value == null ? null : new String[] { value };
	}

	/**
	 * @return the list that the parameters name
	 */
	public ListDescriptor getListDescriptor() {
		return new ListDescriptor(this);
	}

	/**
	 * @return the file of the saved context (in $TMP/contexts)
	 */
	private static File getContextFile(String context) {
		File dir = new File(IMEnvBase.getEnv("TMP"), "contexts");
		dir.mkdirs();
		return new File(dir, new File(context).getName() + ".rec");
	}

	/**
	 * Saves the parameters as a context that a later request names by cContext.
	 *
	 * @return the context's id
	 */
	public String backupContext() {
		String context = UUID.randomUUID().toString().replace("-", "");
		IMProperties saved = new IMProperties();
		saved.putAll(this);
		saved.recWrite(getContextFile(context).getPath());
		return context;
	}

	/**
	 * Takes the parameters of the saved context that the request does not have, as if it had
	 * passed them.
	 */
	public void passAsFile(String context) {
		IMProperties saved = new IMProperties();
		saved.recRead(getContextFile(context).getPath());
		for (String name : saved.stringPropertyNames()) {
			if (getProperty(name) == null) {
				setProperty(name, saved.getProperty(name));
			}
		}
	}

	/**
	 * @return the parameter's value, else its value in the saved context (m_context), else def
	 */
	public String digUpVal(String name, String def) {
		String value = getVal(name);
		if (value == null && m_context != null) {
			value = IMProperties.readValueFromFile(getContextFile(m_context).getPath(), name);
		}
		return value == null ? def : value;
	}
}

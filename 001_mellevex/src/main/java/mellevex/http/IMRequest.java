package mellevex.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mellevex.lists.ListDescriptor;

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
}

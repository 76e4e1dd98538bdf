package mellevex.http;

import java.util.Properties;

import mellevex.lists.ListDescriptor;

/**
 * The parameters of a request, by name.
 */
public class IMRequest extends Properties {

	private static final long serialVersionUID = 1L;

	/** The id of the page's saved context (the parameter cContext), null when none. */
	public String m_context;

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
	 * @return the list that the parameters name
	 */
	public ListDescriptor getListDescriptor() {
		return new ListDescriptor(this);
	}
}

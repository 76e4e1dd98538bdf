package mellevex.http;

import java.util.Properties;

/**
 * The parameters of a request, by name.
 */
public class IMRequest extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the parameter's value, or null when the request has none
	 */
	public String getVal(String name) {
		return getProperty(name);
	}
}

package mellevex.layout.datasource;

/**
 * A cached value, which may be null.
 */
public class ValueWrapper {

	public final String m_sValue;

	public ValueWrapper(String value) {
		m_sValue = value;
	}
}

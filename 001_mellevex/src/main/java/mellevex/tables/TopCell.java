package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * A cell of the row above a table (TableDescriptor.setTopCells). Its properties are the attributes
 * of its cell: those given to it, else its defaults.
 */
public abstract class TopCell {

	protected TableProperties m_tableProperties;
	private final Properties m_props = new Properties();

	public TopCell(TableProperties tableProperties, Properties props) {
		m_tableProperties = tableProperties;
		if (props != null) {
			m_props.putAll(props);
		}
		setDefaultProps();
	}

	/**
	 * Gives the property a value unless it has one.
	 */
	protected void setDefaultProp(String name, String value) {
		if (m_props.getProperty(name) == null) {
			m_props.setProperty(name, value);
		}
	}

	/**
	 * Sets the defaults of the properties; a subclass sets its own first, then calls this.
	 */
	protected void setDefaultProps() {
		setDefaultProp("valign", "middle");
	}

	/**
	 * @return the cell's attributes: name="value" for each property
	 */
	public String getAttributes() {
		StringBuilder sb = new StringBuilder();
		for (String name : m_props.stringPropertyNames()) {
			sb.append(' ').append(name).append("=\"").append(Helper.htmlEncode(m_props.getProperty(name))).append('"');
		}
		return sb.toString();
	}

	/**
	 * @param changed the parameters that the inputs set
	 * @return a form that shows the table again with the parameters the inputs give, its other
	 *         parameters kept, on the first page
	 */
	protected static String getForm(TableParams params, String inputs, String... changed) {
		StringBuilder sb = new StringBuilder("<form method=\"get\" style=\"display:inline\"");
		for (String name : params.m_params.stringPropertyNames()) {
			if (!name.equals("cPage") && !java.util.Arrays.asList(changed).contains(name)) {
				sb.append("><input type=\"hidden\" name=\"" + Helper.htmlEncode(name) + "\" value=\"" + Helper.htmlEncode(params.m_params.getProperty(name)) + "\"");
			}
		}
		return sb.append(">").append(inputs).append("</form>").toString();
	}

	/**
	 * Writes the cell's content.
	 */
	public abstract void printContent(IMSession imSession) throws IOException, IMException;
}

package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * A check box that chooses the row for the batch actions: its value is the row's values of the
 * ID fields joined by "/", "null" for a missing one (e.g. "12/null/null").
 */
public class CheckboxAction extends Action {

	private final String[] m_idFields;
	private final String m_attributes;

	/**
	 * @param idFields the ID fields, separated by ";"
	 * @param inputName the check box's name
	 * @param attributes more attributes of the check box, null for none
	 */
	public CheckboxAction(TableProperties tableProperties, String idFields, String inputName, String attributes) {
		super(tableProperties, inputName);
		m_idFields = idFields.split(";");
		m_attributes = attributes;
	}

	@Override
	public String getContent(IMSession imSession, Result r, String cellID) throws IOException {
		StringBuilder value = new StringBuilder();
		for (String field : m_idFields) {
			value.append(value.length() > 0 ? "/" : "").append(r.getValue(field, "null"));
		}
		return "<input type=\"checkbox\" name=\"" + m_imName + "\" value=\"" + Helper.htmlEncode(value.toString()) + "\""
				+ (m_attributes == null ? "" : " " + m_attributes) + ">";
	}
}

/*
 * Prints the table's fields as a comma list after a bold label. When the cell is not changeable
 * the list is plain text; otherwise it sits in the form that getForm builds, as an editable
 * cFields box with an OK button.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

/**
 * A top cell with the table's fields, which the user may change (cFields: their column IDs).
 */
public class FieldsTopCell extends TopCell {

	private final TableDescriptor m_descriptor;
	private final boolean m_changeable;

	public FieldsTopCell(TableDescriptor descriptor, Properties props, boolean changeable) {
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
		m_changeable = changeable;
	}

	@Override
	public void printContent(IMSession imSession) throws IOException {
		String[] fields = m_descriptor.getTableParams().getFields();
		// A null field list is shown as an empty string, because String.join would throw on a null
		// array.
		String list = fields == null ? "" : String.join(", ", fields);
		imSession.out.print("<B>" + LocalizedMessage.getSimpleMessage("TABLE_FIELDS") + "</B> ");
		// The list is HTML-encoded in both branches, since it ends up either in the page's text or
		// inside the box's value attribute.
		imSession.out.print(!m_changeable ? Helper.htmlEncode(list) : getForm(m_descriptor.getTableParams(), "<input name=\"cFields\" size=\"30\" value=\""
				+ Helper.htmlEncode(list) + "\"><input type=\"submit\" value=\"" + LocalizedMessage.getSimpleMessage("BUTTON_OK") + "\">", "cFields"));
	}
}

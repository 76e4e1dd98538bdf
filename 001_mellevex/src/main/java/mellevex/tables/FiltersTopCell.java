package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * A top cell with the table's filters, each with a link that drops it (a filter of the request),
 * and a form that filters one of the table's fields (cFilter_&lt;colid&gt;).
 */
public class FiltersTopCell extends TopCell {

	private final TableDescriptor m_descriptor;
	private final boolean m_showEmpty;
	private final String[] m_hidden;
	private final boolean m_changeable;

	/**
	 * @param showEmpty whether the cell says so when the table has no filter
	 * @param hidden the fields whose filters are not shown
	 */
	public FiltersTopCell(TableDescriptor descriptor, Properties props, boolean showEmpty, String[] hidden, boolean changeable) {
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
		m_showEmpty = showEmpty;
		m_hidden = hidden;
		m_changeable = changeable;
	}

	@Override
	public void printContent(IMSession imSession) throws IOException {
		FieldManager fm = m_descriptor.getFieldManager();
		TableParams params = m_descriptor.getTableParams();
		StringBuilder sb = new StringBuilder();
		Properties filters = params.getFilters();
		for (String field : filters.stringPropertyNames()) {
			if (!Arrays.asList(m_hidden).contains(field)) {
				sb.append(" " + fm.getHeaderName(field) + ": " + fm.displayFilter(filters.getProperty(field), field));
				if (m_changeable && params.m_params.containsKey("cFilter_" + field)) {
					sb.append(" <A href=\"" + params.getQueryWith("cFilter_" + field, null) + "\">[x]</A>");
				}
			}
		}
		if (sb.length() == 0 && m_showEmpty) {
			sb.append(" " + LocalizedMessage.getSimpleMessage("ALT_TEXT_NONE"));
		}
		if (sb.length() > 0 || m_changeable) {
			imSession.out.print("<B>" + LocalizedMessage.getSimpleMessage("TABLE_FILTERS") + "</B>" + sb);
		}
		if (m_changeable) {
			StringBuilder select = new StringBuilder(" <select>");
			for (String field : params.getFields() == null ? new String[0] : params.getFields()) {
				if (fm.isFilterable(field)) {
					select.append("<option value=\"" + field + "\">" + fm.getHeaderName(field));
				}
			}
			imSession.out.print(getForm(params, select + "</select> <input name=\"v\" size=\"10\"><input type=\"submit\" value=\""
					+ LocalizedMessage.getSimpleMessage("BUTTON_OK") + "\" onclick=\"var n='cFilter_'+form.querySelector('select').value; if (form[n]) form[n].disabled=true; form.v.name=n\">"));
		}
	}
}

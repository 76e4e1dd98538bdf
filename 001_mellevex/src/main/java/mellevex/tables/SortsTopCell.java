package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

/**
 * A top cell with the table's sort (the headers sort the table), with a link that drops it.
 */
public class SortsTopCell extends TopCell {

	private final TableDescriptor m_descriptor;
	private final boolean m_showEmpty;
	private final boolean m_changeable;

	/**
	 * @param showEmpty whether the cell says so when the table is not sorted
	 */
	public SortsTopCell(TableDescriptor descriptor, Properties props, boolean showEmpty, boolean changeable) {
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
		m_showEmpty = showEmpty;
		m_changeable = changeable;
	}

	@Override
	public void printContent(IMSession imSession) throws IOException {
		String[] sort = m_descriptor.getTableParams().getSort();
		if (sort == null || sort.length == 0) {
			if (m_showEmpty) {
				imSession.out.print("<B>" + LocalizedMessage.getSimpleMessage("TABLE_SORT") + "</B> " + LocalizedMessage.getSimpleMessage("ALT_TEXT_NONE"));
			}
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String entry : sort) {
			sb.append(sb.length() > 0 ? ", " : "").append(m_descriptor.getFieldManager().getHeaderName(entry.substring(2)))
					.append(entry.startsWith("a") ? " &uarr;" : " &darr;");
		}
		imSession.out.print("<B>" + LocalizedMessage.getSimpleMessage("TABLE_SORT") + "</B> " + sb
				+ (m_changeable ? " <A href=\"" + m_descriptor.getTableParams().getQueryWith("cSort", "") + "\">[x]</A>" : ""));
	}
}

/*
 * Shows a fixed title, HTML-encoded and in bold, as the content of a cell in the row above a
 * table.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * A top cell with a title.
 */
public class TitleTopCell extends TopCell {

	private final String m_title;

	public TitleTopCell(TableProperties tableProperties, String title) {
		// With no properties given, the cell has only its defaults, such as valign="middle".
		this(tableProperties, title, null);
	}

	public TitleTopCell(TableProperties tableProperties, String title, Properties props) {
		super(tableProperties, props);
		m_title = title;
	}

	@Override
	public void printContent(IMSession imSession) throws IOException, IMException {
		// Encoding shows a title such as "a<b" as text rather than as a tag.
		imSession.out.print("<B>" + Helper.htmlEncode(m_title) + "</B>");
	}
}

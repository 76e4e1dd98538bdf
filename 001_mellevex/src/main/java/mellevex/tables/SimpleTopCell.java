/*
 * Prints a fixed HTML string, given at construction, as the cell's content without encoding it.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * A top cell with the HTML given.
 */
public class SimpleTopCell extends TopCell {

	private final String m_html;

	public SimpleTopCell(TableProperties tableProperties, String html) {
		// Passes null as the cell's properties.
		super(tableProperties, null);
		m_html = html;
	}

	@Override
	public void printContent(IMSession imSession) throws IOException {
		imSession.out.print(m_html);
	}
}

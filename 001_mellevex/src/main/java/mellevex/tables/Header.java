package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * The header of a table's column: the table printer writes its two rows above the table's rows,
 * the first with the column's name, the second with its filter.
 */
public abstract class Header {

	protected TableDescriptor m_descriptor;
	/** The number of columns the header spans. */
	protected int m_colspan = 1;

	public Header() {
	}

	public Header(TableDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	public void setTableDescriptor(TableDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	/**
	 * @param showLinks whether the header's controls (sorting, selection) are links
	 */
	public abstract void printFirstRow(IMSession imSession, boolean showLinks) throws IOException;

	public abstract void printSecondRow(IMSession imSession, boolean showLinks) throws IOException;
}

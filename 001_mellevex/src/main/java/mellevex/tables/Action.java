package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * An action on a table's row (or, with no row, on the rows chosen for a batch): its control.
 */
public abstract class Action {

	protected TableProperties m_tableProperties;
	/** The name the control goes by when no cell gives one. */
	protected String m_imName;
	/** Whether the table refreshes itself. */
	protected boolean m_isRefreshing;

	public Action(TableProperties tableProperties, String imName) {
		m_tableProperties = tableProperties;
		m_imName = imName;
	}

	/**
	 * @param r the row, null for a batch action
	 */
	public String getContent(IMSession imSession, Result r) throws IOException {
		return getContent(imSession, r, m_imName);
	}

	/**
	 * @param cellID the id of the node of the cell the control goes into
	 * @return the control's HTML
	 */
	public abstract String getContent(IMSession imSession, Result r, String cellID) throws IOException;
}

package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * A cell with the controls of its actions on the row, for the rows that hold a value of the field
 * the actions work on.
 */
public class ActionCell extends Cell {

	private final String m_field;
	private final Action[] m_actions;

	public ActionCell(String field, Action[] actions) {
		m_field = field;
		m_actions = actions;
	}

	@Override
	public String getContent(IMSession imSession, Result r, String cellID) throws IOException {
		if (r.getValue(m_field) == null) {
			return "&nbsp;";
		}
		StringBuilder sb = new StringBuilder();
		for (Action action : m_actions) {
			sb.append(action.getContent(imSession, r, cellID));
		}
		return sb.toString();
	}
}

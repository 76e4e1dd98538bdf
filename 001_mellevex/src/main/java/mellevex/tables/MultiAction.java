/*
 * Joins the HTML of its actions in array order, with nothing between them, passing each the same
 * row and cell id.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * Several actions in one cell, side by side.
 */
public class MultiAction extends Action {

	private final Action[] m_actions;

	public MultiAction(TableProperties tableProperties, Action[] actions) {
		// It has no name of its own, so the overload without a cell id would pass null on to every
		// action.
		super(tableProperties, null);
		m_actions = actions;
	}

	@Override
	public String getContent(IMSession imSession, Result r, String cellID) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Action action : m_actions) {
			sb.append(action.getContent(imSession, r, cellID));
		}
		return sb.toString();
	}
}

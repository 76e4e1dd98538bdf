package mellevex.actions;

import java.util.Map;

/**
 * The actions that a saved list may start on the studies that come into it (a list's column of
 * type "ac" switches its action on or off), by the column's field.
 */
public class DcActionManager {

	/**
	 * An action on the studies of a list.
	 */
	public static class DcAction {

		private final String m_name;

		DcAction(String name) {
			m_name = name;
		}

		public String getName() {
			return m_name;
		}
	}

	private static final Map<String, DcAction> ACTIONS = Map.of("NOTI", new DcAction("Notify"), "FORW", new DcAction("Forward"));

	/**
	 * @return the action of the list column, null for none
	 */
	public static DcAction getActionForColID(String colID) {
		return ACTIONS.get(colID);
	}
}

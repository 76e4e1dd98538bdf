package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.jsputil.FolderToolbox;
import mellevex.tables.TableParams;

/**
 * The list a table page shows, as its request names it: a saved list (cList_&lt;list
 * type&gt;=owner/name; "custom" when the request changes it, see TableParams), a folder of studies
 * (cFolder=owner/name), or none: the page's default list.
 */
public class ListDescriptor {

	public static final int STATE_DEFAULT = 0;
	public static final int STATE_SAVED = 1;
	public static final int STATE_CUSTOM = 2;
	public static final int STATE_FOLDER = 3;
	/** A list being composed of others, which the page composing it names. */
	public static final int STATE_NEW_COMPOUND = 4;

	private int m_state = STATE_DEFAULT;
	private int m_listType;
	private String m_owner;
	private String m_name;

	public ListDescriptor(IMRequest request) {
		boolean changed = false;
		for (String param : request.stringPropertyNames()) {
			String value = request.getVal(param);
			if (param.startsWith("cList_") && value.indexOf('/') > 0) {
				m_listType = Integer.parseInt(param.substring(6));
				m_owner = value.substring(0, value.lastIndexOf('/'));
				m_name = value.substring(value.lastIndexOf('/') + 1);
				m_state = STATE_SAVED;
			}
			changed |= TableParams.isChange(param);
		}
		if (changed) {
			m_state = STATE_CUSTOM;
		}
		String folder = request.getVal("cFolder");
		if (folder != null && !folder.isEmpty()) {
			String[] ownerName = FolderToolbox.decomposeFolderName(folder);
			m_owner = ownerName[0];
			m_name = ownerName[1];
			m_state = STATE_FOLDER;
		}
	}

	public int getListType() {
		return m_listType;
	}

	/**
	 * @return the list's owner: a login, or "#" and a group
	 */
	public String getListOwner() {
		return m_owner;
	}

	/**
	 * @return the list's name, null for none
	 */
	public String getListName() {
		return m_name;
	}

	public boolean isStateCustom() {
		return m_state == STATE_CUSTOM;
	}

	public boolean isStateNewCompound() {
		return m_state == STATE_NEW_COMPOUND;
	}

	public boolean isStateFolder() {
		return m_state == STATE_FOLDER;
	}

	public boolean isStateSaved() {
		return m_state == STATE_SAVED;
	}
}

package mellevex.lists;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The saved lists of a list type that a user sees: the user's own and the user's group's (owner
 * "#" and the group), as rows with the fields LUSR (owner), LLST (name) and the list's settings
 * (e.g. its actions), by owner and name. The list types are the tables that lists are saved for.
 */
public class GenericUserList extends Result {

	/** The message keys of the list types' names, by list type. */
	public static final String[] LIST_TYPE_GUI_NAMES = { "LISTTYPE_WORKLIST", "LISTTYPE_JOBS", "LISTTYPE_SUBJOBS", "LISTTYPE_TASKS" };
	private static final String[] PRIMARY_PAGES = { "/cases/index.jsp", "/imadmin/jobs.jsp", "/imadmin/subjobs.jsp", "/imadmin/tasksnew.jsp" };

	private final int m_listType;
	private final String m_user;
	private final List<Properties> m_rows = new ArrayList<Properties>();
	private int m_row = -1;

	public GenericUserList(TableDescriptor descriptor, int listType, String user) {
		super(descriptor);
		m_listType = listType;
		m_user = user;
		setRecordSource("LOCAL");
	}

	/**
	 * @return the page that shows the lists of the list type
	 */
	public static String getPrimaryPage(int listType) {
		return PRIMARY_PAGES[listType];
	}

	/**
	 * @return whether the saved list may be deleted: it exists and is not one of the owner's own
	 *         (hidden) lists, whose names start with "."
	 */
	public static boolean isDeletable(int listType, String owner, String listName) {
		return !listName.startsWith(".") && new File(IMType.getFilterDirectoryName(listType, owner), listName + ".lsn").isFile();
	}

	/**
	 * @return the user's group (the users table $ACCESSTBL), null when none
	 */
	public static String getGroup(String user) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?")) {
			ps.setString(1, user);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Override
	public boolean generateResult() {
		List<String> owners = new ArrayList<String>(List.of(m_user));
		try {
			String group = getGroup(m_user);
			if (group != null) {
				owners.add("#" + group);
			}
		} catch (SQLException e) {
			m_errors.add(e.getMessage());
		}
		for (String owner : owners) {
			String[] files = new File(IMType.getFilterDirectoryName(m_listType, owner)).list((dir, name) -> name.endsWith(".lsn") && !name.startsWith("."));
			if (files == null) {
				continue;
			}
			Arrays.sort(files);
			for (String file : files) {
				String name = file.substring(0, file.length() - 4);
				Properties row = TableParams.readList(m_listType, owner, name);
				row.setProperty("LUSR", owner);
				row.setProperty("LLST", name);
				m_rows.add(row);
			}
		}
		return true;
	}

	@Override
	public int countAll() {
		return m_rows.size();
	}

	@Override
	protected boolean nextRow() {
		return ++m_row < m_rows.size();
	}

	@Override
	protected String getFieldValue(String fieldName, String defaultVal) {
		return m_rows.get(m_row).getProperty(fieldName, defaultVal);
	}

	@Override
	protected String[] getFieldValues(String fieldName) {
		String value = getFieldValue(fieldName, null);
		return value == null ? new String[0] : new String[] { value };
	}

	@Override
	public String[] getIDFields() {
		return new String[] { "LUSR", "LLST" };
	}
}

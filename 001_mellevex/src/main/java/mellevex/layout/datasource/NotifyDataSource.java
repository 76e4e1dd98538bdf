/*
 * Provides study rows and user rights for notification layouts, walking a list of study UIDs one
 * at a time. Moving the "study" repeat pointer runs a query for that UID against the table named
 * by the STUDYTBL environment value and keeps the open result set. getValue_ then reads a column
 * of that row, mapped through the field manager. The constructor loads the first study
 * immediately. With an empty list the pointer stays -1 and no row is ever loaded. showReport
 * decides visibility from the current study's STAT and the rights string.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotifyDataSource extends LayoutDataSource
{

	/**
	 * Source table name under which the "rights" field returns the rights string.
	 */
	public static final String USER = "user";

	private List<String> m_lstudies;
	private final String m_slist;
	private final String m_slistDisp;
	private final String m_suserRights;
	private ResultSet m_studyRS;
	private int m_istudyPointer;

	public NotifyDataSource(IMSession a_is, String a_slist, String a_slistDisp,
			List<String> a_lstudies, String a_suserRights)
	{
		super(a_is);

		if (a_lstudies != null)
		{
			m_lstudies = a_lstudies;
		}
		else
		{
			m_lstudies = new ArrayList<String>();
		}
		m_slist = a_slist;
		m_slistDisp = a_slistDisp;
		// -1 means no study is loaded; the setRepeatPointer call below moves it to 0 when the list
		// is non-empty.
		m_istudyPointer = -1;
		m_suserRights = a_suserRights;
		SourcePointer sp = new SourcePointer("study");
		setRepeatPointer(sp, 0);
	}

	public String getList()
	{
		return m_slist;
	}

	public String getListDisp()
	{
		return m_slistDisp;
	}

	public String getFormInputName(FieldPointer ldpField)
	{
		return null;
	}

	public int getRepeatCount(SourcePointer a_lsp)
	{
		if ("study".equals(a_lsp.m_stable))
		{
			return m_lstudies.size();
		}
		else
		{
			// -1 marks every source other than "study" as not repeatable.
			return -1;
		}

	}

	public int getRepeatPointer(SourcePointer a_lsp)
	{
		// Returns the study index whatever source is asked for.
		return m_istudyPointer;
	}

	public void setRepeatPointer(SourcePointer a_lsp, int a_i)
	{

		if ("study".equals(a_lsp.m_stable))
		{
			// Re-selecting the current index keeps the open row, and out-of-range indexes are
			// ignored silently, leaving the previous study loaded.
			if (m_istudyPointer == a_i)
				return;
			if (a_i < 0 || a_i > (m_lstudies.size() - 1))
				return;
			m_istudyPointer = a_i;
			if (m_studyRS != null)
			{
				try
				{
					// The previous statement, and with it its result set, is closed before the new
					// query; close errors are ignored.
					m_studyRS.getStatement().close();
				}
				catch (SQLException sqle)
				{
					;
				}
			}
			try
			{
				PreparedStatement stmt = IMEnv.getDB().prepareStatement(
						"Select * from " + IMEnvBase.getEnv("STUDYTBL")
								+ " where STYIUID=?");
				stmt.setString(1, m_lstudies.get(m_istudyPointer));
				m_studyRS = stmt.executeQuery();
				// Positions on the single matching row so getValue_ can read columns directly;
				// query errors are only logged and leave m_studyRS null.
				m_studyRS.first();
			}
			catch (SQLException sqle)
			{
				Helper.DEBUG("NotifyDataSource.setRepeatPointer", Helper
						.throwable2String(sqle));
			}
		}
	}

	public String getValue_(FieldPointer a_lfp)
	{
		if ("study".equals(a_lfp.m_source.m_stable))
		{
			try
			{
				// The field ID is translated to its database column name before reading from the
				// current study row; read errors are logged and yield null.
				return m_studyRS.getString(IMBaseFieldManager.staticGetDbName(a_lfp.m_sfieldID));
			}
			catch (SQLException sqle)
			{
				Helper.DEBUG("NotifyDataSource.setRepeatPointer", Helper
						.throwable2String(sqle));
			}
		}
		else
		{
			if (USER.equals(a_lfp.m_source.m_stable))
			{
				if ("rights".equals(a_lfp.m_sfieldID))
					return m_suserRights;
			}
		}
		return null;
	}

	public boolean isEditable(FieldPointer a_LFP)
	{
		return false;
	}

	public boolean isEditable(SourcePointer a_SP)
	{
		return false;
	}

	public boolean showReport()
	{
		int iStat =
			Integer.parseInt(getValue(new FieldPointer(
					"study", "STAT")));
		// A status of 80 or more always shows the report; a status of 50 shows it only if the
		// rights contain "R"; a status of 0 never does.
		return ((iStat >= 80) || (m_suserRights.indexOf("R") != -1 && iStat > 0));
	}

}

package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * @class LayoutDataSource
 *
 * Datasource Class for the renderer classes of human reports / order forms.
 * Provides values for field pointers.
 *
 */
public abstract class LayoutDataSource
{
	/**
	 * Fixed at construction and shared by all lookups, including user properties in
	 * getSystemValue.
	 */
	protected final IMSession m_is;

	public final IMSession getSession()
	{
		return m_is;
	}

	public LayoutDataSource(IMSession a_is)
	{
		m_is = a_is;
	}

	/**
	 * Returns a global system value. The head of the source
	 * of the field Pointer a_lfp contains a stat from where
	 * this method should retrieve the data.
	 * Returns null if the field pointer has no source with a
	 * valid datastat which is handled by the current implementation.
	 *
	 * Currently handled:
	 *
	 * Stat: SystemUser (user properties), SystemMisc (RadarGUID)
	 *
	 */
	public String getSystemValue(FieldPointer lfp)
	{
		// Null here lets getValue fall back to the subclass's getValue_.
		if (lfp == null || lfp.m_source == null)
			return null;

		// The field ID is used directly as the user property name.
		if ("SystemUser".equals(lfp.m_source.m_stable))
			return m_is.getUserProp(lfp.m_sfieldID);

		// Lookup order is URGI, then the group's GRGI column, then radargroupid from the config.
		// The config default is "", so RadarGUID never reaches getValue_.
		if ("SystemMisc".equals(lfp.m_source.m_stable)
			&& "RadarGUID".equals(lfp.m_sfieldID))
		{
			// the radar GUID is stored either in the URGI field of
			// the users table, or in the GRGI field of the users group table.
			// the first place to look is URGI
			String sprov = m_is.getUserProp("URGI");

			// An empty URGI counts as unset.
			if (sprov != null && sprov.length() > 0)
				return sprov;

			// obviulsy URGI is NULL for this user

			String sgrid = m_is.getUserProp("UGRP");

			if (sgrid != null)
			{
				// okay, there is a group id for this group,
				// let's try to get a GUID from there
				String sgrgiDB =
					IMBaseFieldManager.staticGetDbName("GRGI");
				// This string only appears in the error log. The statement below binds the group
				// ID as a parameter instead.
				String sQuery =
					"select "
						+ sgrgiDB
						+ " from Groups where ID='"
						+ sgrid
						+ "'";
				try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
						"select " + sgrgiDB + " from Groups where ID=?"))
				{
					stmt.setString(1, sgrid);

					ResultSet rs = stmt.executeQuery();

					// Only the first matching group row is read. A null or empty GRGI falls
					// through to the config default.
					if (rs.next())
					{
						sprov = rs.getString(sgrgiDB);

						if (sprov != null && sprov.length() > 0)
						{
							rs.close();
							// cool, got the damn GUID
							return sprov;
						}

					}
				}
				catch (SQLException sqle)
				{
					// A query failure is only logged, and the config default is still returned.
					Helper.ERRORLOG(
						"Failed to query group data ("
							+ sQuery
							+ " ): "
							+ Helper.toString(sqle));
				}
			}

			// fetch the default from radarsettings.conf
			return new DualPropsConfigReader(
					IMEnvBase.getEnv("CONF") + "/radarsettings.conf",
					IMEnvBase.getEnv("CASES_HOME") + "/cfg/radarsettings.conf")
					.getProperties().getProperty("radargroupid", "");

		}

		// Any other stat is not a system value.
		return null;
	}

	/**
	 * Get database value determined by one field pointer
	 * @return The value
	 */
	public final String getValue(FieldPointer lfp)
	{
		// System values take precedence over whatever getValue_ would return.
		String sProv = getSystemValue(lfp);

		if (sProv != null)
			return sProv;

		return getValue_(lfp);
	}

	/**
	 * Get database value determined by one field pointer
	 * @return The value
	 */
	public abstract String getValue_(FieldPointer lfp);

	/**
	 * Get database value determined by one field pointer
	 * If the value is null, return the default provided by the
	 * 2nd Param
	 * @return The value
	 */
	public final String getValue(FieldPointer lfp, String defval)
	{
		String val = getValue(lfp);
		// Only null is replaced by defval; an empty string is returned unchanged.
		if (val == null)
			return defval;
		return val;
	}

	/**
	 * Get value repeatcount for a particular repeat index
	 */
	public abstract int getRepeatCount(SourcePointer lsp);

	/**
	 * Get the index of the current repeated data structure
	 */
	public abstract int getRepeatPointer(SourcePointer lsp);

	/**
	 * Set the current index of the repeated data structure
	 */
	public abstract void setRepeatPointer(SourcePointer srcp, int i);

	public abstract String getFormInputName(FieldPointer ldpField);

	/**
	 * @return true if this Fieldpointer refers to a tag of which its value can be edited
	 * via <situation>
	 */
	public abstract boolean isEditable(FieldPointer lfp);

	/**
	 * @return true if this Soucepointer (which just addresses a stat) refers to a tag of which its value can be edited
	 * via <situation>
	 */
	public abstract boolean isEditable(SourcePointer lsp);

	/**
	 * @return a List of values ( Strings) which corresponds to a List of field pointers.
	 * If a single value of a field pointer cannot be determied, the method will return null
	 */
	public List<String> getValues(List<FieldPointer> ldpFields)
	{
		// All or nothing: one null value makes the whole result null. An empty input list gives an
		// empty list.
		List<String> ret = new Vector<String>();
		for (FieldPointer ldpField : ldpFields)
		{
			String value = getValue(ldpField);

			if (value == null)
				return null;

			ret.add(value);
		}
		return ret;
	}

	/**
	 * A data source over the interpretations of a report (main report, addendums), which are
	 * final once approved.
	 */
	public interface InterpretationDataSource
	{
		boolean isFinal();
	}

}

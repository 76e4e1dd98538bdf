/*
 * Stands in for a database-backed layout data source when there is no real record, for example to
 * print a blank form. Every table, row, ID, join, edit and record operation either does nothing or
 * returns null or false. Repeats are reported as a single pass at index 0. Each field value is a
 * line of underscores: its length comes from the macro property set through setMacroProps if
 * present, otherwise from the field manager's declared length for the field.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Placeholder data source which provides no real data. Field values are
 * rendered as lines of underscores.
 */
public class DummyLayoutDataSource extends DBLayoutDataSource
{

	// macro property holding the underline length
	public static final String UNDERLINELENGTH = "underlineLength";

	/**
	 * Optional macro settings; while null, underline lengths always come from the field manager.
	 */
	private Properties m_macroProps;

	public void setMacroProps(Properties a_macroProps)
	{
		m_macroProps = a_macroProps;
	}

	public Set<String> getAllTables()
	{
		return null;
	}

	public DBLDSEntry getEntry()
	{
		return null;
	}

	public String getMainTable()
	{
		return null;
	}

	public void setMainTable(String t)
	{
	}

	public void setEntry(DBLDSEntry o)
	{
	}

	public DummyLayoutDataSource(IMSession a_is)
	{
		super(a_is);
	}

	/**
	 * Uses the first table the field manager knows for the column; an empty set makes next() throw
	 * NoSuchElementException.
	 */
	public String getTableFor(String fname)
	{
		return IMBaseFieldManager.staticGetTableNames(fname)
			.iterator()
			.next();
	}

	public void setRow(List<String> tables, Properties lockProps)
	{
	}

	public void setRowID(List<String> a_ID)
	{
	}

	public String getParentOf(String table)
	{
		return null;
	}

	public Set<String> getJoinedTableNames()
	{
		return null;
	}

	public void addJoinTable(String table1, String table2, String relCol)
	{
	}

	public String getTable()
	{
		return null;
	}

	public List<FieldPointer> getIDField()
	{
		return null;
	}

	public List<FieldPointer> getIDField(String table)
	{
		return null;
	}

	public List<String> getIDFieldVals()
	{
		return null;
	}

	public String getFormInputName(FieldPointer ldpField)
	{
		return null;
	}

	/**
	 * One repetition at index 0, so repeated blocks render exactly once with blank lines.
	 */
	public int getRepeatCount(SourcePointer pp)
	{
		return 1;
	}

	public int getRepeatPointer(SourcePointer pp)
	{
		return 0;
	}

	public void setRepeatPointer(SourcePointer pp, int i)
	{

	}

	public String getValue_(FieldPointer fp)
	{
		return getValueDef(fp, null);
	}

	/**
	 * The default is ignored: the result is never null, at worst an empty string.
	 */
	public String getValueDef(FieldPointer fp, String def)
	{
		int len = -1;
		if (m_macroProps != null && m_macroProps.containsKey(UNDERLINELENGTH))
		{
			try
			{
				len =
					Integer.parseInt(
						m_macroProps.getProperty(UNDERLINELENGTH));
			}
			catch (Throwable ee)
			{
				Helper.DEBUG(
					"DummyLayoutDataSource.getValueDef",
					"Invalid "
						+ UNDERLINELENGTH
						+ ": \""
						+ m_macroProps.getProperty(UNDERLINELENGTH)
						+ "\"");
			}
		}
		// Here -1 means the macro gave no usable length, so the field manager is asked instead; if
		// that also fails to parse, len stays -1, the buffer gets capacity 0, the loop is skipped
		// and an empty string results.
		if (len == -1)
		{
			// no local info, try to get it from field manager
			String lens =
				IMBaseFieldManager.DEFAULTFIELDMANAGER.getLength(fp.m_sfieldID);
			try
			{
				len = Integer.parseInt(lens);
			}
			catch (Throwable ee)
			{
				// cannot determine -> length stays -1 -> empty line
			}
			// Only field-manager lengths are shortened: "30" gives 2*30/3 = 20 underscores and "3"
			// stays 3, while a macro value of 30 is used unchanged.
			Helper.DEBUG(
				"DummyLayoutDataSource",
				"getValueDef, field: " + fp + " len: " + lens);
			// we dont wanna produce extremely long underscore lines, so we reduce the length a bit
			if (len > 3)
			{
				// we have a length of at least 4
				len = (2 * len) / 3;
			}

		}

		// now we have a length. Lets compose our line consisting of underscores

		StringBuffer bu = new StringBuffer(len + 1);
		for (int i = 0; i < len; ++i)
		{
			bu.append('_');
		}

		return bu.toString();
	}

	public String[] getAllValues(FieldPointer fp)
	{
		// getValue first asks getSystemValue, so SystemUser and SystemMisc pointers return real
		// values instead of underscores.
		return new String[] { getValue(fp)};
	}

	public String[] getAllValues(String colid)
	{
		return getAllValues(new FieldPointer(getTableFor(colid), colid));
	}

	public void setEditable(String table, boolean f)
	{

	}

	public boolean isEditable(FieldPointer ldpField)
	{
		return false;
	}

	public boolean existsRecord(String tablename, List<String> ID)
	{
		return false;
	}

	public boolean deleteRecord(String tablename, List<String> ID)
	{
		return false;
	}

	public boolean applyFormData(Map<String[],String[]> nameVal)
	{
		return false;
	}

	public List<String> getIDFieldVals(String table)
	{
		return null;
	}

}

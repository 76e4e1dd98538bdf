package com.hs.util;

/**
 * Formats patient names given as components separated by '^' (LAST^FIRST^MIDDLE^PREFIX^SUFFIX).
 * A format lists the component names in the order shown, for example {"LAST", "FIRST"}: the
 * first component is followed by a comma, the others by spaces ("Miller, Anna").
 */
public class PatientNameFormatter
{
	private static final String[] COMPONENTS = { "LAST", "FIRST", "MIDDLE", "PREFIX", "SUFFIX" };

	private static String[] m_shortFormat = { "LAST", "FIRST" };
	private static String[] m_longFormat = { "LAST", "FIRST", "MIDDLE" };

	/** The format of names in lists. */
	public static void setShortFormat(String[] format)
	{
		m_shortFormat = format;
	}

	/** The format of names in details. */
	public static void setLongFormat(String[] format)
	{
		m_longFormat = format;
	}

	public static String formatShort(String name)
	{
		return format(name, m_shortFormat);
	}

	public static String formatLong(String name)
	{
		return format(name, m_longFormat);
	}

	private static String format(String name, String[] format)
	{
		if (name == null)
		{
			return "";
		}
		String[] parts = name.split("\\^");
		StringBuilder result = new StringBuilder();
		for (String component : format)
		{
			for (int i = 0; i < COMPONENTS.length && i < parts.length; i++)
			{
				if (COMPONENTS[i].equalsIgnoreCase(component.trim()) && parts[i].trim().length() > 0)
				{
					result.append(result.length() == 0 ? "" : (result.indexOf(",") < 0 ? ", " : " "));
					result.append(parts[i].trim());
				}
			}
		}
		return result.toString();
	}
}

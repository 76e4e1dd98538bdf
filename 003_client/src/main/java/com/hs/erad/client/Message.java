package com.hs.erad.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One parsed server response. The body is UTF-8 text: one "@AREA value" line per area (RESULT,
 * ERROR, SERVERTIME, TIMEFORMAT, DATEFORMAT, NAMELISTFORMAT, NAMECOMMONFORMAT, REASONS, LISTS,
 * SELECTEDLIST, RELOAD, ADMINVERSIONNEEDED), repeatable "@SCHEDERROR text" and
 * "@SCHEDWARNING text" lines, then "@COLUMNS name&lt;TAB&gt;name..." followed by one
 * tab-separated row per object. List values inside an area are tab-separated.
 */
public class Message
{
	private final Map<String, String> m_areas = new HashMap<String, String>();
	private final List<String> m_errors = new ArrayList<String>();
	private final List<String> m_warnings = new ArrayList<String>();
	private final List<Map<String, String>> m_rows = new ArrayList<Map<String, String>>();
	private final Map<String, String> m_headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * An empty response: no areas, no rows, an empty error.
	 */
	public Message()
	{
	}

	/**
	 * Parses the body; the headers are the response's HTTP headers.
	 */
	public Message(String body, Map<String, String> headers)
	{
		m_headers.putAll(headers);
		String[] columns = null;
		for (String line : body.split("\r?\n"))
		{
			if (line.startsWith("@"))
			{
				int space = line.indexOf(' ');
				String area = space < 0 ? line.substring(1) : line.substring(1, space);
				String value = space < 0 ? "" : line.substring(space + 1);
				if ("COLUMNS".equals(area))
				{
					columns = value.split("\t");
				}
				else if ("SCHEDERROR".equals(area))
				{
					m_errors.add(value);
				}
				else if ("SCHEDWARNING".equals(area))
				{
					m_warnings.add(value);
				}
				else
				{
					m_areas.put(area, value);
				}
			}
			else if (columns != null && line.length() > 0)
			{
				String[] cells = line.split("\t", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < columns.length && i < cells.length; i++)
				{
					row.put(columns[i], cells[i]);
				}
				m_rows.add(row);
			}
		}
	}

	/** The table rows, each by column name. */
	public List<Map<String, String>> getRows()
	{
		return Collections.unmodifiableList(m_rows);
	}

	public String getHeader(String name)
	{
		return name == null ? null : m_headers.get(name);
	}

	public String getResultArea()
	{
		return m_areas.get("RESULT");
	}

	/** The error text; "" when there is none. */
	public String getErrorArea()
	{
		return m_areas.getOrDefault("ERROR", "");
	}

	public List<String> getSchedulingErrors()
	{
		return m_errors;
	}

	public List<String> getSchedulingWarnings()
	{
		return m_warnings;
	}

	public String getTimeFormatArea()
	{
		return m_areas.get("TIMEFORMAT");
	}

	public String getDateFormatArea()
	{
		return m_areas.get("DATEFORMAT");
	}

	public String[] getNameListFormat()
	{
		return split(m_areas.get("NAMELISTFORMAT"));
	}

	public String[] getNameCommonFormat()
	{
		return split(m_areas.get("NAMECOMMONFORMAT"));
	}

	private static String[] split(String value)
	{
		return value == null || value.length() == 0 ? null : value.split("\t");
	}

	public String getReasonsArea()
	{
		return m_areas.get("REASONS");
	}

	public String getListsArea()
	{
		return m_areas.get("LISTS");
	}

	public String getSelectedListArea()
	{
		return m_areas.get("SELECTEDLIST");
	}

	public String getServerTimeArea()
	{
		return m_areas.get("SERVERTIME");
	}

	public String getReloadArea()
	{
		return m_areas.get("RELOAD");
	}

	public String getAdminVersionNeededArea()
	{
		return m_areas.get("ADMINVERSIONNEEDED");
	}
}

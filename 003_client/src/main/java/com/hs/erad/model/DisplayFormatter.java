package com.hs.erad.model;

import com.hs.erad.client.DBModel;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formats order and patient fields for display. The configurations (bubble, order info panel,
 * patient info panel) list one "Label=field" line per shown field, in the order shown; lines
 * starting with '#' are comments.
 */
public class DisplayFormatter
{
	/** Fields of the tooltip bubble over an order. */
	public static final Map<String, String> m_bubbleProps = new LinkedHashMap<String, String>();
	/** Fields of the order information panel. */
	public static final Map<String, String> m_infoProps = new LinkedHashMap<String, String>();
	/** Fields of the patient information panel. */
	public static final Map<String, String> m_infoPatientProps = new LinkedHashMap<String, String>();

	/**
	 * Replaces the content of props by the configuration; a null configuration leaves it empty.
	 */
	public static void parseConfig(String config, Map<String, String> props)
	{
		props.clear();
		if (config == null)
		{
			return;
		}
		for (String line : config.split("\r?\n"))
		{
			int eq = line.indexOf('=');
			if (!line.trim().startsWith("#") && eq > 0)
			{
				props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/**
	 * The field's text: patientName in the long name format, start in the server's date and
	 * time formats, any other field as sent.
	 */
	public static String format(ModelObject object, String field)
	{
		String value = object.get(field);
		if ("patientName".equals(field))
		{
			return PatientNameFormatter.formatLong(value);
		}
		if ("start".equals(field) && object instanceof Order && value.length() > 0)
		{
			return DateTimeUtilities.format(((Order) object).getScheduledStartTime(),
					DBModel.getDateFormat() + " " + DBModel.getTimeFormat());
		}
		return value;
	}

	/**
	 * The configured fields as an HTML table, for tooltips.
	 */
	public static String toHtml(ModelObject object, Map<String, String> props)
	{
		StringBuilder html = new StringBuilder("<html><table>");
		for (Map.Entry<String, String> entry : props.entrySet())
		{
			html.append("<tr><td><b>").append(entry.getKey()).append("</b></td><td>")
				.append(format(object, entry.getValue())).append("</td></tr>");
		}
		return html.append("</table></html>").toString();
	}
}

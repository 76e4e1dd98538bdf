package com.hs.util;

import java.util.List;

/**
 * String helpers shared by the client.
 */
public class StringUtilities
{
	/**
	 * Joins the texts one per line; null gives "".
	 */
	public static String join(List<String> texts)
	{
		return texts == null ? "" : String.join("\n", texts);
	}

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isNull(String text)
	{
		return text == null || text.length() == 0;
	}
}

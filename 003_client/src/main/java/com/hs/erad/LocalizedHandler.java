package com.hs.erad;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The localized texts of the client, fetched once from the server's messages page
 * (/scheduler/getmessages.jsp?cKeys=KEY1,KEY2,...), which answers one "KEY=text" line per key.
 */
public class LocalizedHandler
{
	private static final Map<String, String> m_messages = new ConcurrentHashMap<String, String>();

	/**
	 * Loads the texts of the keys; returns the server's answer, or the error when it failed
	 * (the keys then stand for their texts).
	 */
	public static String load(String serverBase, String[] keys)
	{
		try
		{
			String text = Helper.readFromURL(new URL(serverBase + "/scheduler/getmessages.jsp?cKeys="
					+ URLEncoder.encode(String.join(",", keys), StandardCharsets.UTF_8)));
			if (text != null)
			{
				Properties props = new Properties();
				props.load(new StringReader(text));
				for (String key : props.stringPropertyNames())
				{
					m_messages.put(key, props.getProperty(key));
				}
			}
			return text;
		}
		catch (IOException e)
		{
			return e.toString();
		}
	}

	/**
	 * The loaded text of the key, or the key itself when none was loaded.
	 */
	public static String getSimpleMessage(String key)
	{
		return m_messages.getOrDefault(key, key);
	}
}

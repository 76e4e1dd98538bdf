package com.hs.swingx;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The look of the widgets, loaded from a properties document: colours as r,g,b and sizes in
 * pixels. A widget falls back to its own default for any key the document lacks.
 */
public class UIProperties
{
	private static final UIProperties INSTANCE = new UIProperties();

	private final Properties m_props = new Properties();

	public static UIProperties getInstance()
	{
		return INSTANCE;
	}

	public void loadUIParameters(URL url) throws IOException
	{
		try (InputStream in = url.openStream())
		{
			m_props.load(in);
		}
	}

	public Color getColor(String key, Color defaultColor)
	{
		String value = m_props.getProperty(key);
		if (value == null)
		{
			return defaultColor;
		}
		String[] rgb = value.split(",");
		return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
	}

	public int getInt(String key, int defaultValue)
	{
		String value = m_props.getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}

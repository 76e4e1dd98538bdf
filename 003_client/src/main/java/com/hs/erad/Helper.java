package com.hs.erad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the scheduling client.
 */
public class Helper
{
	/**
	 * Reads the whole document as UTF-8 text. Returns null when the server answers that it has
	 * no such document; throws IOException when it cannot be reached.
	 */
	public static String readFromURL(URL url) throws IOException
	{
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			return null;
		}
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}

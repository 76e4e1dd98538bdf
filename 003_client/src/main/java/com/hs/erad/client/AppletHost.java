package com.hs.erad.client;

import com.hs.erad.Helper;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The host of the scheduling applet, in place of the browser plug-in: a window holding the
 * applet, with the page's applet parameters (read from the page's &lt;param&gt; tags) and a
 * context. Showing the applet's own page (/scheduler/index.jsp) re-creates the applet in this
 * JVM, as reloading the page would; any other page is logged as the page the user is sent to.
 */
@SuppressWarnings("deprecation")
class AppletHost implements AppletStub, AppletContext
{
	private static final Pattern PARAM = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final JFrame m_frame = new JFrame("Scheduling calendar");
	private final Map<String, String> m_params = new HashMap<String, String>();
	private URL m_documentBase;
	private ClientGUIApplet m_applet;

	AppletHost()
	{
		m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		m_frame.setSize(1280, 800);
	}

	/**
	 * Loads the page and starts a new applet on it, in place of the current one.
	 */
	void load(URL page) throws IOException
	{
		String html = Helper.readFromURL(page);
		if (html == null)
		{
			throw new IOException("No page at " + page);
		}
		m_documentBase = page;
		m_params.clear();
		for (Matcher m = PARAM.matcher(html); m.find();)
		{
			m_params.put(m.group(1), m.group(2));
		}
		if (m_applet != null)
		{
			m_applet.stop();
			m_applet.destroy();
			m_frame.getContentPane().remove(m_applet);
		}
		m_applet = new ClientGUIApplet();
		m_applet.setStub(this);
		m_frame.getContentPane().add(m_applet);
		m_frame.validate();
		m_frame.setVisible(true);
		m_applet.init();
		m_applet.start();
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return m_documentBase;
	}

	public URL getCodeBase()
	{
		return m_documentBase;
	}

	public String getParameter(String name)
	{
		return m_params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		return m_applet;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.<Applet>singletonList(m_applet));
	}

	public void showDocument(URL url)
	{
		if (!url.getPath().endsWith("/scheduler/index.jsp"))
		{
			System.out.println("Showing document: " + url);
			return;
		}
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				load(url);
			}
			catch (IOException e)
			{
				Registry.registerException(e);
			}
		});
	}

	public void showDocument(URL url, String target)
	{
		showDocument(url);
	}

	public void showStatus(String status)
	{
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}

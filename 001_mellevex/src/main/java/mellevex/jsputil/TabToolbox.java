/*
 * Keeps the list of start pages a user may choose as a default page, along with session helpers
 * for license state, popups and the tab header. A static block registers each tab page in two maps
 * keyed by its English title, leaving out pages whose license is not enabled and, under LDAP, the
 * preferences page. getDefaultPage, getDefaultPageURL and setDefaultPage check stored preferences
 * against those keys. ct reads a flag file and stores a status code in the session's "CT"
 * variable.
 */
package mellevex.jsputil;

import mellevex.exception.IMAcknowledgeException;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;
import mellevex.util.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

public class TabToolbox
{
	/**
	 * Maps page titles (english) to URLs.
	 */
	public static final Map<String, String> STARTPAGESMAP = new HashMap<String, String>();
	/**
	 * Maps page titles (english) to resource names.
	 */
	public static final Map<String, String> STARTPAGESRESOURCEMAP = new HashMap<String, String>();

	/**
	 * Runs once at class load, and the two maps are filled only here; the admin page depends on
	 * whether LDAP is used.
	 */
	static
	{
		addPage("tabMain", "/index.jsp");
		addPage("tabInfo", "/info/contact_us" + IMEnv.getCompTypePrefix() + ".jsp");
		if (!LdapToolbox.isLdap)
		{
			addPage("tabPreferences", "/pref/userinfo.jsp");
		}
		addPage("tabWorkList", "/cases/index.jsp");
		addPage("tabScheduling", "/scheduler/index.jsp");
		addPage("tabAdmin", "/imadmin/" + (LdapToolbox.isLdap ? "dicomsrv" : "users") + ".jsp");
		addPage("tabArchive", "/archive/index.jsp");
		addPage("tabReports", "/billing/index.jsp");
	}

	/**
	 * The key is the English text for resourceName. A null title is logged and the page is
	 * skipped. A second page with the same title replaces the first in both maps.
	 */
	private static void addPage(String resourceName, String page)
	{
		if (TabBean.isPageLicenseEnabled(page))
		{
			String propName = LocalizedMessage.getEnglishMessage(resourceName);
			if (propName == null)
			{
				Helper.ERRORLOG("Title is null for resource:" + resourceName + " ,page:" + page);
			}
			else
			{
				STARTPAGESMAP.put(propName, page);
				STARTPAGESRESOURCEMAP.put(propName, resourceName);
			}
		}
	}

	/**
	 * Turns an English title back into localized text; a title that was never registered gives
	 * null.
	 */
	public static String getDisplayed(String title)
	{
		String resourceName = STARTPAGESRESOURCEMAP.get(title);
		if (resourceName == null)
			return null;
		else
			return LocalizedMessage.getSimpleMessage(resourceName);
	}

	/**
	 * Returns a title, not a URL. A stored preference is kept only if it is a registered title. An
	 * error while reading it is logged and handled like no preference, which falls back to the
	 * default value.
	 */
	public static String getDefaultPage(String loginName)
	{
		String propName = null;
		UserPreferences up = new UserPreferences(loginName);
		up.load();
		try
		{
			propName = up.getPreference("default_page");
		}
		catch (Throwable e)
		{
			Helper.ERRORLOG("TabToolbox.getDefaultPage", Helper.toString(e));
		}
		if (propName != null && STARTPAGESMAP.containsKey(propName))
		{
			return propName;
		}
		else
		{
			return UserPreferences.getDefaultValue("default_page");
		}
	}

	/**
	 * Gives null when the chosen title, including the fallback default, has no entry in
	 * STARTPAGESMAP.
	 */
	public static String getDefaultPageURL(String loginName)
	{
		return STARTPAGESMAP.get(getDefaultPage(loginName));
	}

	/**
	 * A null or unregistered title is replaced by the default value before saving, so an unknown
	 * title is never stored.
	 */
	public static void setDefaultPage(String loginName, String propName)
	{
		UserPreferences up = new UserPreferences(loginName);
		up.load();
		if (propName != null && STARTPAGESMAP.containsKey(propName))
		{
			up.setPreference("default_page", propName);
		}
		else
		{
			Helper.DEBUG("TabToolbox.setDefaultPage", "Invalid page: " + propName);
			up.setPreference("default_page", UserPreferences.getDefaultValue("default_page"));
		}
		up.save();
	}

	protected static Syslog m_logger = new Syslog("TabToolbox:", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	protected static final boolean DEBUG = false;

	static protected void DEBUG(String s)
	{
		if (DEBUG)
		{
			Helper.DEBUG("TabToolbox", s);
		}
	}

	public static void checkLicense(IMSession _session) throws IMException, java.io.IOException
	{
		TabBean.checkLicense(_session, false);
	}

	/**
	 * Runs checkLicense first, then tests the bits of flags against the session's CTFlags number
	 * and returns true if any bit matches. Example: CTFlags 6 with flags 4 gives true, and with
	 * flags 1 gives false.
	 */
	public static boolean hasLicense(IMSession _session, int flags) throws IMException, java.io.IOException
	{
		checkLicense(_session);
		return (Integer.parseInt(_session.sessionVariables.getProperty("CTFlags")) & flags) > 0;
	}

	//Check if cryptotoken or licenseserver is available or a grace period ocurred
	public static void ct(IMSession _session)
	{
		String flagFile = IMEnvBase.getEnv("CT_FLAG_FILE");
		String g_t = IMEnvBase.getEnv("CERTIFICATE_GRACE_OVER");
		String g_t2 = IMEnvBase.getEnv("CERTIFICATE_START_WARNING");
		int graceTime = 5;
		int graceTime2 = 5;

		try
		{
			graceTime = Integer.parseInt(g_t);
		}
		catch (Throwable t)
		{ }
		try
		{
			graceTime2 = Integer.parseInt(g_t2);
		}
		catch (Throwable t)
		{ }
		// The warning threshold is negated so it can be compared with negative flag values.
		graceTime2 = -graceTime2;

		if (flagFile != null)
		{
			File f = new File(flagFile);
			if (!f.exists())
			{
				_session.sessionVariables.setProperty("CT", "err");
			}
			else
			{
				// A flag file last modified more than three days ago counts as an error.
				long aDay = 24 * 60 * 60 * 1000;
				long now = System.currentTimeMillis();
				long fileCreated = f.lastModified();
				long refresh = 3 * aDay;
				long diff = now - fileCreated;

				if (diff > refresh)
				{
					_session.sessionVariables.setProperty("CT", "err");
				}
				else
				{
					String flag = Helper.readTextFile(flagFile);

					if (flag == null || !flag.startsWith("-ct-"))
					{
						_session.sessionVariables.setProperty("CT", "err");
					}
					else
					{
						flag = flag.substring(4);
						if ("".equals(flag))
						{
							_session.sessionVariables.setProperty("CT", "err");
						}
						else
						{
							try
							{
								int nFlag = Integer.parseInt(flag.trim());
								// The file must read "-ct-N"; a missing env value leaves each
								// threshold at 5. With the defaults, N=-3 gives "we-3", N=2 gives
								// "gp2", N=9 gives "over9", and N=0 or N=-7 gives "ok0" or "ok-7".
								// A missing prefix, an empty N or a non-integer N gives "err".
								if (nFlag >= graceTime2 && nFlag != 0)
								{

									if (nFlag < 0)
									{
										_session.sessionVariables.setProperty("CT", "we" + flag.trim());
									}
									else if (nFlag <= graceTime)
									{
										_session.sessionVariables.setProperty("CT", "gp" + flag.trim());
									}
									else
									{
										_session.sessionVariables.setProperty("CT", "over" + String.valueOf(nFlag));
									}
								}
								else
								{
									_session.sessionVariables.setProperty("CT", "ok" + flag.trim());
								}
							}
							catch (Throwable t)
							{
								_session.sessionVariables.setProperty("CT", "err");
							}
						}
					}
				}
			}
		}
		else
		{
			// With no CT_FLAG_FILE configured, "-0" is stored instead of a status.
			_session.sessionVariables.setProperty("CT", "-0");
		}
	}

	//	Writes the popup script include and the favicon link.
	public static void writeIMpopup(JspWriter out) throws IOException
	{
		PrintWriter pw = new PrintWriter(out);
		JSHelper.printJsInclude(out, "/cases/js/imPopup.js");
		pw.println("\n<link rel=\"shortcut icon\" href=\"/favicon.ico\" type=\"image/x-icon\">");
	}

	public static void writeHeader(IMSession _session, String page) throws Exception
	{
		// Expects a TabBean to have been stored in sessionStuff under "tabbean" before this call.
		TabBean tb = (TabBean) _session.sessionStuff.get("tabbean");

		tb.writeHeader(_session, page);

	}

	public static void makeTabs(IMSession _session, TabBean tb, String currentPage, String bgColor) throws Exception
	{
		// Runs the acknowledge check first; if it throws, no tabs are written.
		IMAcknowledgeException.throwIfNeeded(_session, currentPage);
		tb.makeTabs(_session, currentPage, bgColor);
	}

}

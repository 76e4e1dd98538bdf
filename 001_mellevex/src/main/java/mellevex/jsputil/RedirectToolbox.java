/*
 * Builds the URLs and query strings that send a user session on to another device in the device
 * hierarchy, mainly for studies, orders and attachments. When the class loads, a static block
 * fills four Properties tables, keyed by device id, from the target table rows of TYPE 'C' and
 * from each device's local IP config file; readConfig can be called again to reload them. The
 * study, order and owner lookups each pick a device id and pass it, with the session's regIP, to
 * getURL. getURL then picks either the host URL or the database-host URL for that device.
 * getRedirectParams builds the parameter string carried over to the target host.
 */
package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class RedirectToolbox {
	protected static final boolean DEBUG = false;
	static protected Syslog m_logger = new Syslog("RedirectToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	/**
	 * readConfig replaces all four tables with new objects before it queries the database, so a
	 * failed load leaves them empty or only partly filled.
	 */
	static Properties configs = null;
	static Properties hosts = null;
	static Properties dbHosts = null;
	static Properties locals = null;

	// Parameters kept from original request
	static final HashSet<String> PARENT_SESSION_PARAM_NAMES = new HashSet<String>(Arrays.asList(new String[]{
			"ParentSession"
	}));
    // Parameters not passed to redirected host because they will have new values
    static final HashSet<String> REDIRECT_EXCEPT_PARAM_NAMES = new HashSet<String>(Arrays.asList(new String[]{
        "sessionid","ParentSession","r_setc"
    }));

	/**
	 * Fills the tables once at class load so the static lookups below can read them; errors are
	 * logged inside readConfig and not rethrown.
	 */
	static
	{
		readConfig();
	}

    static protected void DEBUG(String s)
    {
        if(DEBUG)
        {
            Helper.DEBUG("RedirectToolbox",s);
        }
    }

	static public Set<String> getParentSessionParamNames()
	{
		return PARENT_SESSION_PARAM_NAMES;
	}
	
	/**
	 * Takes the parameters from imRequest when it is set, otherwise from the servlet request, and
	 * leaves out the three names in REDIRECT_EXCEPT_PARAM_NAMES. The result always starts with
	 * ParentSession set to this session's id. RefererHost pointing back at this host is added only
	 * when the request has none, so a chain of redirects keeps the first referer. Example: sid
	 * abc, request x=1 with no RefererHost gives ParentSession=abc&RefererHost=<encoded host>&x=1.
	 */
	static public String getRedirectParams(final IMSession session) 
	{
		String params = null;
		boolean has_referer = false;
		if( session.imRequest == null )
		{
			params = Helper.passParamsExcept(session.request, REDIRECT_EXCEPT_PARAM_NAMES);
			has_referer = session.request.getParameter("RefererHost") != null;
		}
		else
		{
			params = Helper.passParamsExcept(session.imRequest, REDIRECT_EXCEPT_PARAM_NAMES);
			has_referer = session.imRequest.getVal("RefererHost") != null;
		}

		StringBuilder sb = new StringBuilder(256);
		sb.append("ParentSession=").append(session._sid);
		if( ! has_referer )
			sb.append("&RefererHost=").append(getThisHostEnc(session));
		// An empty pass-through string adds nothing, so the result never ends in a bare "&".
		if( ! "".equals(params) )
		{
			sb.append("&").append(params);
		}
		return sb.toString();
	}
	
	static public synchronized void readConfig() {
		try
		{
			// contents of the local IP configuration file per device
			configs = new Properties();
			// host list contains link to host provided in device config files
			hosts = new Properties();
			// host list contains accessible host found in DB
			dbHosts = new Properties();
			// Local hosts list
			locals = new Properties();
			// check for nonstandard ports
			String http_port = "";
			String https_port = "";
			int https_port_num = 0;
			// A missing or unparseable port leaves the number at 0, and 0 or the default port
			// gives an empty suffix. Example: HTTPS_PORT=8443 gives ":8443", while 443 gives "".
			try {
				https_port_num = Integer.parseInt(IMEnvBase.getEnv("HTTPS_PORT"));
			}
			catch(Throwable t){}
			if ( https_port_num > 0 && https_port_num != 443)
				https_port = ":" + https_port_num;
			int http_port_num = 0;
			try {
				http_port_num = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"));
			}
			catch(Throwable t){}
			if ( http_port_num > 0 && http_port_num != 80)
				http_port = ":" + http_port_num;

			// load db stuff
			ResultSet rs = IMEnv.getDB().prepareStatement("select ID, HOSTNAME from "+IMEnvBase.getEnv("TARGETTBL")+" where TYPE='C'").executeQuery();
			while(rs.next())
			{
				String id = rs.getString("ID");
				String name = rs.getString("HOSTNAME");
				DEBUG("readConfig: id="+id + ", hostname="+name);
				hosts.setProperty(id, "http://"+name + http_port);
				String proto = DicomToolbox.getDefaultRedirProtocol(id);
				String port = "https".equals(proto) ? https_port : http_port;
				dbHosts.setProperty(id, proto+"://"+name + port);

				// When this file is missing, the device has no configs entry and keeps the http
				// URL built above.
				String s = Helper.readTextFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/"+id+"_localIPs.cfg" );
				if ( s != null ) 
				{
					configs.setProperty(id, s);

					//check for different servername for this device
					StringTokenizer st = new StringTokenizer(s, "\n");
					while (st.hasMoreTokens()) 
					{
						String line = st.nextToken().trim();
						// "# Host:" is 7 characters long and "# ServerLocal:" is 14, so each
						// substring keeps only the value. The Host value replaces the hosts entry
						// as written, with no protocol or port added, and when a line repeats, the
						// last one wins.
						if (line.startsWith("# Host:")){
				                    String host_name = line.substring( 7 ).trim();
						    hosts.setProperty(id, host_name);
						}
						if (line.startsWith("# ServerLocal:")){
						    String server_local = line.substring(14).trim();
						    locals.setProperty(id,server_local);
						}
					}
				}
			}
			// Closes the statement behind rs; if an earlier step throws, the catch below only logs
			// the error.
			rs.getStatement().close();
		} catch(Throwable t) {
			Helper.ERRORLOG("RedirectToolbox.readConfig", Helper.throwable2String(t));
		}
	}
	
	static public String getThisHostEnc(final IMSession session) 
	{
		return Helper.URLEncode(session.httpx_host);
	}

	static public String getReferringHost(IMSession session) throws IMException, SQLException
	{
		if ( session.isParentSession )
		{
			String ref = session.imRequest.getVal("RefererHost");
			// fall back to the Referer header, checking both spellings
			if(ref == null)
			ref = session.request.getHeader("Referer");
			if(ref == null)
			ref = session.request.getHeader("referer");
			if(null != ref )
			{
				Syslog.debugLog("RedirectToolbox", "getReferringHost("+session._sid+") returns "+ref.split("/")[0]+"//"+ref.split("/")[2]);
				return ref.split("/")[0]+"//"+ref.split("/")[2];
			}
			// RefererHost is not present.
			// We return the master host URL then.
			ResultSet mrs = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from "+IMEnvBase.getEnv("TARGETTBL")+" where TYPE='P'").executeQuery();
			if( ! mrs.next() )
			{
				mrs.getStatement().close();
				return "";
			}
			String master = mrs.getString("HOST");
			boolean master_secure = "S".equals(mrs.getString("PROTOCOL"));
			mrs.getStatement().close();
			return (master_secure?"https://":"http://")+master;
		}
		// Every other session should not be asking this anyway, should be using
		// RedirectToolbox.getURL(). So we just return empty string...
		return "";
	}
	
	static public boolean isDbOnly() throws IMException
	{
        return DotcomConfig.selfDevice().isDbOnly();
	}

	/**
	 * A missing save device and an IMException both give "". The suid passed to getURL is null, so
	 * no forwarding check is made.
	 */
	static public String getRedirectForOrder(IMSession session, String orderNum)
	{
		try
		{
			String saveDevice = Dotcom.getSaveDeviceForOrder(orderNum);
			if ( saveDevice == null )
				return "";
			return getURL(saveDevice,session.regIP,null);
		}
		catch(IMException e)
		{
			return "";
		}
	}
	/**
	 * Returns null when the study has no owner device, or when onlySubordinates is set and the
	 * owner is not a child of this device.
	 */
	static public String getRedirectToOwner(IMSession session, String sUID, boolean onlySubordinates) throws IMException
	{
		StoreState ss = new StoreState(sUID);
		ss.load();
		final String device = ss.getOwnerDevice();
		if ( device == null )
			return null;
		if( onlySubordinates && ! DotcomConfig.selfDevice().isChild(device) )
			return null;
		return getURL(device,session.regIP,null);
	}

	/**
	 * Only a database-only device redirects a study; on any other device this returns null.
	 */
	static public String getRedirectForStudy(IMSession session, String sUID) throws IMException
	{
		if(DotcomConfig.selfDevice().isDbOnly())
		{
			return getClosestRedirectForStudy(session, sUID);
		}
		return null;
	}

	static public String getClosestRedirectForStudy(IMSession session, String sUID) throws IMException
	{
		return getURL(getClosestRedirectHostForStudy(session, sUID),session.regIP,sUID);
	}
	
	static public String getClosestRedirectHostForStudy(IMSession session, String sUID) throws IMException
	{
		return getClosestRedirectHostForStudy(session, sUID, DotcomConfig.selfDevice().isDbOnly());
	}

	/**
	 * A device counts as down for as long as a file named <hostId>.down exists in the VAR
	 * directory.
	 */
	static public boolean isDown(String hostId)
	{
		File downFile = new File(IMEnvBase.getEnv("VAR")+"/"+hostId+".down");
		return downFile.exists();
	}

	/**
	 * A candidate must be a child of this device. On a database-only device that is enough.
	 * Otherwise the client's regIP must pass LocalIp.isLocalCore against the device's config text,
	 * the study must not be forwarding to the device, and the device must not be marked down. The
	 * owner is tested first. After it, StagedDevices is split on whitespace and each entry is
	 * tested in order. "NULL" is the value used when an attribute is absent.
	 */
	static public String getClosestRedirectHostForStudy(IMSession session, String sUID, boolean isDbOnly) throws IMException
	{
		StoreState ss = new StoreState(sUID);
		ss.load();
		final String myOwner = ss.getAttribute("OwnerDevice","NULL");
		final String stagedDevices = ss.getAttribute("StagedDevices","NULL");
		DotcomDevice d = DotcomConfig.selfDevice();
		if ( d == null )
		{
			throw new IMException("The dotcom configuration file does not contain information on current device");
		}

		// Prefers the owner device, then the first suitable staged device; returns null if none fits
		if ( d.isChild(myOwner) && (isDbOnly ||
			    (LocalIp.isLocalCore(session.regIP, configs.getProperty(myOwner))
			    && ! isStudyForwardingTo(sUID,myOwner)
			    && ! isDown(myOwner))))
			return myOwner;

		if ( ! "NULL".equals(stagedDevices) )
		{
			StringTokenizer st = new StringTokenizer(stagedDevices);
			while (st.hasMoreTokens()) 
			{
				final String t = st.nextToken();
				if( d.isChild(t) && (isDbOnly ||
				    (LocalIp.isLocalCore(session.regIP, configs.getProperty(t))
				    && ! isStudyForwardingTo(sUID,t)
				    && ! isDown(t))))
					return t;
			}
		}

		return null;
	}

	//Returns the URL to redirect an attachment to, or null if the order belongs to this device
	static public String getOrderAttachmentRedirect(IMSession session, String sUID) throws IMException
	{
			StoreState ss = new StoreState(sUID);
			ss.load();
			final String saveDevice = ss.getAttribute("SourceDevice");
			if ( saveDevice == null )
			{
				// A study with no SourceDevice attribute is refused here rather than served
				// locally.
				throw new IMException("Pre-existing order");
			}
			// If it belongs to SELF then this request can go to SELF
			if( DotcomConfig.selfId().equals(saveDevice) )
			{
				return null;
			}
			if( DotcomConfig.getConfig().getDevice(saveDevice) == null )
			{
				throw new IMException("Device "+saveDevice+" not found in hierarchy");
			}

			// The redirect targets the next server on the path towards saveDevice, not saveDevice
			// itself.
			String serverNameTowards = DotcomConfig.getConfig().getServerNameTowards(saveDevice);

			// If the path towards saveDevice goes up the hierarchy, redirection is not possible.
			if( DotcomConfig.selfDevice().isParent(serverNameTowards) )
			{
				throw new IMException(saveDevice+" is higher in the hierarchy - redirection is not supported");
			}
			return getURL(serverNameTowards,session.regIP,sUID);
	}

	/**
	 * LOCAL when this device has a scheduler. NONE for a device that is not database-only, or when
	 * a scheduler exists higher up. In the remaining case the result is REDIRECT only when the
	 * study row has a non-empty ORDERNUM; a missing row or an empty value gives NONE.
	 */
	static public AVAILABILITY getSchedulerAvailability(String sUID) throws IMException, SQLException
	{
		final DotcomDevice device = DotcomConfig.selfDevice();
		if ( device.hasScheduler() )
		{
			return AVAILABILITY.LOCAL;
		}
		else if ( ! device.isDbOnly() )
		{
			return AVAILABILITY.NONE;
		}
		else if ( DotcomConfig.getConfig().hasSchedulerAbove() )
		{
			return AVAILABILITY.NONE;
		}
		else
		{
			String orderNum = null;
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select ORDERNUM from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?"))
			{
				ps.setString(1, sUID);
				ResultSet rs = ps.executeQuery();
				if(rs.next())
				{
					orderNum = rs.getString("ORDERNUM");
				}
				rs.close();
			}
			if (orderNum != null && ! "".equals(orderNum))
			{
				return AVAILABILITY.REDIRECT;
			}
			return AVAILABILITY.NONE;
		}
	}

	/**
	 * Only REDIRECT leads to a lookup, and that lookup can still return null when no child device
	 * qualifies.
	 */
	static public String getAttachmentRedirect(IMSession session, String sUID) throws IMException, SQLException
	{
		final AVAILABILITY sa = getSchedulerAvailability(sUID);
		if(sa != AVAILABILITY.REDIRECT)
		{
			return null;
		}
		else
		{
			return getClosestRedirectForStudy(session, sUID);
		}
	}

	/**
	 * Looks for the study's reference data under both the plain sUID path and its hashed path, and
	 * uses only the paths that exist; if neither exists, it returns false. grep exits 0 on a
	 * match, 1 on no match and above 1 on an error. The method returns true for everything except
	 * 1, so a grep failure also counts as forwarding.
	 */
	static public boolean isStudyForwardingTo(final String sUID, final String deviceId) 
	{
		String oneFile = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + sUID;
		if ( ! new File(oneFile).exists() )
			oneFile = "";
		String hashedFile = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + DirHash.getHashed(sUID);
		if ( ! new File(hashedFile).exists() ) 
		{
			if( oneFile.length() == 0 )
			{
				Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Reference directory in OBJECTFILE not found!");
				return false;
			}
			else
			{
				hashedFile = "";
			}
		}
		// will search for REFERRER="forward_DEVID" and REFERRER=autoforward
		// in any file found in both OBJECTFILE paths
		List<String> cmd = new ArrayList();
		cmd.add("grep");
		cmd.add("-r");
		cmd.add("-e");
		cmd.add("^REFERRER=\"forward_"+deviceId+"\"");
		cmd.add("-e");
		cmd.add("^REFERRER=\"autoforward\"");
		if( oneFile.length() > 0 )
		{
			cmd.add(oneFile);
		}
		if( hashedFile.length() > 0 )
		{
			cmd.add(hashedFile);
		}
		RunCommandResult result = Helper.runCommandEx(cmd.toArray(new String[0]), null);
		if( result.getExitCode() > 1 )
		{
			Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Grepping failed ("+result.getExitCode()+"): "+result.getError());
		}
		return result.getExitCode() != 1;
	}

	/**
	 * A null deviceId gives null. The client counts as local when regIP passes LocalIp.isLocalCore
	 * against the device's config text and, when a study is given, the study is not forwarding to
	 * that device. A local client, or any client on a device that is not database-only, gets the
	 * hosts URL; a non-local client on a database-only device gets the dbHosts URL. If the
	 * selfDevice check throws, the hosts URL is kept. A device missing from the tables gives null.
	 */
	static public String getURL(final String deviceId, final String regIP, final String suid)
	{
		Helper.DEBUG("RedirectToolbox.getURL", "called with host="+deviceId+" regIP="+regIP+" study="+suid);
		if(deviceId == null)
		{
			return null;
		}
		// no study means redirection for new study - no forwarding check needed
		boolean isLocal = LocalIp.isLocalCore(regIP,configs.getProperty(deviceId)) 
		    && (suid == null || ! isStudyForwardingTo(suid,deviceId));
		String ret = hosts.getProperty(deviceId);
		try
		{
			if ( ! isLocal && DotcomConfig.selfDevice().isDbOnly() )
				ret = dbHosts.getProperty(deviceId);
		}
		catch( IMException e )
		{
			Helper.DEBUG("RedirectToolbox.getURL", Helper.throwable2String(e));
		}
		DEBUG("getURL: host="+deviceId+" URL="+ret);
		if ( ret == null ) DEBUG(Helper.props2String(hosts));
		return ret;
	}

	/**
	 * A null device counts as local. On a database-only device the answer is the LocalIp check. On
	 * any other device it is true unless the device's ServerLocal line is exactly "false", so a
	 * device with no such line counts as local.
	 */
	static public boolean isRedirectLocalByDefault(IMSession session, String deviceId) throws IMException
	{
		if(deviceId == null) return true;
		if(isDbOnly())
			return LocalIp.isLocalCore(session.regIP,configs.getProperty(deviceId));
		return !"false".equals(locals.getProperty(deviceId));
	}

}

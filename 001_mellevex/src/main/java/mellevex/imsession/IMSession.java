package mellevex.imsession;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.MultipartRequest;

/**
 * The state of one user's request that the pages hand to the toolboxes. Each page builds it
 * (WEB-INF/imsession.jspf) from its request, response and writer; the user and the rights come
 * from the servlet container's login, the session variables and the session's objects live in the
 * HTTP session.
 */
public class IMSession {

	private static final String RIGHT_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	public HttpServletRequest request;
	/** The request's parameters. */
	public IMRequest imRequest;
	public HttpServletResponse response;
	public JspWriter out;
	private MultipartRequest m_mpRequest;

	/** The login of the user. */
	public String regID;
	/** The user's right letters ("A" = administrator): the one-letter roles of the login. */
	public String regRights;
	/** The client's IP address. */
	public String regIP;
	/** The browser's name (User-Agent). */
	public String userAgent;
	/** The id of the HTTP session. */
	public String _sid;
	/** This server's base URL, scheme included. */
	public String httpx_host;
	/** Whether the user came from the parent server (the request carries ParentSession). */
	public boolean isParentSession;

	/** The session's variables (CT, CTFlags …). */
	public Properties sessionVariables;
	/** The session's objects ("tabbean" …). */
	public Map<String, Object> sessionStuff;
	/** The tabs of the pages: sessionStuff "tabbean". */
	public TabBean tabbean;

	/**
	 * An empty session, whose fields the caller sets.
	 */
	public IMSession() {
	}

	@SuppressWarnings("unchecked")
	public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
		this.request = request;
		this.response = response;
		this.out = out;
		imRequest = new IMRequest();
		request.getParameterMap().forEach(imRequest::setVals);
		imRequest.m_context = request.getParameter("cContext");
		isParentSession = request.getParameter("ParentSession") != null;
		regID = request.getRemoteUser();
		regIP = request.getRemoteAddr();
		userAgent = request.getHeader("User-Agent");
		httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
		StringBuilder rights = new StringBuilder();
		for (char right : RIGHT_LETTERS.toCharArray()) {
			if (request.isUserInRole(String.valueOf(right))) {
				rights.append(right);
			}
		}
		regRights = rights.toString();
		HttpSession session = request.getSession();
		_sid = session.getId();
		sessionStuff = (Map<String, Object>) session.getAttribute("sessionStuff");
		if (sessionStuff == null) {
			session.setAttribute("sessionStuff", sessionStuff = new HashMap<>());
		}
		sessionVariables = (Properties) sessionStuff.computeIfAbsent("sessionVariables", k -> new Properties());
		tabbean = (TabBean) sessionStuff.computeIfAbsent("tabbean", k -> new TabBean());
	}

	/**
	 * @return the user whose profile (lists, preferences) the pages use: the user's own
	 */
	public String getProfileUser() {
		return regID;
	}

	/**
	 * @return whether studies open through the GetPbs servlet (setting GETPBS_SERVLET true) rather
	 *         than the getpbs.jsp page
	 */
	public static boolean isGetPbsServlet() {
		return "true".equals(IMEnvBase.getEnv("GETPBS_SERVLET"));
	}

	/**
	 * @return whether the browser's name (User-Agent) contains the text
	 */
	public boolean isAgent(String agent) {
		String userAgent = request.getHeader("User-Agent");
		return userAgent != null && userAgent.contains(agent);
	}

	/**
	 * @return whether the browser is Netscape 4, which does not follow a redirect after a post
	 */
	public boolean isNetscape() {
		return isAgent("Mozilla/4") && !isAgent("compatible");
	}

	/**
	 * @return the request's parameters as a posted (multipart) form gives them, read on first use
	 */
	public MultipartRequest getMpRequest() throws IOException {
		if (m_mpRequest == null) {
			m_mpRequest = new MultipartRequest(request);
		}
		return m_mpRequest;
	}

	/**
	 * @return whether the user has the right with this letter
	 */
	public boolean hasRight(String right) {
		return regRights.contains(right);
	}

	/**
	 * @return the user's property: the field's column (e.g. UGRP the group) in the user's row of
	 *         the users table ($ACCESSTBL), null when unset or unknown
	 */
	public String getUserProp(String colid) {
		String column = IMBaseFieldManager.staticGetDbName(colid);
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?")) {
			ps.setString(1, regID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(column == null ? colid : column) : null;
			}
		} catch (SQLException e) {
			return null;
		}
	}
}

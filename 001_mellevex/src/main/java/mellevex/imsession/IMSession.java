package mellevex.imsession;

import javax.servlet.http.HttpServletRequest;

import mellevex.http.IMRequest;

/**
 * The state of one user's request that the pages hand to the toolboxes.
 */
public class IMSession {

	public HttpServletRequest request;
	/** The request's parameters. */
	public IMRequest imRequest;
	/** The client's IP address. */
	public String regIP;
	/** The id of the HTTP session. */
	public String _sid;
	/** This server's base URL, scheme included. */
	public String httpx_host;
	/** Whether the user came from the parent server (the request carries ParentSession). */
	public boolean isParentSession;
}

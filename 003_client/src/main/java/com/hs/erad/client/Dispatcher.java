package com.hs.erad.client;

/**
 * The client's link to the page that holds it: its parameters and the page the user goes to.
 */
public interface Dispatcher
{
	/** Sends the user to the absolute URL. */
	void redirectTo(String absoluteUrl);

	/** The parameter of the client's page. */
	String getParameter(String key);
}

package com.hs.erad.client;

import java.util.List;

/**
 * Shows validation warnings and errors of the server to the user.
 */
public interface WarningsListener
{
	/** Returns true when the user goes on despite the warnings. */
	boolean warn(List<String> warnings);

	void error(List<String> errors);

	void error(String message);
}

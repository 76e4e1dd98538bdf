package com.hs.erad.client;

import java.util.Collection;

/**
 * Receives the orders and the result of each server response.
 */
public interface ResultListener
{
	/**
	 * A response to the latest request: the order table (or an empty or null one), whether the
	 * worklists changed, and whether the server asks for a reload.
	 */
	void resultsReady(long serverTime, String result, Collection table, boolean listsChanged, boolean reload);

	/** A response reported outside the request order, e.g. a failed request. */
	void asyncResultsReady(long serverTime, String result, Collection table);
}

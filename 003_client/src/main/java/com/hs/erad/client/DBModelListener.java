package com.hs.erad.client;

/**
 * Notified when the orders or the selected worklist of the DBModel change.
 */
public interface DBModelListener
{
	void modelChanged();

	void selectedListChanged();
}

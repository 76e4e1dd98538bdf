package com.hs.erad.model;

/**
 * The state of an order row: waiting for a slot, placed in the calendar, or a block that
 * reserves calendar time without a patient.
 */
public enum OrderStatus
{
	UNSCHEDULED, SCHEDULED, BLOCK;

	public boolean isScheduled()
	{
		return this != UNSCHEDULED;
	}
}

package com.hs.erad.model;

/**
 * A device that examinations are scheduled on: a room of a facility.
 */
public interface ModalityInterface
{
	String getId();

	String getName();

	long getFacilityId();

	String getRoom();

	/** True when the modality can perform the procedure. */
	boolean canPerform(Procedure procedure);

	/** Start of the operating hours, in minutes of the day. */
	int getOperatingFrom();

	/** End of the operating hours, in minutes of the day. */
	int getOperatingTo();
}

package com.hs.erad.model;

import java.util.Arrays;
import java.util.Map;

/**
 * A modality row of the server: id, name, facilityId, room, procedures (ids separated by ','),
 * from and to (operating hours, HH:mm).
 */
public class Modality extends ModelObject implements ModalityInterface
{
	public Modality(Map<String, String> values)
	{
		super(values);
	}

	public long getFacilityId()
	{
		return getLong("facilityId");
	}

	public String getRoom()
	{
		return get("room");
	}

	public boolean canPerform(Procedure procedure)
	{
		return procedure != null && Arrays.asList(get("procedures").split(",")).contains(procedure.getId());
	}

	public int getOperatingFrom()
	{
		return minutes(get("from"), 0);
	}

	public int getOperatingTo()
	{
		return minutes(get("to"), 24 * 60);
	}

	private static int minutes(String hhmm, int defaultValue)
	{
		String[] parts = hhmm.split(":");
		return parts.length < 2 ? defaultValue : Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}

	@Override
	public String toString()
	{
		return getName() + " (" + getRoom() + ")";
	}
}

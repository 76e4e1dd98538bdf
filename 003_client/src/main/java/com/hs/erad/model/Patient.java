package com.hs.erad.model;

import java.util.Map;

/**
 * The patient of an order, read from the order's row: patientId, patientName (components
 * separated by '^'), birthDate, sex.
 */
public class Patient extends ModelObject
{
	public Patient(Map<String, String> values)
	{
		super(values);
	}

	@Override
	public String getId()
	{
		return get("patientId");
	}

	public String getPatientName()
	{
		return get("patientName");
	}
}

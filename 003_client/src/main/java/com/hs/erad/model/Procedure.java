package com.hs.erad.model;

import java.util.Map;

/**
 * A procedure row of the server (columns id, name, duration in minutes).
 */
public class Procedure extends ModelObject
{
	public Procedure(Map<String, String> values)
	{
		super(values);
	}
}

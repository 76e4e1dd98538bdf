package com.hs.erad.model;

import java.util.Map;

/**
 * A facility row of the server (columns id, name).
 */
public class Facility extends ModelObject
{
	public Facility(Map<String, String> values)
	{
		super(values);
	}
}

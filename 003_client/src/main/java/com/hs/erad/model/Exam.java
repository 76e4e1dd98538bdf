package com.hs.erad.model;

import java.util.Map;

/**
 * An exam row of the server (columns id, the devproc id a block is created for; name;
 * blockable, true when a block may be reserved for it).
 */
public class Exam extends ModelObject
{
	public Exam(Map<String, String> values)
	{
		super(values);
	}

	public boolean isBlockable()
	{
		return "true".equals(get("blockable"));
	}
}

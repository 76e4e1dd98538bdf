package com.hs.erad.model;

import java.util.Map;

/**
 * A reason row of the server; the reasons themselves arrive in the reasons area.
 */
public class Reason extends ModelObject
{
	public Reason(Map<String, String> values)
	{
		super(values);
	}
}

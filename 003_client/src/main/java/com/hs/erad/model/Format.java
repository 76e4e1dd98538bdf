package com.hs.erad.model;

import java.util.Map;

/**
 * A format row of the server; the formats themselves arrive in the response areas.
 */
public class Format extends ModelObject
{
	public Format(Map<String, String> values)
	{
		super(values);
	}
}

package com.hs.util;

/**
 * A check state with a third value for "partly": a parent whose children disagree.
 */
public enum ThreeStateBoolean
{
	TRUE, FALSE, PARTIAL;

	/**
	 * Equal states keep their value; differing states give PARTIAL.
	 */
	public ThreeStateBoolean and(ThreeStateBoolean other)
	{
		return this == other ? this : PARTIAL;
	}

	/**
	 * The state a click moves to: TRUE becomes FALSE, anything else TRUE.
	 */
	public ThreeStateBoolean nextBooleanState()
	{
		return this == TRUE ? FALSE : TRUE;
	}
}

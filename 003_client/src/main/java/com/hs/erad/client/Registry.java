package com.hs.erad.client;

/**
 * Where the client reports errors it cannot show: they are written to the error stream.
 */
public class Registry
{
	public static void registerException(Throwable t)
	{
		System.err.println("Registry: " + t);
	}

	public static void registerException(String message)
	{
		System.err.println("Registry: " + message);
	}
}

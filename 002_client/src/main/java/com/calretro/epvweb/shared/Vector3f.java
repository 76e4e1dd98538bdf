package com.calretro.epvweb.shared;

/**
 * A point or direction in 3D, or a colour with its components 0..1 in x, y and z.
 */
public class Vector3f
{
	public float x, y, z;

	public Vector3f(float _x, float _y, float _z)
	{
		x = _x;
		y = _y;
		z = _z;
	}
}

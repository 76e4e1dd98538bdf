package com.calretro.epvweb.shared;

/**
 * A 4x4 transform stored row-major in data[16]: element (row, column) is data[row*4+column], so
 * the translation is in data[3], data[7] and data[11].
 */
public class Matrix4x4f
{
	public float[] data = new float[16];

	/**
	 * The identity.
	 */
	public Matrix4x4f()
	{
		data[0] = data[5] = data[10] = data[15] = 1.0f;
	}

	public Matrix4x4f(Matrix4x4f m)
	{
		System.arraycopy(m.data, 0, data, 0, 16);
	}

	/**
	 * Returns this times m, so the result applies m first and then this.
	 */
	public Matrix4x4f multiply(Matrix4x4f m)
	{
		Matrix4x4f res = new Matrix4x4f();
		for(int row=0;row<4;row++)
			for(int col=0;col<4;col++)
			{
				float sum = 0;
				for(int k=0;k<4;k++) sum += data[row*4+k] * m.data[k*4+col];
				res.data[row*4+col] = sum;
			}
		return res;
	}

	/**
	 * Transforms the point (p, 1) and divides by the resulting w.
	 */
	public Vector3f tra_h(Vector3f p)
	{
		float[] r = new float[4];
		for(int row=0;row<4;row++)
			r[row] = data[row*4]*p.x + data[row*4+1]*p.y + data[row*4+2]*p.z + data[row*4+3];
		return new Vector3f(r[0]/r[3], r[1]/r[3], r[2]/r[3]);
	}
}

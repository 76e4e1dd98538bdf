package com.calretro.epvweb.shared;

/**
 * One block of a volume: where its unit square lies in the world and in its texture, its voxel
 * data once downloaded, and the renderer's cache built from that data.
 */
public class BlockDescriptor
{
	public Matrix4x4f UnitsToWorldCoords;
	public Matrix4x4f UnitsToTextureCoords;
	public Vector3f texture_size;

	/**
	 * The voxel data, null until the block is downloaded. With pData2 0 it is raw pixel data whose
	 * first channel carries the bytes, with 1 a base64 string and with 2 the image made from it.
	 */
	public Object pData = null;
	public int pData2 = 0;

	/**
	 * The renderer's cache for this block, built for the window/level stored with CachedWL.
	 */
	public Object pCache = null;
	float m_fCachedWindow = Float.NaN;
	float m_fCachedLevel = Float.NaN;

	public BlockDescriptor(Matrix4x4f unitsToWorld, Matrix4x4f unitsToTexture, Vector3f textureSize)
	{
		UnitsToWorldCoords = unitsToWorld;
		UnitsToTextureCoords = unitsToTexture;
		texture_size = textureSize;
	}

	public boolean IsDownloaded() { return pData != null; }

	public boolean IsCachedWL(float window, float level)
	{
		return pCache != null && m_fCachedWindow == window && m_fCachedLevel == level;
	}

	public void CachedWL(float window, float level)
	{
		m_fCachedWindow = window;
		m_fCachedLevel = level;
	}
}

package com.calretro.epvweb.shared;

/**
 * A volume of voxels held in blocks, each downloaded on its own.
 */
public class JVolume
{
	BlockDescriptor[] m_aBlocks;

	public JVolume(BlockDescriptor[] blocks)
	{
		m_aBlocks = blocks;
	}

	public int GetNumBlocks() { return m_aBlocks.length; }

	public BlockDescriptor GetBlockDescriptor(int i) { return m_aBlocks[i]; }

	/**
	 * The stored voxel value shown black for this window and level: the bottom of the window.
	 */
	public float GetBlackVoxelValue(float window, float level) { return level - window / 2.0f; }

	/**
	 * The stored voxel value shown white for this window and level: the top of the window.
	 */
	public float GetWhiteVoxelValue(float window, float level) { return level + window / 2.0f; }
}

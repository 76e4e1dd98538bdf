package com.calretro.epvweb.shared;

/**
 * An image of the viewer: a volume whose voxels take 1 to 3 bytes, with an optional thumbnail
 * that stands in for it while its blocks download.
 */
public class ERImage extends JVolume
{
	int m_nBytesPerVoxel;
	ERImage m_pThumbnail;
	boolean m_bThumb = false;
	Vector3f m_vLookingFrom = null;

	/**
	 * The thumbnail, if any, is marked as one.
	 */
	public ERImage(int bytesPerVoxel, BlockDescriptor[] blocks, ERImage thumbnail)
	{
		super(blocks);
		m_nBytesPerVoxel = bytesPerVoxel;
		m_pThumbnail = thumbnail;
		if(thumbnail != null) thumbnail.m_bThumb = true;
	}

	public int BytesPerVoxel() { return m_nBytesPerVoxel; }

	public boolean IsThumb() { return m_bThumb; }

	public ERImage GetThumbnail() { return m_pThumbnail; }

	/**
	 * True once every block is downloaded.
	 */
	public boolean IsDownloaded()
	{
		for(int i=0;i<GetNumBlocks();i++)
			if(!GetBlockDescriptor(i).IsDownloaded()) return false;
		return true;
	}

	/**
	 * Notes where the camera looks from while the image is incomplete, for the download of the
	 * blocks nearest to it first.
	 */
	public void CameraLookingFrom(Vector3f eye) { m_vLookingFrom = eye; }
}

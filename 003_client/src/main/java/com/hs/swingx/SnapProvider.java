package com.hs.swingx;

/**
 * Gives the position a dragged or resized edge snaps to.
 */
public interface SnapProvider
{
	int snap(int y);
}

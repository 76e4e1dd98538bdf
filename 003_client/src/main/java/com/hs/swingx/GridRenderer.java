package com.hs.swingx;

import java.awt.Graphics2D;

/**
 * Paints the cells and the content of a JGrid.
 */
public interface GridRenderer
{
	void paintGrid(Graphics2D g, JGrid grid);
}

package com.hs.swingx.grid;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints one cell of a grid header: the column or row at index.
 */
public interface GridHeaderRenderer
{
	void paintHeaderCell(Graphics2D g, Rectangle bounds, GridModel model, int index);
}

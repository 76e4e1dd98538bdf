package com.hs.swingx.grid;

import javax.swing.event.ChangeListener;

/**
 * The layout of a grid of equal cells; listeners hear of any change of it.
 */
public interface GridModel
{
	int getColumnCount();

	int getRowCount();

	int getColumnWidth();

	int getRowHeight();

	void addChangeListener(ChangeListener listener);
}

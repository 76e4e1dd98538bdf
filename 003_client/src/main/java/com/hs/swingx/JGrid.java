/*
 * Sizes a Swing component from a GridModel and leaves drawing to a GridRenderer. The grid
 * registers itself as the model's change listener; on each change it sets its preferred size to
 * column count × column width by row count × row height, then revalidates and repaints the
 * attached headers and itself. With no renderer set, paintComponent draws nothing.
 */
package com.hs.swingx;

import com.hs.swingx.grid.GridModel;
import com.hs.swingx.grid.JGridHeader;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A grid of equal cells, laid out by its model and painted by its renderer. A change of the
 * model resizes the grid and its headers.
 */
public class JGrid extends JComponent implements ChangeListener
{
	private static final long serialVersionUID = 1L;

	protected final GridModel m_model;
	private GridRenderer m_renderer;
	private JGridHeader m_columnsHeader;
	private JGridHeader m_rowsHeader;

	public JGrid(GridModel model)
	{
		m_model = model;
		// Because the listener is registered here, the preferred size stays unset until the
		// model's first change event.
		m_model.addChangeListener(this);
		setOpaque(true);
	}

	public GridModel getModel()
	{
		return m_model;
	}

	public void setGridRenderer(GridRenderer renderer)
	{
		m_renderer = renderer;
	}

	public void setColumnsHeader(JGridHeader header)
	{
		m_columnsHeader = header;
	}

	public void setRowsHeader(JGridHeader header)
	{
		m_rowsHeader = header;
	}

	public int getMinColumnWidth()
	{
		return m_model.getColumnWidth();
	}

	/** The cell at the column and row, in grid coordinates. */
	public Rectangle getCellBounds(int column, int row)
	{
		// Example: with columns 100 wide and rows 20 high, cell (2, 3) is the rectangle at x 200,
		// y 60, sized 100 by 20.
		return new Rectangle(column * m_model.getColumnWidth(), row * m_model.getRowHeight(), m_model.getColumnWidth(), m_model.getRowHeight());
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		setPreferredSize(new Dimension(m_model.getColumnCount() * m_model.getColumnWidth(), m_model.getRowCount() * m_model.getRowHeight()));
		// Either header may never have been set, so null entries are skipped.
		for (JComponent header : new JComponent[] { m_columnsHeader, m_rowsHeader })
		{
			if (header != null)
			{
				header.revalidate();
				header.repaint();
			}
		}
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if (m_renderer != null)
		{
			m_renderer.paintGrid((Graphics2D) g, this);
		}
	}
}

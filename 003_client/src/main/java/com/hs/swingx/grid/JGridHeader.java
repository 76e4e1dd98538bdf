package com.hs.swingx.grid;

import com.hs.swingx.UIProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * The column header (above the grid) or the row header (left of it) of a grid.
 */
public class JGridHeader extends JComponent
{
	private static final long serialVersionUID = 1L;

	/** Orientation of a header left of the grid, one cell per row. */
	public static final int ROWS = 1;
	/** Orientation of a header above the grid, one cell per column. */
	public static final int COLUMNS = 2;

	private final GridModel m_model;
	private final int m_orientation;
	private GridHeaderRenderer m_renderer;

	public JGridHeader(GridModel model, int orientation)
	{
		m_model = model;
		m_orientation = orientation;
	}

	public void setRenderer(GridHeaderRenderer renderer)
	{
		m_renderer = renderer;
	}

	@Override
	public Dimension getPreferredSize()
	{
		UIProperties ui = UIProperties.getInstance();
		if (m_orientation == COLUMNS)
		{
			return new Dimension(m_model.getColumnCount() * m_model.getColumnWidth(), ui.getInt("header.height", 36));
		}
		return new Dimension(ui.getInt("header.width", 50), m_model.getRowCount() * m_model.getRowHeight());
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(UIProperties.getInstance().getColor("header.background", new Color(144, 172, 248)));
		g.fillRect(0, 0, getWidth(), getHeight());
		int count = m_orientation == COLUMNS ? m_model.getColumnCount() : m_model.getRowCount();
		for (int i = 0; i < count && m_renderer != null; i++)
		{
			Rectangle r = m_orientation == COLUMNS
					? new Rectangle(i * m_model.getColumnWidth(), 0, m_model.getColumnWidth(), getHeight())
					: new Rectangle(0, i * m_model.getRowHeight(), getWidth(), m_model.getRowHeight());
			if (r.intersects(g.getClipBounds()))
			{
				m_renderer.paintHeaderCell((Graphics2D) g, r, m_model, i);
			}
		}
	}
}

package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Drags orders with the mouse: from the orders list or within the grid onto the grid to
 * schedule them, from the grid onto the orders list to unschedule them. While dragging, the
 * glass pane shows the order's place and where it would go.
 */
public class OrderDragController extends MouseAdapter
{
	/** Pixels the mouse must move before a press becomes a drag. */
	private static final int DRAG_START = 5;

	/**
	 * The shapes of one drag: the order, where it was pressed, and where it would go.
	 */
	public static class DragShapeSet
	{
		Order m_order;
		Rectangle m_original;
		Rectangle m_moved;
		Point m_offset;
	}

	private final ScheduleController m_controller;
	private DragShapeSet m_shapes = new DragShapeSet();
	private JComponent m_glassPane;
	private Component m_source;
	private Point m_press;
	private boolean m_dragging;
	private JList m_orderList;

	OrderDragController(ScheduleController controller)
	{
		m_controller = controller;
	}

	public void attachGlassPane(JComponent glassPane)
	{
		m_glassPane = glassPane;
	}

	/** The list that a scheduled order is dragged onto to unschedule it. */
	void setOrderList(JList list)
	{
		m_orderList = list;
	}

	public Rectangle getShapeBounds()
	{
		return m_dragging ? m_shapes.m_original : null;
	}

	public Rectangle getMovedBounds()
	{
		return m_dragging ? m_shapes.m_moved : null;
	}

	public Component getSourceComponent()
	{
		return m_source;
	}

	/**
	 * Outlines the order's place in the colour set and paints the order, translucent, where it
	 * would go.
	 */
	public void drawComponents(Graphics2D g, Rectangle original, Rectangle moved)
	{
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0));
		g.draw(original);
		if (moved != null)
		{
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
			ScheduleGridRenderer.paintOrder(g, m_shapes.m_order, moved, true);
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		m_source = e.getComponent();
		m_press = e.getPoint();
		m_shapes = new DragShapeSet();
		if (m_source instanceof ScheduleGrid)
		{
			ScheduleGrid grid = (ScheduleGrid) m_source;
			m_shapes.m_order = grid.getOrderAt(m_press);
			m_shapes.m_original = m_shapes.m_order == null ? null : grid.getOrderBounds(m_shapes.m_order);
			m_controller.orderPressed(m_shapes.m_order);
		}
		else if (m_source instanceof JList)
		{
			JList list = (JList) m_source;
			int index = list.locationToIndex(m_press);
			Rectangle cell = index < 0 ? null : list.getCellBounds(index, index);
			if (cell != null && cell.contains(m_press))
			{
				m_shapes.m_order = (Order) list.getModel().getElementAt(index);
				m_shapes.m_original = cell;
			}
		}
		if (m_shapes.m_original != null)
		{
			boolean fromGrid = m_source instanceof ScheduleGrid;
			m_shapes.m_offset = fromGrid ? new Point(m_press.x - m_shapes.m_original.x, m_press.y - m_shapes.m_original.y) : new Point(DRAG_START, DRAG_START);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (m_shapes.m_original == null || (!m_dragging && m_press.distance(e.getPoint()) < DRAG_START))
		{
			return;
		}
		m_dragging = true;
		ScheduleGridModel model = m_controller.getModel();
		m_shapes.m_moved = new Rectangle(e.getX() - m_shapes.m_offset.x, e.getY() - m_shapes.m_offset.y, model.getColumnWidth(),
				Math.max(model.getRowHeight(), model.logicY2real(m_shapes.m_order.getDurationMinutes())));
		m_glassPane.setVisible(true);
		m_glassPane.repaint();
	}

	/**
	 * A release over the grid schedules the order at the top of its shape; a release of a
	 * scheduled order over the list unschedules it.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (!m_dragging)
		{
			return;
		}
		m_dragging = false;
		m_glassPane.setVisible(false);
		ScheduleGrid grid = m_controller.getGrid();
		Point inGrid = SwingUtilities.convertPoint(m_source, e.getPoint(), grid);
		if (grid.getVisibleRect().contains(inGrid))
		{
			m_controller.doDrop(m_shapes.m_order, SwingUtilities.convertPoint(m_source, new Point(e.getX(), m_shapes.m_moved.y), grid));
		}
		else if (m_orderList != null && !m_shapes.m_order.isUnscheduled()
				&& m_orderList.getVisibleRect().contains(SwingUtilities.convertPoint(m_source, e.getPoint(), m_orderList)))
		{
			m_controller.unscheduleOrder(m_shapes.m_order);
		}
	}
}

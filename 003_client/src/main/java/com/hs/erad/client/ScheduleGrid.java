package com.hs.erad.client;

import com.hs.erad.model.DisplayFormatter;
import com.hs.erad.model.Order;
import com.hs.swingx.JGrid;
import com.hs.util.DateTimeUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.ToolTipManager;

/**
 * The schedule: the grid of dates, modalities and time slots with the scheduled orders and
 * blocks drawn in it. A tooltip over an order shows its bubble fields.
 */
public class ScheduleGrid extends JGrid
{
	private static final long serialVersionUID = 1L;

	private volatile List<Order> m_orders = List.of();
	private Order m_selected;
	private ScheduleController m_controller;

	public ScheduleGrid(ScheduleGridModel model)
	{
		super(model);
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public ScheduleGridModel getScheduleModel()
	{
		return (ScheduleGridModel) m_model;
	}

	ScheduleController getController()
	{
		return m_controller;
	}

	void setController(ScheduleController controller)
	{
		m_controller = controller;
	}

	public void setOrders(Collection<Order> orders)
	{
		m_orders = List.copyOf(orders);
		repaint();
	}

	public List<Order> getOrders()
	{
		return m_orders;
	}

	/** Marks the order as selected; null selects none. */
	public void setSelectedShape(Order order)
	{
		m_selected = order;
		repaint();
	}

	public Order getSelectedShape()
	{
		return m_selected;
	}

	/** Where the order is drawn; null when its column is not shown. */
	public Rectangle getOrderBounds(Order order)
	{
		ScheduleGridModel model = getScheduleModel();
		long start = order.getScheduledStartTime();
		int column = model.getColumn(DateTimeUtilities.extractDate(start), order.getModality());
		if (column < 0)
		{
			return null;
		}
		int y = model.logicY2real(DateTimeUtilities.getMinuteOfDay(start) - model.getFromHour() * 60);
		int height = Math.max(model.getRowHeight(), model.logicY2real(order.getDurationMinutes()));
		return new Rectangle(column * model.getColumnWidth(), y, model.getColumnWidth(), height);
	}

	/** The order drawn at the point; the latest drawn wins. */
	public Order getOrderAt(Point p)
	{
		Order found = null;
		for (Order order : m_orders)
		{
			Rectangle r = getOrderBounds(order);
			if (r != null && r.contains(p))
			{
				found = order;
			}
		}
		return found;
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		Order order = getOrderAt(e.getPoint());
		return order == null ? null : DisplayFormatter.toHtml(order, DisplayFormatter.m_bubbleProps);
	}
}

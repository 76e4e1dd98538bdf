package com.hs.erad.client;

import com.hs.erad.model.DisplayFormatter;
import com.hs.erad.model.Order;

import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;

/**
 * The pending orders list. Its orders are dragged onto the grid, and scheduled orders dragged
 * onto it are unscheduled. A tooltip shows an order's bubble fields.
 */
public class JOrderList extends JList<Order>
{
	private static final long serialVersionUID = 1L;

	public JOrderList(OrdersListModel model, ScheduleController controller)
	{
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		controller.getDragController().setOrderList(this);
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		int index = locationToIndex(e.getPoint());
		return index < 0 ? null : DisplayFormatter.toHtml(getModel().getElementAt(index), DisplayFormatter.m_bubbleProps);
	}
}

/*
 * Pending orders for a list; addOrders appends a collection in its iteration order, one element at
 * a time.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.util.Collection;

import javax.swing.DefaultListModel;

/**
 * The orders of the pending orders list.
 */
public class OrdersListModel extends DefaultListModel<Order>
{
	private static final long serialVersionUID = 1L;

	public void addOrders(Collection<Order> orders)
	{
		for (Order order : orders)
		{
			addElement(order);
		}
	}
}

package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.datatransfer.DataFlavor;

/**
 * The data flavor of an order being transferred within the client.
 */
public class OrderDataFlavor
{
	private static final DataFlavor FLAVOR = new DataFlavor(Order.class, "Order");

	public static DataFlavor getDataFlavor()
	{
		return FLAVOR;
	}
}

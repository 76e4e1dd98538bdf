/*
 * Carries one order through a drag under the single order flavor; any other flavor is refused.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An order in transfer.
 */
public class OrderTransferable implements Transferable
{
	private final Order m_order;

	public OrderTransferable(Order order)
	{
		m_order = order;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		// A new array each call, so callers cannot change the held one.
		return new DataFlavor[] { OrderDataFlavor.getDataFlavor() };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return OrderDataFlavor.getDataFlavor().equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
		{
			throw new UnsupportedFlavorException(flavor);
		}
		// Hands back the held order object itself.
		return m_order;
	}
}

/*
 * Starts drags only as moves, of the selected order of a schedule grid or of a list, and accepts
 * drops only on a schedule grid. A drop hands the order and the drop point to the grid's
 * controller, which schedules it there.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Transfers orders: the selected order of the list or the grid is exported; an order dropped on
 * the grid is scheduled where it was dropped.
 */
public class OrderTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getSourceActions(JComponent c)
	{
		return MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c)
	{
		// Any component other than a schedule grid is taken to be a list.
		Object order = c instanceof ScheduleGrid ? ((ScheduleGrid) c).getSelectedShape() : ((JList) c).getSelectedValue();
		// Returning null when nothing or a non-order is selected means no drag starts.
		return order instanceof Order ? new OrderTransferable((Order) order) : null;
	}

	@Override
	public boolean canImport(TransferSupport support)
	{
		// Lists never accept imports, so an order cannot be dropped back onto the pending list.
		return support.getComponent() instanceof ScheduleGrid && support.isDataFlavorSupported(OrderDataFlavor.getDataFlavor());
	}

	@Override
	public boolean importData(TransferSupport support)
	{
		// Pastes are refused because only a drop has a drop point to place the order at.
		if (!canImport(support) || !support.isDrop())
		{
			return false;
		}
		try
		{
			Order order = (Order) support.getTransferable().getTransferData(OrderDataFlavor.getDataFlavor());
			((ScheduleGrid) support.getComponent()).getController().doDrop(order, support.getDropLocation().getDropPoint());
			return true;
		}
		catch (UnsupportedFlavorException | IOException e)
		{
			// A failed read is written to the error stream and the import reports failure.
			Registry.registerException(e);
			return false;
		}
	}
}

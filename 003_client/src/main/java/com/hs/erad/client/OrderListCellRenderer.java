/*
 * Renders each pending order as a two-line HTML label: the short patient name in bold, then
 * procedure and priority.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;
import com.hs.util.PatientNameFormatter;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an order of the list: the patient's name, the procedure and the priority.
 */
public class OrderListCellRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
	{
		// The list must hold only orders; any other value fails this cast.
		Order order = (Order) value;
		String text = "<html><b>" + PatientNameFormatter.formatShort(order.getPatient().getPatientName()) + "</b><br>"
				+ order.get("procedureName") + " &middot; " + order.get("priority") + "</html>";
		// Passing the text through the default renderer keeps its selection and focus colours; the
		// bottom border set next replaces its focus border.
		super.getListCellRendererComponent(list, text, index, selected, focus);
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, list.getSelectionBackground()));
		return this;
	}
}

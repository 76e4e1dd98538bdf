package com.hs.erad.client;

import com.hs.erad.model.DisplayFormatter;
import com.hs.erad.model.ModelObject;
import com.hs.erad.model.Order;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the fields of an order that the order info panel configuration lists.
 */
public class OrderInformationPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JLabel m_fields = new JLabel();

	public OrderInformationPanel()
	{
		super(new BorderLayout());
		add(m_fields, BorderLayout.NORTH);
	}

	/** Shows the order; null shows nothing. */
	public void setOrder(Order order)
	{
		show(order, DisplayFormatter.m_infoProps);
	}

	protected void show(ModelObject object, Map<String, String> props)
	{
		m_fields.setFont(getFont());
		m_fields.setText(object == null ? "" : DisplayFormatter.toHtml(object, props));
	}
}

package com.hs.swingx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A titled card for an object of the user, such as an order shown over a grid. Its height is
 * snapped by the snap provider to the grid's steps.
 */
public class ResizablePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final Object m_object;

	/**
	 * @param x the card's left edge in its parent
	 */
	public ResizablePanel(String title, int x, Object object, SnapProvider snap, int height)
	{
		super(new BorderLayout());
		m_object = object;
		add(new JLabel(title), BorderLayout.NORTH);
		setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		setBackground(UIProperties.getInstance().getColor("card.background", new Color(255, 255, 200)));
		int snapped = snap == null ? height : snap.snap(height);
		setPreferredSize(new Dimension(100, snapped));
		setBounds(x, 0, 100, snapped);
	}

	public Object getObject()
	{
		return m_object;
	}
}

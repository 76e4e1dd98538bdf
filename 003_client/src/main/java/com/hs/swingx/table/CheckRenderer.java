/*
 * Renders every CheckNode of a JTree with one shared panel holding one check box. Each call
 * overwrites the box's text, font, check state and colours for the node and returns that same
 * panel. TRUE and PARTIAL both show a checked box; PARTIAL also disables it.
 */
package com.hs.swingx.table;

import com.hs.util.ThreeStateBoolean;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a CheckNode as a check box and its user object's text. A partly checked node shows a
 * checked box that is greyed out.
 */
public class CheckRenderer extends JPanel implements TreeCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final JCheckBox m_check = new JCheckBox();

	public CheckRenderer()
	{
		super(new BorderLayout());
		setOpaque(false);
		m_check.setOpaque(false);
		add(m_check, BorderLayout.CENTER);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
	{
		// The cast requires every node of the tree to be a CheckNode; any other value throws
		// ClassCastException.
		ThreeStateBoolean state = ((CheckNode) value).getState();
		m_check.setText(tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
		m_check.setFont(tree.getFont());
		m_check.setSelected(state != ThreeStateBoolean.FALSE);
		m_check.setEnabled(state != ThreeStateBoolean.PARTIAL);
		m_check.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
		// The box fills its background, in the selection colour, only for a selected row.
		m_check.setOpaque(selected);
		m_check.setBackground(UIManager.getColor("Tree.selectionBackground"));
		return this;
	}
}

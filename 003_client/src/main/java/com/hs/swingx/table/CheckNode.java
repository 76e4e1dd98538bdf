package com.hs.swingx.table;

import com.hs.util.ThreeStateBoolean;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a three-state check: checked, unchecked, or partly (some children checked).
 */
public class CheckNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	private ThreeStateBoolean m_state;

	public CheckNode(Object userObject)
	{
		this(userObject, true, ThreeStateBoolean.FALSE);
	}

	public CheckNode(Object userObject, boolean allowsChildren, ThreeStateBoolean state)
	{
		super(userObject, allowsChildren);
		m_state = state;
	}

	public ThreeStateBoolean getState()
	{
		return m_state;
	}

	public void setState(ThreeStateBoolean state)
	{
		m_state = state;
	}
}

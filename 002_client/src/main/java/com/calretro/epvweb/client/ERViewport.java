package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

/**
 * One view of the viewer: where its camera is, how the world projects into it (-1..1 across),
 * its height in pixels and the window/level its images are shown with.
 */
public class ERViewport
{
	Vector3f m_vPosition;
	Matrix4x4f m_mWorldToProjected;
	int m_nPixelRows;
	float m_fWindow, m_fLevel;

	public ERViewport(Vector3f position, Matrix4x4f worldToProjected, int pixelRows, float window, float level)
	{
		m_vPosition = position;
		m_mWorldToProjected = worldToProjected;
		m_nPixelRows = pixelRows;
		m_fWindow = window;
		m_fLevel = level;
	}

	public Vector3f GetPosition() { return m_vPosition; }

	public float GetWLWindow() { return m_fWindow; }

	public float GetWLLevel() { return m_fLevel; }

	/**
	 * The transform from the coordinates of a model placed in the world by mInView to projected
	 * coordinates.
	 */
	public Matrix4x4f GetWorldToProjected(Matrix4x4f mInView) { return m_mWorldToProjected.multiply(mInView); }

	/**
	 * The view's height in pixels; the renderer passes 0.
	 */
	public int GetPixelRows(int unused) { return m_nPixelRows; }
}

package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * What the viewer draws with. Coordinates are projected ones, -1..1 across the view, and pass
 * through the post-projection (zoom and pan) before they reach the screen.
 */
public interface ERRenderer
{
	Matrix4x4f PostProj();
	void SetPostProj(Matrix4x4f m);
	float GetGlobalDim();
	void SetGlobalDim(float dimAlpha);

	void SetDim(int width, int height);
	void ClearScreen(Vector3f color, float alpha);
	void RenderImage(ERImage pImg, ERViewport pView, Matrix4x4f mInView, float alpha);
	void RenderLine(float[] _coords, int numLines, Vector3f color, float alpha);
	void RenderSolidRect(float[] _cornercoords, Vector3f color, float alpha);
	void RenderSprite(WebGLTexture texture, float[] _coords, float[] _texcoords, float alpha);
	void RenderText(TextRenderParam param, float textAlpha);
	void RenderText(String text, int anchor, float size, float maxwidth, Vector3f pos, ERViewport vp, Matrix4x4f postScale, Vector3f color, float textAlpha);
}

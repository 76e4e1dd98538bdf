package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.BlockDescriptor;
import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * A short example that hosts ERViewCanvas on a 512x256 canvas. The post-projection zooms into
 * the projected square 0..1, which then fills the canvas in eight cells of 128x128 pixels. The top
 * row shows ramps of 8, 16 and 24 bits per voxel sent raw, then a 2-block image whose right block
 * is not downloaded, over its thumbnail; the bottom row shows the same ramps sent as base64, then
 * lines, a rectangle and a text on the cleared background. It redraws five times, 100 ms apart,
 * as a viewer does while its images arrive.
 */
public class ViewerExample implements EntryPoint
{
	static final int W = 512, H = 256;
	// Window and level for 1, 2 and 3 bytes per voxel
	static final float[] WINDOW = {128, 12800, 256}, LEVEL = {128, 12800, 128};

	ERViewCanvas m_canvas = new ERViewCanvas();
	Canvas m_target;
	ERImage[] m_images = new ERImage[7];
	int m_nFrames = 0;

	public void onModuleLoad()
	{
		m_target = Canvas.createIfSupported();
		m_target.setCoordinateSpaceWidth(W);
		m_target.setCoordinateSpaceHeight(H);
		RootPanel.get().add(m_target);
		m_canvas.Init2d(m_target.getContext2d());
		m_canvas.SetDim(W, H);
		Matrix4x4f post = Rect(-1, -1, 2, 2);
		m_canvas.SetPostProj(post);

		for(int bpp=1;bpp<=3;bpp++)
		{
			m_images[bpp-1] = new ERImage(bpp, new BlockDescriptor[] {Block(bpp, 0.25f*(bpp-1), 0.5f, 0.25f, true)}, null);
			m_images[bpp+2] = new ERImage(bpp, new BlockDescriptor[] {Block(bpp, 0.25f*(bpp-1), 0, 0.25f, false)}, null);
		}
		BlockDescriptor thumb = new BlockDescriptor(Rect(0.75f, 0.5f, 0.25f, 0.5f), new Matrix4x4f(), new Vector3f(128, 128, 1));
		thumb.pData = Voxels(1, 160);
		BlockDescriptor missing = new BlockDescriptor(Rect(0.875f, 0.5f, 0.125f, 0.5f), new Matrix4x4f(), new Vector3f(128, 128, 1));
		m_images[6] = new ERImage(1, new BlockDescriptor[] {Block(1, 0.75f, 0.5f, 0.125f, true), missing},
			new ERImage(1, new BlockDescriptor[] {thumb}, null));

		Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {
			public boolean execute() { Draw(); return ++m_nFrames < 5; }
		}, 100);
	}

	void Draw()
	{
		m_canvas.ClearScreen(new Vector3f(0, 0, 0.5f), 1);
		for(int i=0;i<m_images.length;i++)
		{
			int bpp = m_images[i].BytesPerVoxel();
			ERViewport vp = new ERViewport(new Vector3f(0.5f, 0.5f, 1), new Matrix4x4f(), H, WINDOW[bpp-1], LEVEL[bpp-1]);
			m_canvas.RenderImage(m_images[i], vp, new Matrix4x4f(), 1);
		}
		// A vertical and a horizontal line, a green square and a text in the bottom right cell
		m_canvas.RenderLine(new float[] {0.8125f, 0.05f, 0.8125f, 0.45f, 0.76f, 0.25f, 0.99f, 0.25f}, 2, new Vector3f(1, 0, 0), 1);
		m_canvas.RenderSolidRect(new float[] {0.875f, 0.3125f, 0.9375f, 0.3125f, 0.875f, 0.4375f, 0.9375f, 0.4375f}, new Vector3f(0, 1, 0), 1);
		ERViewport vp = new ERViewport(new Vector3f(0.5f, 0.5f, 1), new Matrix4x4f(), H, 1, 0);
		m_canvas.RenderText("ER", 6, 0.1f, -1, new Vector3f(0.83f, 0.1f, 0), vp, null, new Vector3f(1, 1, 1), 1);
	}

	/**
	 * The transform of the unit square onto the rectangle at x, y of size w by h.
	 */
	static Matrix4x4f Rect(float x, float y, float w, float h)
	{
		Matrix4x4f m = new Matrix4x4f();
		m.data[0] = w;
		m.data[3] = x;
		m.data[5] = h;
		m.data[7] = y;
		return m;
	}

	/**
	 * A downloaded block of a ramp covering the world rectangle at x, y of width w and height 0.5.
	 */
	BlockDescriptor Block(int bpp, float x, float y, float w, boolean raw)
	{
		BlockDescriptor block = new BlockDescriptor(Rect(x, y, w, 0.5f), new Matrix4x4f(), new Vector3f(128, 128, 1));
		if(raw) block.pData = Voxels(bpp, -1);
		else
		{
			StringBuilder bytes = new StringBuilder();
			for(int r=0;r<128;r++)
				for(int c=0;c<bpp*128;c++) bytes.append((char) Byte(bpp, r, c, -1));
			block.pData = Base64(bytes.toString());
			block.pData2 = 1;
		}
		return block;
	}

	/**
	 * Raw block data: one byte in the first channel of each pixel, row 0 at the bottom.
	 */
	ImageData Voxels(int bpp, int value)
	{
		ImageData data = m_target.getContext2d().createImageData(bpp*128, 128);
		for(int r=0;r<128;r++)
			for(int c=0;c<bpp*128;c++) data.getData().set((r*bpp*128+c)*4, Byte(bpp, r, c, value));
		return data;
	}

	/**
	 * Byte c of row r: a ramp along the row for 1 and 2 bytes (voxel u is 2u, or 200u low byte
	 * first), red 2u, green 2r and blue 255-2u for 3 bytes; or value everywhere when not -1.
	 */
	static int Byte(int bpp, int r, int c, int value)
	{
		int u = c / bpp;
		if(value >= 0) return value;
		if(bpp == 1) return 2*u;
		if(bpp == 2) return c%2 == 0 ? (200*u) & 255 : (200*u) >> 8;
		return c%3 == 0 ? 2*u : c%3 == 1 ? 2*r : 255 - 2*u;
	}

	static native String Base64(String bytes) /*-{ return $wnd.btoa(bytes); }-*/;
}

/*
 * Draws the viewer's image volumes, lines, filled quads and text onto an HTML 2D canvas through
 * the ERRenderer calls. A volume is split into blocks of 128×128 texels. Each block's voxels are
 * mapped through the current window/level to grey (or RGB for three bytes per voxel) and stored in
 * a canvas cached on the block. That canvas is then drawn with an affine transform built from the
 * block's projected corners. All drawing shares the context set by Init2d, the size from SetDim,
 * the post-projection matrix and the dim factor that scales every alpha, so Init2d and SetDim must
 * run before any render call.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.CanvasPixelArray;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.CssColor;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.user.client.ui.Image;
import com.googlecode.gwtgl.binding.WebGLTexture;

/**
 * State is per canvas: one context, one scratch canvas for reading decoded bitmaps, and the matrix
 * and dim factor applied on top of every draw.
 */
public class ERViewCanvas implements ERRenderer
{
	/**
	 * Multiplied into the alpha of images, lines and rectangles, so 0.5 halves every opacity;
	 * ClearScreen and text do not use it.
	 */
	float	m_fGlobalDim = 1.0f;
	/**
	 * Extra transform applied after projection; identity until SetPostProj is called.
	 */
	Matrix4x4f m_mPostProj  = new Matrix4x4f();
	/**
	 * Returns the field itself, so changing the returned matrix changes later rendering.
	 */
	public Matrix4x4f PostProj() { return m_mPostProj; }
	public void SetPostProj(Matrix4x4f m) { m_mPostProj = new Matrix4x4f(m); }
	
	public float GetGlobalDim() { return m_fGlobalDim; }
	public void SetGlobalDim(float dimAlpha) { m_fGlobalDim = dimAlpha; }
	
	/**
	 * Canvas size in pixels, set by SetDim; w/2 and h/2 are integer divisions, so a width of 801
	 * gives a centre of 400.
	 */
	int	w,h;
	
	/**
	 * Must run before any drawing, because every render method writes through ctx and RenderImage
	 * reads bitmaps through scratchContext.
	 */
	void Init2d(Context2d _ctx)
	{
		ctx=_ctx;
		
		// 384 is 3×128, wide enough for a 128-texel row of the widest source, where each voxel
		// takes three bitmap pixels.
		scratchCanvas = Canvas.createIfSupported();
		scratchCanvas.setWidth("384px");
		scratchCanvas.setCoordinateSpaceWidth(384);
		scratchCanvas.setHeight("128px");
		scratchCanvas.setCoordinateSpaceHeight(128);
		scratchContext = scratchCanvas.getContext2d();	
	}

	Context2d ctx=null;
	Canvas scratchCanvas = null;
	Context2d scratchContext = null;
	
	/**
	 * Only stores the size; the canvas element itself is not resized here.
	 */
	public void SetDim(int width,int height)	{ w = width; h = height; }
	
	public void ClearScreen(Vector3f color,float alpha)
	{
		// Loads the 2D part and translation of the post-projection matrix from elements 0, 1, 4, 5
		// and 3, 7 as the canvas transform.
		ctx.setTransform(m_mPostProj.data[0],m_mPostProj.data[1],m_mPostProj.data[4],m_mPostProj.data[5],m_mPostProj.data[3],m_mPostProj.data[7]);
		// Multiplied on after the post-projection, so coordinates pass this map first: for w=800,
		// h=600 it sends (-1,-1) to (0,600) and (1,1) to (800,0), with Y pointing up.
		ctx.transform(w/2,0,0,-h/2,w/2,h/2);
		// Colour components are fractions from 0 to 1 scaled to 0–255 and truncated, so 0.5
		// becomes 127.
		ctx.setFillStyle(CssColor.make((int)(255.0f * color.x), (int)(255.0f * color.y), (int)(255.0f * color.z)));
		// The alpha stays set on the context and is not multiplied by the global dim.
		ctx.setGlobalAlpha(alpha);
		// Fills the square from -1 to 1 on both axes, which the viewport map above spreads over
		// the whole w×h canvas.
		ctx.fillRect(-1, -1, 2, 2);
	}
	
	// Window/level on 8 bits per voxel
	public native void WL8(JavaScriptObject imgdata_tex,JavaScriptObject raw,int width,int height,float black,float white) /*-{
		var inp = raw.data;
		var out = new Uint8ClampedArray(width * height*4);
		
        var scale = 255/(white-black);
        var offset = - 255*black/(white-black);
         
		var max_pixels=width*height;
		var pix;
		var inval,value;
		for (pix=0;pix<max_pixels;pix++)
		{
			inval = inp[pix*4];
			value = (scale*inval) + offset;
			out[pix*4+0]=value;
			out[pix*4+1]=value;
			out[pix*4+2]=value;
			out[pix*4+3]=255;
		}
		
		var m = new DataView(imgdata_tex.data.buffer);
		for(var i = 0, len = out.length; i < len; i ++) {
			m.setUint8(i, out[i]);
      	}
	}-*/;
	
	/**
	 * Window/level for one byte per voxel read back from a decoded bitmap: each voxel's value is
	 * the red byte of its RGBA pixel in raw. The result is written as opaque grey into
	 * imgdata_tex.
	 */
	public void WL8raw(ImageData imgdata_tex,ImageData raw,int width,int height,float black,float white)
	{
		int max_pixels=width*height;
		// Linear map sending black to 0 and white to 255. For example, black=100 and white=355
		// give scale 1 and offset -100, so a voxel of 228 becomes 128.
		float scale = 255/(white-black);
        float offset = - 255*black/(white-black);
        CanvasPixelArray pix_data = raw.getData();
        CanvasPixelArray res = imgdata_tex.getData();
        
		int pixel;
		int inval; float value;
		for (pixel=0;pixel<max_pixels;pixel++)
		{
			// Only the red channel is read; the bitmap palette makes R, G and B equal.
			inval = pix_data.get(pixel*4);
			value = scale*inval + offset;
			// Results outside 0–255 are clamped by the canvas pixel array, so voxels below black
			// show as 0 and above white as 255.
			res.set(pixel*4+0, (int) value);
			res.set(pixel*4+1, (int) value);
			res.set(pixel*4+2, (int) value);
			// Alpha is always fully opaque; blending comes from the context's global alpha when
			// drawn.
			res.set(pixel*4+3, 255);
		}
	}
	
	
	/**
	 * Same mapping as WL8, but each voxel is the character code of one character of data64, read
	 * as given with no decoding here. The clamped result is copied byte by byte into imgdata_tex's
	 * buffer through a DataView.
	 */
	public native void WL8b64(JavaScriptObject imgdata_tex,String data64,int width,int height,float black,float white) /*-{
		var raw = data64;
		var out = new Uint8ClampedArray(width * height*4);
		
        var scale=255/(white-black);
        var offset = - 255*black/(white-black);
         
		var max_pixels=width*height;
		var pix;
		var inval,value;
		for (pix=0;pix<max_pixels;pix++)
		{
			inval = raw.charCodeAt(pix);
			value = (scale*inval) + offset;
			out[pix*4+0]=value;
			out[pix*4+1]=value;
			out[pix*4+2]=value;
			out[pix*4+3]=255;
		}
		
		var m = new DataView(imgdata_tex.data.buffer);
		for(var i = 0, len = out.length; i < len; i ++) {
			m.setUint8(i, out[i]);
      	}
	}-*/;	
	
	// Window/level on 16 bits per voxel
	public native void WL16(JavaScriptObject imgdata_tex,JavaScriptObject raw,int width,int height,float black,float white) /*-{
		var inp = raw.data;
		var out = new Uint8ClampedArray(width * height*4);
		
		var scale=255/(white-black);
        var offset = - 255*black/(white-black);
         
		var max_pixels=width*height;
		var pix;
		var inval,value;
		for (pix=0;pix<max_pixels;pix++)
		{
			inval = inp[pix*2*4]+256*inp[(pix*2+1)*4];
			value = (scale*inval) + offset;
			out[pix*4+0]=value;
			out[pix*4+1]=value;
			out[pix*4+2]=value;
			out[pix*4+3]=255;
		}
		
		var m = new DataView(imgdata_tex.data.buffer);
		for(var i = 0, len = out.length; i < len; i ++) {
			m.setUint8(i, out[i]);
      	}
	}-*/;
	
	/**
	 * Two bytes per voxel: in the bitmap, each voxel spans two adjacent pixels, so the source is
	 * 2×128 pixels wide per row.
	 */
	public void WL16raw(ImageData imgdata_tex,ImageData raw,int width,int height,float black,float white)
	{
		int max_pixels=width*height;
		float scale=255/(white-black);
        float offset = - 255*black/(white-black);
        CanvasPixelArray pix_data = raw.getData();
        CanvasPixelArray res = imgdata_tex.getData();
		int pix;
		int inval; float value;
		for (pix=0;pix<max_pixels;pix++)
		{
			// Low byte comes from the red channel of the first pixel and high byte from the
			// second. Voxel 5 reads offsets 40 and 44; bytes 52 and 18 give 52+256×18=4660.
			inval = pix_data.get(pix*2*4)+256*pix_data.get((pix*2+1)*4);
			// With 16-bit values the window usually spans far more than 255, so scale is below 1,
			// e.g. black=0 and white=4095 gives about 0.062.
			value = (scale*inval) + offset;
			res.set(pix*4+0,(int) value); 
			res.set(pix*4+1,(int) value); 
			res.set(pix*4+2,(int) value); 
			res.set(pix*4+3, 255); 
		}	
	}
	
	/**
	 * Sixteen-bit variant of WL8b64: character 2·pix is the low byte and character 2·pix+1 the
	 * high byte of each voxel.
	 */
	public native void WL16b64(JavaScriptObject imgdata_tex,String data64,int width,int height,float black,float white) /*-{
		var raw = data64;
		var out = new Uint8ClampedArray(width * height*4);
		
		var scale=255/(white-black);
        var offset = - 255*black/(white-black);
         
		var max_pixels=width*height;
		var pix;
		var inval,value;
		for (pix=0;pix<max_pixels;pix++)
		{
			inval = raw.charCodeAt(pix*2)+256*raw.charCodeAt(pix*2+1);
			value = (scale*inval) + offset;
			out[pix*4+0]=value;
			out[pix*4+1]=value;
			out[pix*4+2]=value;
			out[pix*4+3]=255;
		}
		
		var m = new DataView(imgdata_tex.data.buffer);
		for(var i = 0, len = out.length; i < len; i ++) {
			m.setUint8(i, out[i]);
      	}
	}-*/;
	
	// Window/level on 24 bits per voxel
	public native void WL24(JavaScriptObject imgdata_tex,JavaScriptObject raw,int width,int height,float black,float white) /*-{
		var inp = raw.data;
		var out = new Uint8ClampedArray(width * height*4);
		
        var scale=255/(white-black);
        var offset = - 255*black/(white-black);
        
		var max_pixels=width*height;
		var pix;
		for (pix=0;pix<max_pixels;pix++)
		{
			out[pix*4+0]=   (scale*inp[(pix*3+0)*4]) + offset 
							;  
			out[pix*4+1]=   (scale*inp[(pix*3+1)*4]) + offset
							;
			out[pix*4+2]=   (scale*inp[(pix*3+2)*4]) + offset
							;
			out[pix*4+3]=255;
		}
		
		var m = new DataView(imgdata_tex.data.buffer);
		for(var i = 0, len = out.length; i < len; i ++) {
			m.setUint8(i, out[i]);
      	}
	}-*/;
	
	/**
	 * Three bytes per voxel: three consecutive bitmap pixels supply the red, green and blue of one
	 * output pixel, each through the same window/level map.
	 */
	public void WL24raw(ImageData imgdata_tex,ImageData raw,int width,int height,float black,float white)
	{
		int max_pixels=width*height;
		float scale=255/(white-black);
        float offset = - 255*black/(white-black);
        CanvasPixelArray pix_data = raw.getData();
        CanvasPixelArray res = imgdata_tex.getData();
		int pixel;
		for (pixel=0;pixel<max_pixels;pixel++)
		{
			// Voxel n's channels sit at pixel offsets 12n, 12n+4 and 12n+8, the red bytes of
			// source pixels 3n, 3n+1 and 3n+2.
			res.set(pixel*4+0,(int) (scale*pix_data.get((pixel*3+0)*4) + offset)); 
			res.set(pixel*4+1,(int) (scale*pix_data.get((pixel*3+1)*4) + offset)); 
			res.set(pixel*4+2,(int) (scale*pix_data.get((pixel*3+2)*4) + offset)); 
			res.set(pixel*4+3,255); 
		}	
	}
	
	/**
	 * Colour variant of WL8b64: characters 3·pix, 3·pix+1 and 3·pix+2 become red, green and blue.
	 */
	public native void WL24b64(JavaScriptObject imgdata_tex,String data64,int width,int height,float black,float white) /*-{
		var raw = data64;
		var out = new Uint8ClampedArray(width * height*4);
		
        var scale=255/(white-black);
        var offset = - 255*black/(white-black);
         
		var max_pixels=width*height;
		var pix;
		for (pix=0;pix<max_pixels;pix++)
		{
			out[pix*4+0]=(scale*raw.charCodeAt(pix*3+0)) + offset;
			out[pix*4+1]=(scale*raw.charCodeAt(pix*3+1)) + offset;
			out[pix*4+2]=(scale*raw.charCodeAt(pix*3+2)) + offset;
			out[pix*4+3]=255;
		}
		
		var m = new DataView(imgdata_tex.data.buffer);
		for(var i = 0, len = out.length; i < len; i ++) {
			m.setUint8(i, out[i]);
      	}
	}-*/;	
	
	
	// 8bpp Image SrcImg	
	static String b64header8 = "Qk04RAAAAAAAADgEAAAoAAAAgAAAAIAAAAABAAgAAAAAAABAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";

	// 16bpp Image SrcImg	
	static String b64header16 = "Qk04hAAAAAAAADgEAAAoAAAAAAEAAIAAAAABAAgAAAAAAACAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";	

	// 24bpp Image SrcImg	
	static String b64header24 = "Qk04xAAAAAAAADgEAAAoAAAAgAEAAIAAAAABAAgAAAAAAADAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";

	/**
	 * Builds an Image whose URL is a BMP data URL: the fixed header for the voxel size, followed
	 * by the block's base64 text. Any BPP other than 1–3 returns null. The image loads after the
	 * URL is set, so its pixels are not ready on return.
	 */
	public static Image MakeImageFromBase64(int BPP,String data64)
	{
		String src="";
		switch(BPP)
		{
			case 1:
		src="data:image/bmp;base64,"+b64header8+data64;break;
			case 2:
		src="data:image/bmp;base64,"+b64header16+data64;break;
			case 3:
		src="data:image/bmp;base64,"+b64header24+data64;break;
			default: return null;
		}
		Image img = new Image();
		img.setUrl(src);
		return img;		
	}
	
	/**
	 * Draws every downloaded block of the image with the viewport's window/level, converting and
	 * caching each block's texture only when it is new or the window/level changed. Blocks whose
	 * bitmap has not finished loading are skipped and retried on a later call.
	 */
	public void RenderImage(ERImage pImg, ERViewport pView, Matrix4x4f mInView, float alpha)
	{
		if(pImg==null) return;
		if(pView==null) return;
		JVolume pGLImg = pImg;
		
		// A full image still downloading is first covered by its thumbnail, and the viewer
		// position is passed to the image.
		if(!pImg.IsDownloaded() && !pImg.IsThumb())
		{
			// render the thumbnail whilst we process it
			RenderImage(pImg.GetThumbnail(),pView,mInView,alpha);

			pImg.CameraLookingFrom(pView.GetPosition());
		}
		
		// Get the window and LEVEL needed
		float fWindow = pView.GetWLWindow();
		float fLevel = pView.GetWLLevel();

		// Voxel values that map to pure black and pure white for this window and level; WL* use
		// them to build scale and offset.
		float black = pGLImg.GetBlackVoxelValue(fWindow,fLevel);
		float white= pGLImg.GetWhiteVoxelValue(fWindow,fLevel);

		// Corners of the unit square
		Vector3f[] unit_corners = {new Vector3f(0,0,0),new Vector3f(1,0,0),new Vector3f(1,1,0),new Vector3f(0,1,0)};
			
		Vector3f[] geometry_corners = new Vector3f[4];
		Vector3f[] texture_corners = new Vector3f[4];
		
		// Post-projection is applied after the viewport's world-to-projected transform, matching
		// the order used by the other draw calls.
		Matrix4x4f mW2P = m_mPostProj.multiply(pView.GetWorldToProjected(mInView));
		
		
		// Set once for all blocks; the value stays on the shared context after this call.
		ctx.setGlobalAlpha(alpha * m_fGlobalDim);
		
		Matrix4x4f mU2W, mU2T;
		for(int cBlock=0;cBlock<pGLImg.GetNumBlocks();cBlock++)
		{
			// Blocks not yet downloaded are left undrawn.
			if(pGLImg.GetBlockDescriptor(cBlock).IsDownloaded())
			{
				mU2W = pGLImg.GetBlockDescriptor(cBlock).UnitsToWorldCoords;
				mU2T = pGLImg.GetBlockDescriptor(cBlock).UnitsToTextureCoords;
							
				for(int i=0;i<4;i++)
				{
					// Corner 2, (1,1), later gives the used part of the texture, so
					// texture_corners must stay in this order.
					texture_corners[i] = mU2T.tra_h(unit_corners[i]);
					Vector3f c_w =  mU2W.tra_h(unit_corners[i]);
					geometry_corners[i] = mW2P.tra_h(c_w);
				}
				// pCache holds this block's converted 128×128 canvas between calls; null means it
				// must be built.
				Canvas canvas_tex = (Canvas) pGLImg.GetBlockDescriptor(cBlock).pCache;	
				boolean bNewCanvas=false;
				if(canvas_tex==null)
				{
					bNewCanvas=true;
					canvas_tex = Canvas.createIfSupported();
					canvas_tex.setWidth("128px");
					canvas_tex.setCoordinateSpaceWidth(128);
					canvas_tex.setHeight("128px");
					canvas_tex.setCoordinateSpaceHeight(128);
				}			

				boolean bNeedWL = ! pGLImg.GetBlockDescriptor(cBlock).IsCachedWL(fWindow,fLevel);
				// pData2 marks the format of pData: 0 is pixel data passed to WL8/16/24, 1 is a
				// base64 string, and 2 is an Image already made from it.
				boolean bBase64Source = pGLImg.GetBlockDescriptor(cBlock).pData2!=0;
				
				if(bNeedWL||bNewCanvas)
				{
					// The string is turned into an Image only once; pData is replaced and pData2
					// set to 2, so later calls reuse the Image.
					if(pGLImg.GetBlockDescriptor(cBlock).pData2==1)
					{
						// Turn the base64 block into a bitmap image
						String base64 = (String) pGLImg.GetBlockDescriptor(cBlock).pData;
						
						Image img = MakeImageFromBase64(pImg.BytesPerVoxel(),base64);
						pGLImg.GetBlockDescriptor(cBlock).pData = img;
						pGLImg.GetBlockDescriptor(cBlock).pData2=2;
					}
					
					
					Context2d ctx_tex = canvas_tex.getContext2d();
					
					ImageData imgdat_tex = ctx_tex.createImageData(128,128);
					if(!bBase64Source)
					{
						// put the image data using our window / level data
						switch (pImg.BytesPerVoxel())
						{
							case 1: WL8(imgdat_tex,(JavaScriptObject) pGLImg.GetBlockDescriptor(cBlock).pData,128,128,black,white); break;
							case 2: WL16(imgdat_tex,(JavaScriptObject) pGLImg.GetBlockDescriptor(cBlock).pData,128,128,black,white); break;
							case 3: WL24(imgdat_tex,(JavaScriptObject) pGLImg.GetBlockDescriptor(cBlock).pData,128,128,black,white); break;
						}
					}
					else
					{
						int BPP = pImg.BytesPerVoxel();
						Image bmp = (Image) pGLImg.GetBlockDescriptor(cBlock).pData;
						// The bitmap loads after its URL is set; until it is complete the block waits for a later render.
						if(bmp.getWidth()==0 || !bmp.getElement().getPropertyBoolean("complete")) continue;
						scratchContext.drawImage(ImageElement.as(bmp.getElement()),0,0);
						// Reads BPP×128 pixels per row, since a voxel of BPP bytes spans BPP
						// bitmap pixels.
						ImageData rawData = scratchContext.getImageData(0, 0, BPP*128, 128);
						switch(BPP)
						{
							case 1: WL8raw(imgdat_tex,rawData,128,128,black,white); break;
							case 2: WL16raw(imgdat_tex,rawData,128,128,black,white); break;
							case 3: WL24raw(imgdat_tex,rawData,128,128,black,white); break;
						}
						
					}
					
					// The canvas is stored and the window/level recorded only after conversion
					// succeeds, so IsCachedWL is true only for the canvas actually built.
					ctx_tex.putImageData(imgdat_tex,0,0);
					pGLImg.GetBlockDescriptor(cBlock).pCache = canvas_tex;
					pGLImg.GetBlockDescriptor(cBlock).CachedWL(fWindow,fLevel);
				}

			// Origin, u-end and v-end corners: by default (0,0), (1,0) and (0,1) of the unit
			// square.
			int idxo  = 0;
			int idxu = 1;
			int idxv = 3;
			if(bBase64Source)
			{
				idxo  = 3;
				idxu = 2;
				idxv = 0;
			}
				// Base64 bitmaps have an inverted Y axis, so the corners are re-ordered
				float p0x = w/2+geometry_corners[idxo].x*w/2.0f;
				float p0y = h/2+geometry_corners[idxo].y*-h/2.0f;
				
				float p1x = w/2+geometry_corners[idxu].x*w/2.0f;
				float p1y = h/2+geometry_corners[idxu].y*-h/2.0f;
								
				float p3x = w/2+geometry_corners[idxv].x*w/2.0f;
				float p3y = h/2+geometry_corners[idxv].y*-h/2.0f;
				
				// Pixel step per texel along u across 127 texel intervals: corners at x=100 and
				// x=354 give dux=254/127=2.
				float dux = (p1x-p0x)/(128-1);
				float duy = (p1y-p0y)/(128-1);
				
				float dvx = (p3x-p0x)/(128-1);
				float dvy = (p3y-p0y)/(128-1);
				
				Vector3f color ;
				color = new Vector3f(1,1,0);
		        ctx.setStrokeStyle(CssColor.make((int)(255.0f * color.x), (int)(255.0f * color.y), (int)(255.0f * color.z)));
		        ctx.setFillStyle(CssColor.make((int)(255.0f * color.x), (int)(255.0f * color.y), (int)(255.0f * color.z)));
		        
		        // Length of one texel on screen in pixels along each axis.
		        float fZoomX = (float) Math.sqrt(dux*dux + duy*duy);
		        float fZoomY = (float) Math.sqrt(dvx*dvx + dvy*dvy);
		        
				float fTweakX = 0.0f;
				float fTweakY = 0.0f;
				// With zoom below 1, 1/zoom texels equal one screen pixel; for example, zoom 0.5
				// gives a shift of 2 texels.
				if(fZoomX < 1.0f) fTweakX= 1.0f / fZoomX;
				fTweakY= 1.0f / fZoomY;		        
		        
			
		        // after this transform, canvas coordinates are block texture pixels
		        ctx.setTransform(dux,duy, dvx,dvy,  p0x,p0y);
				
				Vector3f tex_dim = pGLImg.GetBlockDescriptor(cBlock).texture_size;
		      	
		      	float sx = 1;
		      	float sy = 1;
		      	// Corner (1,1) in texture coordinates times the texture size gives the used
		      	// extent, minus one; 0.5 of 128 texels gives 63. The source starts at texel 1.
		      	float sw = texture_corners[2].x * tex_dim.x-1;
		      	float sh = texture_corners[2].y * tex_dim.y-1;
		      	// Base64 bitmaps are stored bottom-up
		      	if(bBase64Source)
		      	{
			      	// Rows are taken from the bottom, so with sh=63 the source starts at row 65.
			      	sy = 128 - sh;
		      	}

		      	// Destination begins tweak texels before the origin and is widened by the same
		      	// amount, so its far edge stays at 128.
		      	ctx.drawImage(canvas_tex.getCanvasElement(),
		      		sx,sy,
		      		sw,sh,		      		
		      		-fTweakX,-fTweakY,128  + fTweakX,128 + fTweakY );
			}	
					
		}
	}

	
	public void RenderText(TextRenderParam param,float textAlpha)
	{
	}
	
	/**
	 * Draws numLines segments from _coords, four floats each (x0, y0, x1, y1), so the array needs
	 * at least 4×numLines entries; all segments form one path and one stroke.
	 */
	public void RenderLine(float[] _coords,int numLines,Vector3f color,float alpha )
	{
		// The viewport map is set first and post-projection multiplied on, so coordinates pass
		// post-projection before the pixel map.
		ctx.setTransform(w/2,0,0,-h/2,w/2,h/2);
		ctx.transform(m_mPostProj.data[0],m_mPostProj.data[1],m_mPostProj.data[4],m_mPostProj.data[5],m_mPostProj.data[3],m_mPostProj.data[7]);
		
		ctx.setStrokeStyle(CssColor.make((int)(255.0f * color.x), (int)(255.0f * color.y), (int)(255.0f * color.z)));
		// Line width in user units is the inverse of the smaller pixel scale, keeping lines at
		// least one pixel thick. Scales of 400 and 300 give width 1/300: 1 pixel on one axis and
		// 1.33 on the other.
		float scale=1.0f/Math.min(m_mPostProj.data[0]*w/2.0f,m_mPostProj.data[5]*h/2.0f);
		ctx.setLineWidth(scale);
		
		ctx.setGlobalAlpha(alpha * m_fGlobalDim);
		ctx.beginPath();
		for(int i=0;i<numLines;i++)
		{
			ctx.moveTo(_coords[i*4+0],_coords[i*4+1]);
			ctx.lineTo(_coords[i*4+2],_coords[i*4+3]);
		}
		ctx.stroke();
	}


	// Render a solid rectangle
	public void RenderSolidRect(float[] _cornercoords,Vector3f color,float alpha)
	{
		// Same transform and line width as RenderLine, so the rectangle's corners use the same
		// coordinates as lines.
		ctx.setTransform(w/2,0,0,-h/2,w/2,h/2);
		ctx.transform(m_mPostProj.data[0],m_mPostProj.data[1],m_mPostProj.data[4],m_mPostProj.data[5],m_mPostProj.data[3],m_mPostProj.data[7]);

		ctx.setStrokeStyle(CssColor.make((int)(255.0f * color.x), (int)(255.0f * color.y), (int)(255.0f * color.z)));
		ctx.setFillStyle(CssColor.make((int)(255.0f * color.x), (int)(255.0f * color.y), (int)(255.0f * color.z)));
		float scale=1.0f/Math.min(m_mPostProj.data[0]*w/2.0f,m_mPostProj.data[5]*h/2.0f);
		ctx.setLineWidth(scale);
		
		ctx.setGlobalAlpha(alpha * m_fGlobalDim);
		ctx.beginPath();
		
		
		// Points are visited in the order 0, 1, 3, 2 (array pairs 0-1, 2-3, 6-7, 4-5), so corners
		// stored row by row are traced around the edge.
		ctx.moveTo(_cornercoords[0],_cornercoords[1]);
		ctx.lineTo(_cornercoords[2],_cornercoords[3]);
		ctx.lineTo(_cornercoords[6],_cornercoords[7]);
		ctx.lineTo(_cornercoords[4],_cornercoords[5]);
		ctx.closePath();		
		
		// Filled and then stroked, so the edge gets the one-pixel outline on top of the fill.
		ctx.fill();
		ctx.stroke();

	}

	

	public void RenderSprite(WebGLTexture texture,float[] _coords,float[] _texcoords,float alpha )
	{
	}

	
	
	/**
	 * anchor packs a 3×3 grid: anchor/3 chooses the baseline and anchor%3 the alignment, so 5
	 * gives middle and right. Values of 9 and above leave the baseline from the previous call.
	 */
	public void RenderText(String text, int anchor, float size, float maxwidth, Vector3f pos, ERViewport vp, Matrix4x4f postScale, Vector3f color, float textAlpha)
	{
		switch(anchor/3)
		{
		// upper
		case 0: ctx.setTextBaseline("top"); break;
		//center
		case 1: ctx.setTextBaseline("middle"); break;
		//bottom
		case 2: ctx.setTextBaseline("bottom"); break;
		}
		switch(anchor%3)
		{
		//left
		case 0: ctx.setTextAlign("left"); break;
		//center
		case 1: ctx.setTextAlign("center"); break;
		//right
		case 2: ctx.setTextAlign("right"); break;
		}
		
		ctx.setFillStyle(CssColor.make((int)(255.0f * color.x), (int)(255.0f * color.y), (int)(255.0f * color.z)));
		// Identity transform, so text coordinates below are canvas pixels.
		ctx.setTransform(1,0,0,1,0,0);
		
		// size is logical; convert it to pixels
		size *= vp.GetPixelRows(0) / 2.0f;

		// Font size is logical and scaled by half the viewport's pixel rows: 0.05 with 600 rows
		// gives 15 px, truncated to an integer.
		int px_size=(int)size;
		ctx.setFont( "normal bold " + px_size +  "px verdana");
		
		Vector3f pos_t = m_mPostProj.tra_h(pos);
		// A negative maxwidth means pos is projected through post-projection and mapped to pixels
		// with Y flipped. Otherwise pos.x and pos.y are used directly as pixels, and the text is
		// squeezed to maxwidth.
		if(maxwidth<0)
		{
			ctx.fillText(text,w/2+pos_t.x*w/2.0f,h/2+pos_t.y*-h/2.0f);
		}
		else
		{
			ctx.fillText(text,pos.x,pos.y,maxwidth);
		}
	}
}

package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Stand-in for the WebGL binding's texture handle: a browser WebGL texture object seen from GWT.
 * The canvas renderer only names this type (its sprite call has an empty body), so nothing more
 * is here.
 */
public class WebGLTexture extends JavaScriptObject
{
	protected WebGLTexture() {}
}

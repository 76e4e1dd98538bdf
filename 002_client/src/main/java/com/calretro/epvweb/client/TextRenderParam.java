package com.calretro.epvweb.client;

/**
 * The parameters of one text to render, handed whole to ERRenderer.RenderText.
 */
public class TextRenderParam
{
}

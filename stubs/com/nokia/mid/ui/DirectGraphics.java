/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the pixel call
 * that the game makes.
 */
package com.nokia.mid.ui;

/**
 * Nokia's interface also declares other drawing calls.
 */
public interface DirectGraphics
{
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}

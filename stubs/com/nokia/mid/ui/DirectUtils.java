/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics
 * converts 444 pixels (0x0RGB, 4 bits a channel) to 0xAARRGGBB and draws them with
 * Graphics.drawRGB, cut first to the Graphics clip, since MicroEmulator's drawRGB refuses
 * coordinates off the screen. Only manipulation 0 (as stored) is drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format)
            {
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if(right <= left || bottom <= top)
                    return;
                int w = right - left;
                int[] rgb = new int[w * (bottom - top)];
                for(int row = top, i = 0; row < bottom; row++)
                {
                    int src = offset + (row - y) * scanlength + (left - x);
                    for(int col = 0; col < w; col++)
                    {
                        // Every pixel is read as 444 and drawn unturned whatever format and
                        // manipulation say, unlike Nokia's drawPixels, which applies both.
                        int p = pixels[src++];
                        int argb = (p & 0xf00) << 12 | (p & 0xf0) << 8 | (p & 0xf) << 4;
                        rgb[i++] = 0xff000000 | argb | argb >> 4;
                    }
                }
                g.drawRGB(rgb, 0, w, left, top, w, bottom - top, false);
            }
        };
    }
}

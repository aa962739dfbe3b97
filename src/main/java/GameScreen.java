import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that draws the scrolled map and, below it, a 128x16 status bar kept both as
 * palette indices (indexBuffer) and as 16-bit pixels (pixelBuffer).
 */
public class GameScreen extends FullCanvas
{
    private SasApp app;
    private TileMap map;
    private short[] pixelBuffer;
    private byte[] indexBuffer;

    public boolean[] keyStates;
    public byte barLevel;
    public boolean active;
    public boolean hasHud;
    public boolean needsRepaint;
    public int counter;

    public GameScreen(SasApp app, TileMap map1)
    {
        counter = 0;
        barLevel = 8;
        this.app = app;
        map = map1;
        keyStates = new boolean[14];
    }

    public void loadResources()
    {
        // 2048 bytes are 128x16 palette indices, one byte per bar pixel.
        indexBuffer = app.loadResource("/bar", 2048);
        pixelBuffer = new short[2048];
        // Converts the whole bar once so pixelBuffer is complete before the first paint.
        drawRegion(0, 0, 128, 16);
    }

    public synchronized void paint(Graphics gameG)
    {
        DirectGraphics g = DirectUtils.getDirectGraphics(gameG);
        if(active)
        {
            int v = 0;
            if(barLevel > 0)
            {
                // black side bars narrowing the visible area
                v = barLevel * 16 >> 1;
                gameG.setColor(0);
                gameG.fillRect(0, 0, v, 128);
                gameG.fillRect(128 - v, 0, v, 128);
            }
            gameG.setClip(v, 0, 128 - v * 2, hasHud ? 112 : 128);
            map.paintTo(g, 0, 0);
            if(hasHud && needsRepaint)
            {
                gameG.setClip(v, 112, 128 - v * 2, 16);
                // 444 is the DirectGraphics 12-bit RGB type; bar rows lie 128 shorts apart.
                g.drawPixels(pixelBuffer, false, 0, 128, 0, 112, 128, 16, 0, 444);
            }
        }
        // While side bars show, the bar is repainted every frame; otherwise only after a draw call
        // sets needsRepaint.
        needsRepaint = barLevel > 0;
    }

    private void setKeyState(int keyCode, boolean pressed)
    {
        // both soft keys share the last slot
        if(keyCode == -6 || keyCode == -7)
        {
            keyStates[13] = pressed;
            return;
        }
        try
        {
            // getGameAction may throw for a code with no mapping; such keys are ignored. Slot 0
            // collects keys with no game action.
            int bit = getGameAction(keyCode);
            if(bit < 13)
                keyStates[bit] = pressed;
        } catch(Exception exception) { }
    }

    public void keyPressed(int keyCode)
    {
        setKeyState(keyCode, true);
    }

    public void keyReleased(int keyCode)
    {
        setKeyState(keyCode, false);
    }

    /**
     * Restores a bar rectangle from indexBuffer through palette 0, erasing what was drawn there.
     * rowEnd is a row count; rows above 0 are dropped, columns are not clipped.
     */
    public void drawRegion(int startIdx, int rowStart, int width, int rowEnd)
    {
        if(rowStart < 0)
        {
            rowEnd += rowStart;
            rowStart = 0;
        }
        short[] pal = map.palettes[0];
        int offset = startIdx + (rowStart << 7);
        for(int rowIdx = 0; rowIdx < rowEnd; rowIdx++)
        {
            for(int colIdx = 0; colIdx < width; colIdx++)
            {
                pixelBuffer[offset] = pal[indexBuffer[offset] & 0xff];
                offset++;
            }

            offset += 128 - width;
        }
    }

    /**
     * Sprite bytes are width, height, two more header bytes, then width*height palette indices;
     * index 0 is transparent.
     */
    public void drawSprite(int startIdx, int rowStart, int spriteIdx, int palIdx)
    {
        byte[] spr = map.sprites[spriteIdx];
        short[] pal = map.palettes[palIdx];
        int rowEnd = spr[1];
        int width = spr[0];
        int sprOffset = 4;
        if(rowStart < 0)
        {
            // rowStart is negative here, so this skips the bytes of the hidden rows.
            sprOffset -= rowStart * width;
            rowEnd += rowStart;
            rowStart = 0;
        }
        int offset = startIdx + (rowStart << 7);
        for(int rowIdx = 0; rowIdx < rowEnd; rowIdx++)
        {
            for(int colIdx = 0; colIdx < width; colIdx++)
            {
                byte b = spr[sprOffset++];
                if(b != 0)
                    pixelBuffer[offset] = pal[b];
                offset++;
            }

            offset += 128 - width;
        }
    }

    public void drawScore(int score)
    {
        drawRegion(22, 5, 6, 8);
        // Score 0 draws sprite 103.
        drawSprite(22, 5, 77 + score + 26, 18);
        needsRepaint = true;
    }

    public void drawLifeBar(int frame)
    {
        drawRegion(53, 5, 32, 8);
        for(int offset = 0; offset < frame; offset++)
            drawSprite(53 + (offset << 2), 5, 116, 20);
        needsRepaint = true;
    }

    public void drawCursor(int offset, int base)
    {
        // drawShadow restores the 5x5 area around this same point.
        drawSprite(offset - 2, base - 2, 118, 22);
        needsRepaint = true;
    }

    public void drawShadow(int offset, int base)
    {
        drawRegion(offset - 2, base - 2, 5, 5);
    }
}

/*
 * Shows the tile map full screen, with black side bars that close in by barLevel and a 128x16
 * status bar along the bottom. The bar is held in pixelBuffer. drawRegion rebuilds parts of it
 * from the indexed background in indexBuffer, and drawSprite stamps map sprites over it. The
 * lives, life-bar and cursor helpers combine the two and set needsRepaint, so the next paint blits
 * the bar at row 112. loadResources must run before any of these, because it allocates
 * pixelBuffer, and key presses and releases are recorded in keyStates by game action.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas
{
    private SasApp app;
    private TileMap map;
    /**
     * The 128x16 status bar in 444 colour, laid out in rows of 128 pixels; it is null until
     * loadResources runs.
     */
    private short[] pixelBuffer;
    /**
     * Palette indices of the bar background in the same 128-wide layout; drawRegion copies from
     * here to erase sprites.
     */
    private byte[] indexBuffer;

    public boolean[] keyStates;
    /**
     * Each level adds 8 black columns on both sides in paint, so the starting value 8 covers all
     * 128 columns.
     */
    public byte barLevel;
    public boolean active;
    public boolean hasHud;
    public boolean needsRepaint;
    public int counter;

    public GameScreen(SasApp app, TileMap map)
    {
        counter = 0;
        barLevel = 8;
        this.app = app;
        this.map = map;
        keyStates = new boolean[14];
    }

    public void loadResources()
    {
        indexBuffer = app.loadResource("/bar", 2048);
        pixelBuffer = new short[2048];
        // pixelBuffer starts as all zeros, so the whole bar is filled from the background once
        // before any sprite is drawn on it.
        drawRegion(0, 0, 128, 16);
    }

    public synchronized void paint(Graphics graphics)
    {
        DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
        if(active)
        {
            int barWidth = 0;
            if(barLevel > 0)
            {
                // black side bars narrowing the visible area
                barWidth = barLevel * 16 >> 1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, barWidth, 128);
                graphics.fillRect(128 - barWidth, 0, barWidth, 128);
            }
            // With the HUD shown, the map stops above row 112 so it does not cover the bar.
            graphics.setClip(barWidth, 0, 128 - barWidth * 2, hasHud ? 112 : 128);
            map.paintTo(g, 0, 0);
            if(hasHud && needsRepaint)
            {
                graphics.setClip(barWidth, 112, 128 - barWidth * 2, 16);
                g.drawPixels(pixelBuffer, false, 0, 128, 0, 112, 128, 16, 0, 444);
            }
        }
        // While any bar shows, the HUD is blitted every frame; otherwise the flag stays clear
        // until a draw method sets it again.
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
            // getGameAction throws on a key code with no meaning, and the key is then ignored;
            // action values 0 to 12 index keyStates directly.
            int action = getGameAction(keyCode);
            if(action < 13)
                keyStates[action] = pressed;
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
     * Rows above 0 are dropped, columns are not clipped.
     */
    public void drawRegion(int x, int y, int width, int height)
    {
        if(y < 0)
        {
            height += y;
            y = 0;
        }
        short[] pal = map.palettes[0];
        // Rows are 128 pixels wide, so y<<7 is y*128; the lives area (22,5) starts at 662.
        int offset = x + (y << 7);
        for(int rowIdx = 0; rowIdx < height; rowIdx++)
        {
            for(int colIdx = 0; colIdx < width; colIdx++)
            {
                pixelBuffer[offset] = pal[indexBuffer[offset] & 0xff];
                offset++;
            }

            // Jumps to the same starting column on the next row.
            offset += 128 - width;
        }
    }

    public void drawSprite(int x, int y, int spriteIdx, int palIdx)
    {
        byte[] spr = map.sprites[spriteIdx];
        short[] pal = map.palettes[palIdx];
        // The header holds width in byte 0 and height in byte 1; pixels start at byte 4, and bytes
        // 2 and 3 are not read here.
        int height = spr[1];
        int width = spr[0];
        int sprOffset = 4;
        if(y < 0)
        {
            // y is negative here, so this skips the bytes of the hidden rows.
            sprOffset -= y * width;
            height += y;
            y = 0;
        }
        int offset = x + (y << 7);
        for(int rowIdx = 0; rowIdx < height; rowIdx++)
        {
            for(int colIdx = 0; colIdx < width; colIdx++)
            {
                byte b = spr[sprOffset++];
                // Index 0 is transparent and leaves the bar pixel as it was.
                if(b != 0)
                    pixelBuffer[offset] = pal[b];
                offset++;
            }

            offset += 128 - width;
        }
    }

    public void drawLives(int lives)
    {
        // Erases the old digit first, because transparent sprite pixels would let it show through.
        drawRegion(22, 5, 6, 8);
        // 0 lives draw sprite 103, the digit 0.
        drawSprite(22, 5, 77 + lives + 26, 18);
        needsRepaint = true;
    }

    public void drawLifeBar(int segments)
    {
        drawRegion(53, 5, 32, 8);
        // Segments are 4 pixels apart, so 8 of them fill the 32-wide area just erased.
        for(int i = 0; i < segments; i++)
            drawSprite(53 + (i << 2), 5, 116, 20);
        needsRepaint = true;
    }

    public void drawCursor(int x, int y)
    {
        // clearCursor restores the 5x5 area around this same point.
        drawSprite(x - 2, y - 2, 118, 22);
        needsRepaint = true;
    }

    public void clearCursor(int x, int y)
    {
        // Does not set needsRepaint; the change shows on a later blit of the bar.
        drawRegion(x - 2, y - 2, 5, 5);
    }
}

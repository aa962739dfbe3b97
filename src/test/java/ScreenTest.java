/*
 * Builds standalone TileMap instances that share the running game's palettes, sprites and tile
 * lookup, so the renderer can be tested apart from the game loop. One map scrolls in small random
 * steps while its twin redraws the whole view at each step, and the two pictures must match. A
 * second test paints a GameScreen into an Image and checks pixels of the side bars, the map and
 * the HUD bar.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest extends GameHarness
{
    static TileMap tiles(short[] cells, byte[] pixels)
    {
        // The map is 64 by 32 tiles of 8 px; 16 x 14 tiles match the 128 x 112 view.
        TileMap tiles = new TileMap();
        tiles.palettes = map.palettes;
        tiles.sprites = map.sprites;
        tiles.tileLut = map.tileLut;
        tiles.tilePixels = pixels;
        tiles.cells = cells;
        tiles.mapWidth = 64;
        tiles.mapPixelWidth = 64 << 3;
        tiles.mapPixelHeight = 32 << 3;
        tiles.setSize(16, 14);
        return tiles;
    }

    /** The 128 x 112 view as the buffer holds it. */
    static short[] view(TileMap tiles) throws Exception
    {
        Field f = TileMap.class.getDeclaredField("backBuffer");
        f.setAccessible(true);
        // The back buffer wraps at 144 x 128: view pixel (x, y) is read from ((viewX + x) mod 144,
        // (viewY + y) mod 128); with viewX 140 and x 10 that is column 6.
        short[] buffer = (short[]) f.get(tiles), shown = new short[128 * 112];
        for(int y = 0; y < 112; y++)
            for(int x = 0; x < 128; x++)
                shown[x + y * 128] = buffer[(tiles.viewX + x) % 144 + (tiles.viewY + y) % 128 * 144];
        return shown;
    }

    @Test
    public void scrollingShowsTheSamePictureAsAFullRedraw() throws Exception
    {
        Random random = new Random(7);
        short[] cells = new short[64 * 32];
        // Random tile numbers below 16 + 458, half of them with the top bit 0x8000 set; 458 tiles
        // take 64 pixel bytes each.
        for(int i = 0; i < cells.length; i++)
            cells[i] = (short) (random.nextInt(16 + 458) | (random.nextBoolean() ? 0x8000 : 0));
        byte[] pixels = new byte[458 * 64];
        random.nextBytes(pixels);
        TileMap scrolled = tiles(cells, pixels), redrawn = tiles(cells, pixels);
        scrolled.setView(100, 60);
        for(int step = 0; step < 300; step++)
        {
            // Moves up to 12 px each way per step; the fixed seed 7 repeats the same steps on
            // every run.
            int x = scrolled.viewX + random.nextInt(25) - 12, y = scrolled.viewY + random.nextInt(25) - 12;
            scrolled.scrollTo(x, y);
            redrawn.setView(x, y);
            assertArrayEquals("step " + step, view(redrawn), view(scrolled));
        }
        // renderArea cuts a rectangle larger than the map to what the buffer holds
        java.util.Arrays.fill(cells, (short) 5);
        // Every cell has been set to 5 without telling either map. redrawn redraws fully, while
        // scrolled must reach the same picture through renderArea with a rectangle far larger than
        // the map.
        redrawn.setView(redrawn.viewX, redrawn.viewY);
        scrolled.renderArea(-50, -50, 1000, 1000);
        assertArrayEquals(view(redrawn), view(scrolled));
    }

    @Test
    public void gameScreenDrawsSideBarsTheMapClippedAndTheHudBar() throws Exception
    {
        TileMap tiles = tiles(new short[64 * 32], new byte[458 * 64]);
        tiles.setView(0, 0);
        GameScreen game = new GameScreen(app, tiles);
        game.loadResources();
        // The flags are set directly, so a single paint draws everything without the game loop.
        game.active = game.hasHud = game.needsRepaint = true;
        game.barLevel = 2;
        game.drawLives(2);
        game.drawCursor(64, 8);
        Image image = Image.createImage(128, 128);
        game.paint(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        int ground = 0xff000000 | 0x22 << 16 | 0xdd << 8;
        // bars 16 px wide each side; the map stops above the bar at y = 112
        assertEquals(0xff000000, rgb[15 + 50 * 128]);
        assertEquals(ground, rgb[16 + 50 * 128]);
        assertEquals(ground, rgb[111 + 111 * 128]);
        assertEquals(0xff000000, rgb[112 + 111 * 128]);
        // HUD bar below the map, with the lives digit and the radar cursor
        assertEquals(0xff228800, rgb[40 + 112 * 128]);
        assertEquals(0xffffff88, rgb[23 + 118 * 128]);
        assertEquals(0xff4444ff, rgb[63 + 119 * 128]);
        assertEquals(0xff228800, rgb[66 + 119 * 128]);
    }
}

/*
 * Checks start-up in order: the sizes of the sound, sprite, palette and collision tables, an
 * active screen over a map whose view moves within five frames, then a live game thread and four
 * menu entries after startApp.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void startsTheGameThreadOnceAndShowsTheMainMenuOverAScrollingMap() throws Exception
    {
        assertEquals(7, ((Object[]) get("sounds")).length);
        assertEquals(128, map.sprites.length);
        assertEquals(25, map.palettes.length);
        assertEquals(948, ((byte[]) get("tileCollisionData")).length);
        assertEquals(32, get("tilesWide"));
        assertTrue(screen.active);
        int x = map.viewX, y = map.viewY;
        frames(5);
        // Both coordinates must change, so a scroll along only one axis fails.
        assertTrue(map.viewX != x && map.viewY != y);
        app.startApp();
        frames(2);
        assertTrue(((Thread) get("thread")).isAlive());
        assertEquals(4, get("menuSize"));
    }
}

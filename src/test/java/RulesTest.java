/*
 * Calls the game's private rule methods directly through call, with the game loop parked in the
 * pause menu so that no running frame moves the fields the tests read and change. All tests share
 * one paused game, so the collision codes and the turret slot the tests alter are reset
 * afterwards. collides always receives the player at (100, 100), and the map is 32 tiles of 8 px
 * each way.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on map a (level 10) with the game loop held in its pause menu. */
public class RulesTest extends GameHarness
{
    @BeforeClass
    public static void pauseOnMapA() throws Exception
    {
        startLevel(10);
        app.pauseApp();
        // deferred going true shows that the loop has reached the pause menu.
        waitFor(() -> map.deferred, 3000);
    }

    static boolean collides(int x, int y, int event, int[] self) throws Exception
    {
        return (boolean) call("collides", x, y, 100, 100, event, self);
    }

    @Test
    public void collidesWithEdgesBlockingCodesMixedKindsObjectsTurretsPlayerAndEventPoint() throws Exception
    {
        assertFalse(collides(104, 100, 0, null));
        // x 5 and y 254 lie against the left and bottom edges of the 256 px map.
        assertTrue(collides(5, 100, 0, null));
        assertTrue(collides(100, 254, 0, null));
        // tile 1 (code 1) blocks; ground beside high wall (code 2) blocks; inside the wall it does not
        assertTrue(collides(24, 232, 0, null));
        assertTrue(collides(10, 100, 0, null));
        assertFalse(collides(220, 108, 0, null));
        // code 4 blocks as well: given for a moment to the ground tile under (100, 100)
        byte[] codes = (byte[]) get("tileCollisionData");
        // Pixel (100, 100) is in cell (12, 12); collision data holds two bytes per tile id, both
        // set to 0x44 and then reset to 0.
        int id = ((short[]) get("tileMap"))[12 + 12 * 32] * 2;
        codes[id] = codes[id + 1] = 0x44;
        assertTrue(collides(100, 100, 0, null));
        codes[id] = codes[id + 1] = 0;
        // the shield generator at (192, 68) blocks, the spawner at (52, 64) does not
        assertTrue(collides(192, 60, 0, null));
        assertFalse(collides(52, 64, 0, null));
        // Passing the spawner's own slot as self changes nothing: the spawner still does not
        // block.
        assertFalse(collides(52, 64, 0, object(0)));
        int[] turret = ((int[][]) get("turrets"))[0];
        // Turret slot 0 is placed at (60, 60) and made active. It blocks others but not itself
        // when passed as self, and is freed again afterwards.
        turret[0] = turret[1] = 60;
        turret[3] = 1;
        assertTrue(collides(64, 60, 0, null));
        assertFalse(collides(64, 60, 0, turret));
        turret[3] = -1;
        // the player's box at (100, 100) counts only for a non-null self
        assertTrue(collides(104, 100, 0, new int[12]));
        // event 1 (kind 2) blocks its point; event 2 (kind 3) keeps the point of event 1
        assertFalse(collides(160, 160, 0, null));
        // The event argument chooses which event's point is checked.
        assertTrue(collides(160, 160, 1, null));
        assertTrue(collides(160, 160, 2, null));
    }

    @Test
    public void rayCostOutsideTheMapAndUnderHighGround() throws Exception
    {
        // 1024 is returned off the map and at (220, 100); the ground at (100, 100) costs 0.
        assertEquals(1024, call("rayCost", -1, 100));
        assertEquals(1024, call("rayCost", 100, 256));
        assertEquals(0, call("rayCost", 100, 100));
        assertEquals(1024, call("rayCost", 220, 100));
        // codes 3 and 5 add costs down to the map's bottom row of high wall (code 2)
        byte[] codes = (byte[]) get("tileCollisionData");
        short[] tiles = (short[]) get("tileMap");
        for(int y = 25; y < 31; y++)
            tiles[12 + y * 32] = (short) (3 + y % 2);
        codes[6] = codes[7] = 0x33;
        codes[8] = codes[9] = 0x55;
        assertEquals(1024 + 6 * 3 + 6 * 4, call("rayCost", 100, 200));
        codes[6] = codes[7] = codes[8] = codes[9] = 0;
    }

    @Test
    public void anglesAndSquareRoot() throws Exception
    {
        // fullAngle splits a turn into 24 steps of 15 degrees, starting straight up and going
        // clockwise: right is 6, down 12, left 18, and the diagonals fall halfway between.
        int[][] full = { { 0, -10, 0 }, { 10, 0, 6 }, { 0, 10, 12 }, { -10, 0, 18 }, { 10, -10, 3 }, { -10, 10, 15 } };
        for(int[] c : full)
            assertEquals(c[2], call("fullAngle", c[0], c[1]));
        assertEquals(24, call("quadrantAngle", 0, 10));
        assertEquals(12, call("quadrantAngle", 10, 1));
        assertEquals(36, call("quadrantAngle", -10, 1));
        assertEquals(0, call("quadrantAngle", 5, -1));
        // isqrt rounds down (50 gives 7, since 7 * 7 = 49), returns 0 for negatives and gives
        // 0x7fff for Integer.MAX_VALUE.
        assertEquals(7, call("isqrt", 50));
        assertEquals(0, call("isqrt", -5));
        assertEquals(0x7fff, call("isqrt", Integer.MAX_VALUE));
    }

    @Test
    public void bulletAndParticleRingsDropRequestsWhenFull() throws Exception
    {
        // Twenty requests of each kind overflow both rings: only 16 bullets and 8 particles end up
        // in use, and every bullet slot holds type 9.
        for(int i = 0; i < 20; i++)
        {
            call("spawnBullet", 9, 0, 0, 0, 0, 0, 0, 0);
            call("spawnParticle", 9, 0, 0, 0);
        }
        assertEquals(16, (int) get("stackSize") - (int) get("freeBullets"));
        assertEquals(8, (int) get("particleStackSize") - (int) get("freeParticles"));
        for(int[] bullet : (int[][]) get("bullets"))
            assertEquals(9, bullet[0]);
    }

    @Test
    public void recordsKeepTheLow16BitsAndAMissingStoreReadsZero() throws Exception
    {
        // A second save replaces the first; 0x1ffff keeps only its low 16 bits, 0xffff; a store
        // never written reads as 0.
        call("saveRecord", "t", 0x12345);
        call("saveRecord", "t", 300);
        assertEquals(300, call("loadRecord", "t"));
        call("saveRecord", "t", 0x1ffff);
        assertEquals(0xffff, call("loadRecord", "t"));
        assertEquals(0, call("loadRecord", "none"));
    }

    @Test
    public void barDrawingCutsRowsAboveZero() throws Exception
    {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("pixelBuffer");
        f.setAccessible(true);
        // The clone is kept so the bar can be compared after drawing.
        short[] bar = (short[]) f.get(screen), before = bar.clone();
        // sprite 118 is 3 x 3; two of its rows lie above the bar
        screen.drawSprite(10, -2, 118, 22);
        assertEquals(0x44f, bar[10]);
        assertEquals(before[10 + 128], bar[10 + 128]);
        // Redrawing the same region returns the bar exactly to its state before the sprite was
        // drawn.
        screen.drawRegion(10, -2, 3, 3);
        assertArrayEquals(before, bar);
    }
}

/*
 * Moves the player with held keys and finds it on the painted frames. shownPlayer scans one
 * captured frame for the red sprite and adds the view offset captured with that frame; player
 * repeats the scan until two frames agree, so a sprite caught mid-move is not taken. Tests run in
 * name order: j7 starts the mission, and j8 reuses it while the HUD is still up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness
{
    /** The player's map position, from its red 10x12 sprite anchored at its bottom centre. */
    static int[] player() throws InterruptedException
    {
        int[] seen = null;
        // seen starts as null, so at least two scans always run before the loop can stop.
        for(int[] now = shownPlayer(); !java.util.Arrays.equals(seen, now); now = shownPlayer())
            seen = now;
        return seen;
    }

    static int[] shownPlayer() throws InterruptedException
    {
        frames(1);
        int[] f = frame;
        // Only the 112 map rows are scanned, not the HUD. The leftmost red x plus 5 is the
        // sprite's centre and the lowest red row plus 1 is its anchor: with the view at 64 and the
        // sprite's left edge at 59, x is 64 + 59 + 5 = 128.
        int viewX = shownX, viewY = shownY, left = 999, bottom = -1;
        for(int y = 0; y < 112; y++)
            for(int x = 0; x < 128; x++)
                if((f[x + y * frameWidth] & 0xffffff) == 0xff0000)
                {
                    left = Math.min(left, x);
                    bottom = y;
                }
        return new int[] { viewX + left + 5, viewY + bottom + 1 };
    }

    static int[] hold(int action, int n) throws InterruptedException
    {
        press(action);
        frames(n);
        release(action);
        return player();
    }

    @Test
    public void j7_keysMoveTheCameraLeadsEdgesAndWallsStopAndCornersSlide() throws Exception
    {
        startMission();
        assertEquals("PERIMETER", get("missionName"));
        assertArrayEquals(new int[] { 128, 208 }, player());
        press(Canvas.RIGHT);
        frames(30);
        // After 30 frames of RIGHT, scrollX has reached 24.
        assertEquals(24, get("scrollX"));
        int[] stop = hold(Canvas.RIGHT, 20);
        // 3 px steps from 128 end at 239, the last whose box keeps off the wall at x = 248
        assertArrayEquals(new int[] { 239, 208 }, stop);
        // Holding RIGHT again leaves the position unchanged, because the wall holds the player.
        assertArrayEquals(stop, hold(Canvas.RIGHT, 5));

        // below the right end of the barrier at y 144..151, x 32..103: moving up slides right
        teleport(100, 170);
        int[] past = hold(Canvas.UP, 30);
        assertTrue(past[1] < 144);
        // An x between 110 and 120 shows that the player slid right past the barrier's end at x
        // 103 while moving up.
        assertTrue(past[0] >= 110 && past[0] < 120);
    }

    @Test
    public void j8_fireShootsEveryFourthFrameFacingAndDestroysTheTurret() throws Exception
    {
        if(!screen.hasHud)
            startMission();
        int[][] bullets = (int[][]) get("bullets");
        teleport(192, 100);
        // The counts taken before FIRE, so shots fired can be compared with frames painted.
        int shots = (int) get("stackSize"), start = paints;
        press(Canvas.FIRE);
        // shots moving down are queued mirrored (facing 4); TileMap.drawSprite knows 0 and 4
        int mirrored = 0;
        // Polls the draw list for 1.6 s; sprites 31 to 34 are the shots, and OR-ing their facing
        // gives 4 only if a mirrored shot was seen.
        for(long end = System.currentTimeMillis() + 1600; System.currentTimeMillis() < end;)
            for(int[] sprite : (int[][]) get("draw"))
                if(sprite[3] >= 31 && sprite[3] <= 34)
                {
                    assertTrue(sprite[5] == 0 || sprite[5] == 4);
                    mirrored |= sprite[5];
                }
        release(Canvas.FIRE);
        assertEquals(4, mirrored);
        int fired = (int) get("stackSize") - shots, painted = paints - start;
        // One shot per four frames, within 8 frames: 20 shots in 85 frames gives |80 - 85| = 5,
        // which passes.
        assertTrue(fired + " shots in " + painted + " frames", Math.abs(fired * 4 - painted) <= 8);
        frames(30);
        for(int[] b : bullets)
            assertNotEquals(1, b[0]);

        // the level's turret stands at (192, 64): turn up and shoot it
        hold(Canvas.UP, 5);
        int score = (int) get("score");
        press(Canvas.FIRE);
        waitFor(() -> (int) get("score") == score + 10, 10000);
        release(Canvas.FIRE);
        // Slot 5 of the turret's object ends at 0 or below.
        assertTrue(((int[][]) get("objects"))[1][5] <= 0);
    }
}

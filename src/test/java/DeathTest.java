/*
 * Drives player deaths through the running game by spawning an enemy bullet just above the spawn
 * point, then checks the result through fields, painted frames and printed sound lines.
 * shootPlayer sets lifePoints first, so that a single hit decides whether the player survives. The
 * steps must run in order: a hit that leaves life, a hit that costs a life and respawns the
 * player, and a hit on the last life that ends in MISSION FAILED.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DeathTest extends GameHarness
{
    /** An enemy shot just above the player at the spawn point (128, 208). */
    static void shootPlayer(int life) throws Exception
    {
        set("lifePoints", life);
        // Positions are passed shifted left by 8, so 200 << 8 is y = 200, eight pixels above the
        // spawn y of 208.
        call("spawnBullet", 4, 0, 128 << 8, 200 << 8, 0, 0, 4096, 0);
    }

    @Test
    public void lifeZeroShutsDownRespawnsAfter60FramesThenMissionFailedKeepsTheHighScore() throws Exception
    {
        startMission();
        int played = soundsPlayed();
        shootPlayer(3);
        // A surviving hit takes one life point (3 to 2) and plays exactly one sound, while lives
        // stays at 3.
        waitFor(() -> (int) get("lifePoints") == 2 && soundsPlayed() == played + 1, 2000);
        assertEquals(3, get("lives"));

        shootPlayer(1);
        waitFor(() -> (int) get("lifePoints") == 0, 2000);
        // The paint count at the moment of death, so the difference after the respawn counts the
        // frames painted in between.
        int died = paints;
        // the shutdown tone sequence is 16 bytes long
        waitFor(() -> printed.toString().contains("sequence of 16 bytes"), 2000);
        waitFor(() -> (int) get("lives") == 2, 5000);
        assertTrue(paints - died >= 55);
        assertEquals(32, get("lifePoints"));

        // the last life, lost while FIRE is held
        set("lives", 1);
        set("score", 7);
        // FIRE is held before the fatal hit; the menu stays up until FIRE has been released and
        // tapped again.
        press(Canvas.FIRE);
        shootPlayer(1);
        waitFor(() -> isMenu("MISSION FAILED"), 5000);
        waitFor(() -> screen.barLevel == 0, 2000);
        frames(5);
        assertTrue(isMenu("MISSION FAILED"));
        String[] menu = (String[]) get("currentMenu");
        // A score of 7 is shown as 700 on the menu, while record "s" stores the 7 itself.
        assertEquals("SCORE 700", menu[7]);
        assertEquals("HISCORE 700", menu[8]);
        assertEquals(7, call("loadRecord", "s"));
        release(Canvas.FIRE);
        frames(3);
        tap(Canvas.FIRE);
        assertTrue(isMenu("START"));
        assertFalse(screen.hasHud);
    }
}

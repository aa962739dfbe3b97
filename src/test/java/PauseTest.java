/*
 * Opens the pause menu in two ways, with the left soft key and with pauseApp. pausedWith waits for
 * map.deferred, which goes true while the menu is up, and then reads which row is bright. RESUME
 * clears both deferred and paused. The second pause chooses EXIT, so the game thread must end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest extends GameHarness
{
    /** GAME PAUSED at y = 32, then RESUME and EXIT at y = 68 and 80. */
    static void pausedWith(int resume, int exit) throws Exception
    {
        // Waits for deferred first, so that the pixel checks do not sample a mission frame.
        waitFor(() -> map.deferred, 3000);
        shows(MenuTest.BRIGHT, (16 - 11 << 2) + 1, 33);
        shows(resume, (16 - 6 << 2) + 1, 69);
        shows(exit, (16 - 4 << 2) + 1, 81);
    }

    @Test
    public void softKeyAndPauseAppOpenGamePausedResumeGoesOnExitEnds() throws Exception
    {
        startMission();
        // -6 is passed to the canvas as a raw key code, since press maps only non-negative
        // actions.
        press(-6);
        pausedWith(MenuTest.BRIGHT, MenuTest.DIM);
        release(-6);
        tap(Canvas.DOWN);
        pausedWith(MenuTest.DIM, MenuTest.BRIGHT);
        tap(Canvas.UP);
        tap(Canvas.FIRE);
        waitFor(() -> !map.deferred && !(boolean) get("paused"), 3000);

        app.pauseApp();
        pausedWith(MenuTest.BRIGHT, MenuTest.DIM);
        keepJvmOnExit();
        tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        Thread game = (Thread) get("thread");
        game.join(5000);
        assertFalse(game.isAlive());
    }
}

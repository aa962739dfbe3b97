/*
 * Checks the main menu by the colour of the painted text: a row is highlighted when a pixel inside
 * its first letter is BRIGHT, and dim when it is DIM. Methods run in name order because each
 * starts from the menu state the previous one left, and j5 ends the MIDlet, so it must come last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness
{
    static final int BRIGHT = 0xffff88, DIM = 0x666666;

    /** Waits for the text in row i of a centred menu of four rows to show a colour. */
    static void row(int colour, int i, String text) throws Exception
    {
        // Text is centred in 16 columns of 8 px, and "-" binds before "<<". START starts at (16 -
        // 5) << 2 = 44, and the +1 lands inside its first glyph; rows are 12 px apart starting
        // from y 43.
        shows(colour, (16 - text.length() << 2) + 1, 43 + i * 12);
    }

    @Test
    public void j2_upAndDownMoveTheHighlightAndStopAtTheEnds() throws Exception
    {
        row(BRIGHT, 0, "START");
        row(DIM, 1, "OPTIONS");
        tap(Canvas.UP);
        row(BRIGHT, 0, "START");
        for(int i = 0; i < 5; i++)
            tap(Canvas.DOWN);
        row(DIM, 0, "START");
        row(DIM, 2, "HELP");
        row(BRIGHT, 3, "EXIT");
        tap(Canvas.UP);
        row(BRIGHT, 2, "HELP");
        row(DIM, 3, "EXIT");
    }

    @Test
    public void j4_helpShowsItsEightLinesAndFireGoesBack() throws Exception
    {
        tap(Canvas.RIGHT);
        assertTrue(isMenu("PRESS 2 4 6 8"));
        assertEquals(8, get("menuSize"));
        // eight lines of 12 px centred in 128 start at y = 18; help text is all bright
        shows(BRIGHT, (16 - 11 << 2) + 1, 19 + 7 * 12);
        tap(Canvas.FIRE);
        assertTrue(isMenu("START"));
        row(BRIGHT, 0, "START");
    }

    @Test
    public void j5_exitEndsTheMidlet() throws Exception
    {
        keepJvmOnExit();
        for(int i = 0; i < 3; i++)
            tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        Thread game = (Thread) get("thread");
        // The game thread must end within 5 s, and the emulator must no longer report this app as
        // its current MIDlet.
        game.join(5000);
        assertFalse(game.isAlive());
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}

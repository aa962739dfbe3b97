/*
 * Opens OPTIONS and picks the second row, then checks that soundOn and record "a" both hold 1.
 * Reopening OPTIONS must highlight that saved choice, so FIRE keeps it. A mission started
 * afterwards must print no new sound lines.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends GameHarness
{
    @Test
    public void soundOffIsSavedInRecordAShownAgainAndSilencesTheGame() throws Exception
    {
        tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        assertTrue(isMenu("SOUND ON"));
        // Two rows sit around the screen centre at y 64, the first at 64 - 11 and the second at 64
        // + 1; x centres the text, 8 letters here and 9 for the second row.
        shows(MenuTest.BRIGHT, (16 - 8 << 2) + 1, 64 - 11 + 1);
        tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        assertTrue(isMenu("START"));
        assertEquals(1, get("soundOn"));
        // run() reads the setting back with loadRecord at its start
        assertEquals(1, call("loadRecord", "a"));

        // OPTIONS again highlights the current choice, so FIRE keeps sound off
        tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        shows(MenuTest.DIM, (16 - 8 << 2) + 1, 64 - 11 + 1);
        shows(MenuTest.BRIGHT, (16 - 9 << 2) + 1, 64 + 1 + 1);
        tap(Canvas.FIRE);
        assertEquals(1, get("soundOn"));
        assertEquals(1, call("loadRecord", "a"));

        int played = soundsPlayed();
        startMission();
        frames(5);
        // No "Sound: played" line is printed during the first five frames of the mission.
        assertEquals(played, soundsPlayed());
    }
}

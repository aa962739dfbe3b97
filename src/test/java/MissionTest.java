/*
 * Raises unlockedLevel to 3, opens mission select, moves down one entry and starts it. It then
 * checks the level number, the mission name, the name's timed display and the HUD pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MissionTest extends GameHarness
{
    @Test
    public void missionSelectStartsLevelTwoIWithTheHudAndTheMissionName() throws Exception
    {
        set("unlockedLevel", 3);
        tap(Canvas.FIRE);
        assertTrue(isMenu("PERIMETER"));
        assertEquals(2, get("menuSize"));
        tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        waitFor(() -> screen.barLevel == 8, 5000);
        startMission();
        assertEquals(2, get("level"));
        assertEquals("WAREHOUSE ALPHA", get("missionName"));
        assertTrue(screen.hasHud);
        // the name is drawn from x = (16 - 15) * 4 at y = 52 for the first 64 frames
        shows(0xffff88, 5, 53);
        // 80 frames is past the 64 during which the name is drawn, so that pixel must have
        // changed.
        frames(80);
        assertNotEquals(0xffff88, pixel(5, 53));
        // HUD bar: lives digit 3 at (22, 117), then eight life bar segments 4 px apart
        shows(0xffff88, 23, 118);
        for(int i = 0; i < 8; i++)
            shows(0xff4444, 53 + 4 * i, 118);
        // The ninth segment slot shows the bar's own colour, so exactly eight segments are lit.
        shows(0x228800, 53 + 4 * 8, 118);
    }
}

/*
 * Walks map a in event order. reach teleports to an event's point and waits for its 20 points;
 * destroy stands at a spot, holding FIRE, until a target's points arrive. Between steps the test
 * checks the effect of the event just met: tiles set or cleared, strikeType, new particles, or an
 * object toggled. Events 9 and 11 are met through destroy rather than reach.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Map a (level 10): one event of every kind, reached or destroyed in order. */
public class ObjectivesTest extends GameHarness
{
    static int[] event(int index) throws Exception
    {
        return ((int[][]) get("missionEvents"))[index];
    }

    /** Goes to an event's point and waits for the 20 points it adds. */
    static void reach(int index) throws Exception
    {
        int score = (int) get("score");
        teleport(event(index)[1] + 4, event(index)[2]);
        // ">=" lets other points scored during the wait pass as well.
        waitFor(() -> (int) get("score") >= score + 20, 3000);
    }

    /** Stands at (x, y), facing down, and fires until the score grows by points. */
    static void destroy(int x, int y, int points) throws Exception
    {
        int score = (int) get("score");
        teleport(x, y);
        press(Canvas.FIRE);
        waitFor(() -> (int) get("score") >= score + points, 15000);
        release(Canvas.FIRE);
    }

    @Test
    public void eventsOfEveryKindAdvanceToTheNextLevelAndRecordLKeepsIt() throws Exception
    {
        startLevel(10);
        // the compass points 6 px up at the first event, 32 px above the player
        waitFor(() -> (int) get("radarX") == 109 && (int) get("radarY") == -2, 3000);
        reach(0);
        // the next message is typed out at (8, 96)
        shows(0xffff88, 9, 97);
        reach(1);
        reach(2);
        reach(3);
        short[] tiles = (short[]) get("tileMap");
        // The tile array is live, so later reads see changes: after event 3, column 2 of row 27
        // holds tile 1.
        assertEquals(1, tiles[2 + 27 * 32]);
        reach(4);
        for(int y = 27; y < 31; y++)
            assertEquals(0, tiles[4 + y * 32]);
        reach(5);
        assertEquals(1, get("strikeType"));
        // The particle count before event 6, so the wait after it can look for at least three new
        // particles.
        int burst = (int) get("particleStackSize");
        reach(6);
        shows(0xffff88, 9, 9);
        waitFor(() -> (int) get("particleStackSize") >= burst + 3, 6000);
        reach(7);
        // Event 7 switches object 1's slot 5 to 1, and it then returns to 0.
        waitFor(() -> object(1)[5] == 1, 3000);
        waitFor(() -> object(1)[5] == 0, 3000);
        reach(8);
        destroy(56, 22, 22);
        reach(10);
        destroy(196, 20, 21);
        // the last event completes the level instead of adding 20
        teleport(event(12)[1] + 4, event(12)[2]);
        waitFor(() -> "ENEMIES".equals(get("missionName")), 5000);
        // The game has moved on to level 11, and record "l" stores that level.
        assertEquals(11, call("loadRecord", "l"));
    }
}

/*
 * Starts from the main menu and runs one pass per level. Each pass waits for a new missionMessages
 * array, checks the map size, the name and the rules for each event, then replaces the events with
 * a single one at the spawn point so that the level completes and the next one loads. previous
 * holds the array the test installed, so the wait can tell the next level's array from it by
 * identity. After level 7 the last completion shows MISSION COMPLETE and leaves 7 in record "l".
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Loads the eight level files through run() in turn and checks the data rules they keep. */
public class LevelsTest extends GameHarness
{
    static final String[] NAMES = { "PERIMETER", "OUTER FENCE", "WAREHOUSE ALPHA", "SUPPLY ROUTE",
            "HANGARS", "FUEL DEPOT", "DOCKYARD", "COMMAND BUNKER" };

    static void text(String text, int most)
    {
        // Allowed text is upper-case letters, digits, colon, apostrophe, full stop and space, no
        // longer than most characters.
        assertTrue(text, text.length() <= most && text.matches("[A-Z0-9:'. ]*"));
    }

    @Test
    public void eachLevelLoadsKeepsTheRulesAndLevel7EndsInMissionComplete() throws Exception
    {
        Object previous = null;
        tap(javax.microedition.lcdui.Canvas.FIRE);
        for(int level = 0; level < 8; level++)
        {
            // A final copy of previous, so the lambda can compare against it.
            Object last = previous;
            waitFor(() -> {
                String[] messages = (String[]) get("missionMessages");
                // Waiting until the last message is non-null shows that the new array has been
                // filled.
                return messages != null && messages != last && messages[messages.length - 1] != null;
            }, 10000);
            assertEquals(level, get("level"));
            assertEquals(NAMES[level], get("missionName"));
            text(NAMES[level], 16);
            int wide = (int) get("tilesWide");
            assertTrue(wide >= 32 && (int) get("tilesHigh") >= 32);

            int[][] objects = (int[][]) get("objects"), events = (int[][]) get("missionEvents");
            byte[] heads = (byte[]) get("occupancy"), next = (byte[]) get("cellNext");
            int links = 0;
            // Walks each cell's list from its head through cellNext until the 0xff end marker,
            // masking to read bytes as 0..255. Fewer than 255 links keep every index below that
            // marker.
            for(byte head : heads)
                for(int b = head & 0xff; b != 0xff; b = next[b] & 0xff)
                    links++;
            assertTrue(links < 255);
            int n = events.length;
            // Rules on event kinds: kind 4 is never first and never follows kind 4 or 10, and the
            // last event is neither kind; kinds 4, 10 and 9 must name objects of the listed types.
            assertNotEquals(3, events[0][0]);
            assertTrue(events[n - 1][0] != 4 && events[n - 1][0] != 10);
            for(int i = 0; i < n; i++)
            {
                int[] e = events[i];
                text(((String[]) get("missionMessages"))[i], 15);
                if(e[0] == 4)
                {
                    assertTrue(i > 0 && events[i - 1][0] != 4 && events[i - 1][0] != 10);
                    assertTrue(objects[e[3]][0] == 1 || objects[e[3]][0] == 2 || objects[e[3]][0] == 4);
                }
                if(e[0] == 10)
                    assertEquals(3, objects[e[3]][0]);
                if(e[0] == 9)
                    assertEquals(6, objects[e[3]][0]);
                if(e[0] == 7)
                    assertTrue(e[3] + e[5] <= wide && e[4] + 4 <= (int) get("tilesHigh"));
            }
            // one event reached at the spawn point completes the level
            previous = new String[] { "" };
            set("missionMessages", previous);
            set("missionEvents", new int[][] { { 1, (int) get("spawnX") + 4, (int) get("spawnY"), 0, 0, 0 } });
        }
        waitFor(() -> isMenu("MISSION COMPLETE"), 10000);
        // Nothing scored along the way, so the completion menu shows SCORE 000.
        assertEquals("SCORE 000", ((String[]) get("currentMenu"))[7]);
        assertEquals(7, call("loadRecord", "l"));
    }
}

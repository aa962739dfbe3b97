/*
 * Starts the test map for level 11 and visits each quarter in turn. teleport respawns the player
 * in that quarter, and freeTurrets empties both turret slots first, so turretOf finds only the
 * turret released there. Objects, turrets and bullets are read as live int arrays by slot index.
 * Every check waits with a timeout because the game loop runs on its own thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Map b (level 11): one group of objects in each quarter, each acting while it is in view. */
public class EnemiesTest extends GameHarness
{
    @Test
    public void eachObjectTypeActsAsItsCaseInRunSays() throws Exception
    {
        startLevel(11);
        // top left: the shield refill under the player, a turret and a hover craft below
        int score = (int) get("score");
        set("lifePoints", 20);
        // Starting from 20 life points makes the refill visible: the score rises by 10 and life
        // returns to 32.
        waitFor(() -> (int) get("score") == score + 10, 2000);
        assertEquals(32, get("lifePoints"));
        assertEquals(0, object(0)[5]);
        waitFor(() -> object(2)[7] == 15 && shot(2), 5000);
        assertEquals(1, object(1)[7]);
        press(Canvas.FIRE);
        // FIRE is held until object 1's slot 7 reaches 0 and a turret carrying index 1 appears.
        waitFor(() -> turretOf(1) != null && object(1)[7] == 0, 5000);
        release(Canvas.FIRE);

        // top right: the walker patrols right until the player is ahead, then becomes a turret
        freeTurrets();
        teleport(216, 56);
        waitFor(() -> object(3)[5] == 0, 5000);
        assertTrue(object(3)[2] > 136 && object(3)[10] == 1);
        // The clone keeps the starting values, while turret still refers to the live array that
        // the game moves.
        int[] turret = turretOf(3), was = turret.clone();
        waitFor(() -> turret[0] != was[0] || turret[1] != was[1] || turret[4] != was[4], 5000);
        waitFor(() -> turret[11] == 1 && shot(4), 5000);

        // bottom left: both kinds of spawner release a turret carrying their index
        freeTurrets();
        teleport(64, 192);
        assertEquals(4, object(5)[0]);
        waitFor(() -> turretOf(4) != null && turretOf(5) != null, 5000);

        // bottom right: the missile turns down and fires, the downward gun turns toward the player
        freeTurrets();
        teleport(192, 192);
        waitFor(() -> object(6)[7] == 12 && shot(5), 5000);
        waitFor(() -> object(7)[7] > 24 && shot(4), 5000);
        // at the missile's aim point it turns back up and holds its fire
        teleport(192, 164);
        waitFor(() -> object(6)[7] == 0 && object(6)[6] < -5, 8000);
        // A live game thread at the end shows that none of these cases stopped the loop.
        assertTrue(((Thread) get("thread")).isAlive());
    }
}

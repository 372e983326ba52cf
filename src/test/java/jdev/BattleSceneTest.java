/*
 * Runs screen 13 on the parked PuzzleScreen. One test climbs with key 53 every third tick until
 * phase 2 and checks that tile 16 follows markers[2] == 1. The other builds an obstacle through
 * reflection and tests its hit box directly.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleSceneTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** J28: climbing with 5 until one side has won three races; a win unlocks tile 16. */
    @Test
    public void raceUntilThreeWins()
    {
        Device.open(ps, 13);
        BattleScene game = ps.climbGame;
        for (int i = 0; i < 50000 && ps.packedValue(3, 0, false) != 2; i++)
        {
            // Pressing 5 only every third tick leaves ticks with no key between presses.
            ps.runState(i % 3 == 0 ? 53 : 0);
            if (i == 10)
                Device.paint();
        }
        assertEquals(2, ps.packedValue(3, 0, false));
        assertTrue(game.markers[2] > 0);
        assertEquals(game.markers[2] == 1, Device.hasTile(ps, 16));
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /** An obstacle stops a climber only within its own 8 px height. */
    @Test
    public void anObstacleIsAsHighAsItsBox() throws Exception
    {
        Device.open(ps, 13);
        BattleScene game = ps.climbGame;
        // Reflection reaches createSprite, which is not visible to the test.
        Method create = BattleScene.class.getDeclaredMethod("createSprite", int.class, int.class, int.class);
        create.setAccessible(true);
        BattleScene.Piece obstacle = (BattleScene.Piece)create.invoke(game, BattleScene.KIND_LONG, 0, 0);
        short base = obstacle.pos[1];
        short x = obstacle.pos[0];
        // A box from 15 to 10 px above the base lies wholly above the 8 px obstacle, so it must
        // miss; the box from 6 to 2 px above overlaps it and must hit.
        assertFalse(obstacle.hitTest(new short[] {(short)(x - 8), (short)(base - 15), (short)(x + 8), (short)(base - 10)}, 0));
        assertTrue(obstacle.hitTest(new short[] {(short)(x - 8), (short)(base - 6), (short)(x + 8), (short)(base - 2)}, 0));
    }
}

/*
 * Drives screen 12 by calling runState directly on the parked PuzzleScreen, pressing 5 (key 53)
 * every fourth tick until phase 2. It then checks that tile 15 is unlocked exactly when
 * slotFilled[2] is 1, and that fire returns to state 2.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArrowPuzzleTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** J27: turning with 5 until one arrow takes the middle cell; a win unlocks tile 15. */
    @Test
    public void duelUntilTheMiddleCellIsTaken()
    {
        Device.open(ps, 12);
        ArrowPuzzle game = ps.arrowGame;
        // The 50000-tick cap keeps a stuck game from hanging the test; the assert after the loop
        // then fails.
        for (int i = 0; i < 50000 && ps.packedValue(3, 0, false) != 2; i++)
        {
            ps.runState(i % 4 == 0 ? 53 : 0);
            if (i == 10)
                Device.paint();
        }
        assertEquals(2, ps.packedValue(3, 0, false));
        assertEquals(game.slotFilled[2] == 1, Device.hasTile(ps, 15));
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }
}

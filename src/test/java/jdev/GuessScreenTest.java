/*
 * Binary-searches 0..999 in the guess game of a parked PuzzleScreen, reading phase 1 as too high
 * and phase 2 as too low, until packed field 3 leaves 1. It then expects rating 11 and tile 10,
 * and that fire returns to packed state 2.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GuessScreenTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** J16: guessing with the higher and lower hints finds the number, rated and kept. */
    @Test
    public void guessWithHints()
    {
        Device.open(ps, 1);
        GuessScreen gs = ps.guessGame;
        int low = 0, high = 999;
        while (ps.packedValue(3, 0, false) == 1)
        {
            // Guesses the midpoint: 0..999 gives 499, and phase 1 then narrows the range to
            // 0..498. Ten halvings cover 1000 values, hence the bound of 10 on keyPresses.
            Device.type(ps, "" + (low + high) / 2);
            ps.runState('#');
            if (gs.phase == 1)
                high = (low + high) / 2 - 1;
            else if (gs.phase == 2)
                low = (low + high) / 2 + 1;
            assertTrue(gs.keyPresses <= 10);
        }
        assertEquals(3, gs.phase);
        assertEquals(11, ps.levelScores[1]);
        assertTrue(Device.hasTile(ps, 10));
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }
}

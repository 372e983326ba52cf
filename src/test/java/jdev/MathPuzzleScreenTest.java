/*
 * Two separate tests on a parked PuzzleScreen read their answers from private rows arrays: screen
 * 0 takes typed sums and screen 2 takes operator keys. Both expect no wrong answers, rating 11 and
 * a new tile, then fire back to packed state 2.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathPuzzleScreenTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** J15: the results of 20 sums typed quickly give the best rating and unlock tile 9. */
    @Test
    public void typeTheResults()
    {
        Device.open(ps, 0);
        byte[][] rows = (byte[][])Device.field(ps.sumsGame, "rows");
        for (int i = 0; i < 20; i++)
        {
            // Index 3 of each row holds the result, and '#' submits what was typed.
            Device.type(ps, "" + rows[i][3]);
            if (i == 1)
                Device.paint();
            ps.runState('#');
        }
        assertEquals(0, ((Byte)Device.field(ps.sumsGame, "wrongCount")).byteValue());
        assertEquals(2, ps.packedValue(3, 0, false));
        assertEquals(11, ps.levelScores[0]);
        assertTrue(Device.hasTile(ps, 9));
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /** J17: picking each operator (7 +, 8 -, * times, 0 divide); another one that fits counts too. */
    @Test
    public void pickTheOperators()
    {
        Device.open(ps, 2);
        byte[][] rows = (byte[][])Device.field(ps.operatorGame, "rows");
        // Row 0 becomes 2 + 2 = 4 with operator index 0; answering it with '*' for times must also
        // count, since 2 * 2 is 4 as well.
        rows[0] = new byte[] {2, 0, 2, 4, -1};
        char[] keys = {'7', '8', '*', '0'};
        for (int i = 0; i < 20; i++)
        {
            // keys turns the stored operator index 0..3 into its key.
            ps.runState(i == 0 ? '*' : keys[rows[i][1]]);
            ps.runState('#');
        }
        assertEquals(0, ((Byte)Device.field(ps.operatorGame, "wrongCount")).byteValue());
        assertEquals(11, ps.levelScores[2]);
        assertTrue(Device.hasTile(ps, 11));
        ps.runState('#');
        assertEquals(2, ps.packedValue(0, 0, false));
    }
}

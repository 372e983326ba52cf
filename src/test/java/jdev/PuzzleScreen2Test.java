/*
 * Three tests run on a parked PuzzleScreen. Screen 4 asks for change in notes and coins, and
 * screen 5 drops numbers that must be typed before they fall out of view. runState feeds one key
 * at a time, and key 0 advances one tick. Answers come from the private targets and entries
 * fields.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleScreen2Test
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** J19: the change given in notes and coins (50, 20, 10 down the column, 5, 2, 1 along the row). */
    @Test
    public void giveTheChange()
    {
        Device.open(ps, 4);
        int[][] targets = (int[][])Device.field(ps.changeGame, "targets");
        int[] weights = {50, 20, 10, 5, 2, 1};
        int[] moves = {-2, -2, -4, -4, -4, '#'};
        for (int i = 0; i < 10; i++)
        {
            // targets[i][2] is the change due, split from the largest weight down: 87 gives one
            // each of 50, 20, 10, 5 and 2 and no 1s, with one '6' press per unit.
            int change = targets[i][2];
            for (int w = 0; w < 6; w++)
            {
                for (int n = change / weights[w]; n > 0; n--)
                    ps.runState('6');
                change %= weights[w];
                // After each weight, two downs, then three rights, reach the next one, and '#'
                // submits after the 1s.
                ps.runState(moves[w]);
            }
            if (i == 0)
                Device.paint();
            // The three lefts undo the round's three rights before the next target.
            ps.runState(-3);
            ps.runState(-3);
            ps.runState(-3);
        }
        assertEquals(0, ((Byte)Device.field(ps.changeGame, "mistakes")).byteValue());
        assertEquals(11, ps.levelScores[4]);
        assertTrue(Device.hasTile(ps, 13));
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /** J20: each falling number typed before it leaves. */
    @Test
    public void typeTheFallingNumbers()
    {
        Device.open(ps, 5);
        Vector entries = (Vector)Device.field(ps.fallingNumbersGame, "entries");
        for (int i = 0; i < entries.size(); i++)
        {
            Device.type(ps, "" + ((PuzzleScreen2.Cell)entries.elementAt(i)).values[0]);
            // Ticks until packed field 4 moves past i or field 3 leaves 1, with a cap of 300 so
            // the loop cannot hang.
            for (int n = 0; n < 300 && ps.packedValue(4, 0, false) == i && ps.packedValue(3, 0, false) == 1; n++)
                ps.runState(0);
        }
        assertEquals(0, ((Byte)Device.field(ps.fallingNumbersGame, "mistakes")).byteValue());
        assertEquals(11, ps.levelScores[5]);
        assertTrue(Device.hasTile(ps, 14));
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /** A number not typed counts as missed when it falls out of the view, not 90 px below it. */
    @Test
    public void aMissedNumberCountsAtTheBottomOfTheView()
    {
        Device.open(ps, 5);
        PuzzleScreen2.Cell first = (PuzzleScreen2.Cell)((Vector)Device.field(ps.fallingNumbersGame, "entries")).elementAt(0);
        int lastY = 0;
        // lastY keeps the first number's y before each tick, so it ends as the last position seen
        // while that number was current.
        for (int n = 0; n < 400 && ps.packedValue(4, 0, false) == 0; n++)
        {
            lastY = first.position[1];
            ps.runState(0);
        }
        assertEquals(1, ((Byte)Device.field(ps.fallingNumbersGame, "mistakes")).byteValue());
        assertTrue("left at " + lastY, lastY < ps.viewBounds[3]);
    }
}

/*
 * Opens screen 3 on a parked PuzzleScreen and answers 20 clock prompts from the private answers
 * array. It then checks for no mistakes, rating 11 and tile 12, and that fire returns to packed
 * state 2.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelScreenTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** J18: reading the clock 20 times, hour then minute, with no mistake. */
    @Test
    public void readTheClock()
    {
        Device.open(ps, 3);
        byte[][] answers = (byte[][])Device.field(ps.clockGame, "answers");
        for (int p = 0; p < 20; p++)
        {
            // answers[p] holds the hour at index 0 and the minute at index 1.
            Device.type(ps, "" + answers[p][0]);
            // a lone 1 may still become 10..12, so fire moves on to the minutes
            if (answers[p][0] == 1)
                ps.runState(-5);
            Device.type(ps, "" + answers[p][1]);
            // Painting once while the clock is live runs the drawing code with real game state.
            if (p == 0)
                Device.paint();
            ps.runState(-5);
        }
        assertEquals(0, ((Byte)Device.field(ps.clockGame, "mistakes")).byteValue());
        assertEquals(11, ps.levelScores[3]);
        assertTrue(Device.hasTile(ps, 12));
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }
}

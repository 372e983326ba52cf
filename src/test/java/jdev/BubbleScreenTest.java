/*
 * Tests screen 7, the bubble shooter, on the parked PuzzleScreen. The first test plays until the
 * bubbles reach the bottom and checks that the score is kept and no tile is unlocked. The others
 * empty the private placed vector, aim with -4 and -3, shoot with 53, and tick until the shot
 * settles. Then they compare its grid cell with one worked out from its path, read back through
 * reflection.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class BubbleScreenTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /**
     * J22: shooting until the bubbles reach the bottom; the score is kept and nothing unlocks, not
     * even from the highest level.
     */
    @Test
    public void shootUntilTheBubblesReachTheBottom()
    {
        Device.open(ps, 7);
        // Sets a private field through reflection before play goes on.
        Device.set(ps.bubbleGame, "dropCount", new Byte((byte)8));
        // drawPanel(7) framed the side column of the panel
        int[] rgb = new int[1];
        // Reads one pixel of the canvas snapshot, 8 px to the right of the 115 px board, in the
        // panel's top row.
        ps.mainGame.snapshot.getRGB(rgb, 0, 1, ps.panelBounds[0] + 115 + 8, ps.panelBounds[1] + 1, 1, 1);
        // Masks off alpha so that only the RGB value is compared.
        assertEquals(9736852, rgb[0] & 0xffffff);
        // The copy lets the test show afterwards that tileOrder did not change; new String
        // compares the bytes' contents.
        byte[] tiles = (byte[])ps.tileOrder.clone();
        for (int i = 0; i < 20000 && ps.packedValue(3, 0, false) == 1; i++)
        {
            // Turns the aim with -4 on every third tick and fires with 53 on the others, while
            // phase 1 lasts.
            ps.runState(i % 3 == 0 ? -4 : 53);
            if (i == 30)
                Device.paint();
        }
        assertEquals(2, ps.packedValue(3, 0, false));
        assertEquals(ps.packedValue(4, 0, false), ps.levelScores[7]);
        assertEquals(new String(tiles), new String(ps.tileOrder));
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
        assertFalse(Device.hasTile(ps, -1));
    }

    /** A shot turns one radius inside the walls; one that reaches the ceiling sticks in the column it crossed it in. */
    @Test
    public void aShotSticksUnderTheCeilingWhereItCrossed()
    {
        Device.open(ps, 7);
        BubbleScreen bs = ps.bubbleGame;
        Vector placed = (Vector)Device.field(bs, "placed");
        Vector queue = (Vector)Device.field(bs, "queue");
        // With no bubbles placed, the shot can only stop at the ceiling.
        placed.removeAllElements();
        // aim at 104 degrees, a little right of straight up
        for (int i = 0; i < 11; i++)
            ps.runState(-4);
        BubbleScreen.Bubble shot = (BubbleScreen.Bubble)queue.elementAt(0);
        ps.runState(53);
        settlesUnderTheCeilingWhereItCrossed(bs, shot, placed);
        // a shot at 16 degrees turns where its centre is one radius from the board's wall
        placed.removeAllElements();
        for (int i = 0; i < 11; i++)
            ps.runState(-3);
        shot = (BubbleScreen.Bubble)queue.elementAt(0);
        ps.runState(53);
        // Ticks while the aim stays at 16; up to 100 ticks allow for the turn at the wall, after
        // which the shot's x is checked.
        for (int i = 0; i < 100 && ((Short)Device.field(bs, "aimAngle")).shortValue() == 16; i++)
            ps.runState(0);
        assertEquals(11, shot.position[0] - ps.boardBounds[0]);
        // and, at a shallow angle, still sticks where it crossed the ceiling
        settlesUnderTheCeilingWhereItCrossed(bs, shot, placed);
    }

    /**
     * Ticks until the shot is in placed and keeps its position from the tick before. It rebuilds
     * the next 8 px step along aimAngle from that position and checks the column where that step
     * crosses the ceiling, and that the row is 0.
     */
    static void settlesUnderTheCeilingWhereItCrossed(BubbleScreen bs, BubbleScreen.Bubble shot, Vector placed)
    {
        short[] last = null;
        while (!placed.contains(shot))
        {
            last = (short[])shot.position.clone();
            ps.runState(0);
        }
        short[] next = ps.offsetPoint(last, 8, ((Short)Device.field(bs, "aimAngle")).shortValue());
        // where the step from last to next crosses the ceiling, 11 px below the board's top
        int x = next[0] - ps.boardBounds[0] + (11 - (next[1] - ps.boardBounds[1])) * (last[0] - next[0]) / (last[1] - next[1]);
        // When rowParity is 1, the top row's columns start 11 px further right.
        int offset = ((Byte)Device.field(bs, "rowParity")).byteValue() == 1 ? 11 : 0;
        // Cells are 23 px wide and start one 11 px radius in; x = 59 with offset 0 gives (59 - 11)
        // / 23 = 2.
        assertEquals((x - 11 - offset) / 23, shot.gridCell[0]);
        assertEquals(0, shot.gridCell[1]);
    }

    /** A shot that strikes a bubble from the side settles beside it, in a full row's last column too. */
    @Test
    public void aShotFromTheSideSettlesBesideTheBubble()
    {
        // target column and row, aim index, expected column: row 4 holds five bubbles, row 5 four
        int[][] shots = {{3, 4, 13, 4}, {2, 5, 3, 1}};
        // Each case places one target bubble, aims and fires, then checks the column and row where
        // the shot settled.
        for (int s = 0; s < shots.length; s++)
        {
            Device.open(ps, 7);
            BubbleScreen bs = ps.bubbleGame;
            Vector placed = (Vector)Device.field(bs, "placed");
            Vector queue = (Vector)Device.field(bs, "queue");
            placed.removeAllElements();
            // Bubble is an inner class, so it has to be created through the BubbleScreen instance.
            BubbleScreen.Bubble target = bs.new Bubble();
            target.gridCell = new byte[] {(byte)shots[s][0], (byte)shots[s][1]};
            target.position = bs.cellToPixel(target.gridCell[0], target.gridCell[1]);
            target.colorIndex = 0;
            placed.addElement(target);
            for (int i = 0; i < shots[s][2]; i++)
                ps.runState(-4);
            BubbleScreen.Bubble shot = (BubbleScreen.Bubble)queue.elementAt(0);
            ps.runState(53);
            // Ticks until placed grows past the lone target, up to 100 ticks.
            for (int i = 0; i < 100 && placed.size() == 1; i++)
                ps.runState(0);
            assertEquals(shots[s][3], shot.gridCell[0]);
            assertEquals(shots[s][1], shot.gridCell[1]);
        }
    }
}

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
        Device.set(ps.infoPanel, "dropCount", new Byte((byte)8));
        // drawPanel(7) framed the side column of the panel
        int[] rgb = new int[1];
        ps.mainGame.snapshot.getRGB(rgb, 0, 1, ps.panelBounds[0] + 115 + 8, ps.panelBounds[1] + 1, 1, 1);
        assertEquals(9736852, rgb[0] & 0xffffff);
        byte[] tiles = (byte[])ps.tileOrder.clone();
        for (int i = 0; i < 20000 && ps.packedValue(3, 0, false) == 1; i++)
        {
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
        BubbleScreen bs = ps.infoPanel;
        Vector placed = (Vector)Device.field(bs, "placed");
        Vector queue = (Vector)Device.field(bs, "queue");
        short[] angles = (short[])Device.field(bs, "angles");
        placed.removeAllElements();
        // aim at 104 degrees, a little right of straight up
        for (int i = 0; i < 11; i++)
            ps.runState(-4);
        BubbleScreen.Bubble shot = (BubbleScreen.Bubble)queue.elementAt(0);
        ps.runState(53);
        short[] last = null;
        while (placed.size() == 0)
        {
            last = (short[])shot.position.clone();
            ps.runState(0);
        }
        short[] next = ps.offsetPoint(last, 8, angles[11]);
        // where the step from last to next crosses the ceiling, 11 px below the board's top
        int x = next[0] - ps.boardBounds[0] + (11 - (next[1] - ps.boardBounds[1])) * (last[0] - next[0]) / (last[1] - next[1]);
        int offset = ((Byte)Device.field(bs, "rowParity")).byteValue() == 1 ? 11 : 0;
        assertEquals((x - 11 - offset) / 23, shot.gridCell[0]);
        assertEquals(0, shot.gridCell[1]);
        // a shot at 16 degrees turns where its centre is one radius from the board's wall
        for (int i = 0; i < 11; i++)
            ps.runState(-3);
        shot = (BubbleScreen.Bubble)queue.elementAt(0);
        ps.runState(53);
        for (int i = 0; i < 100 && ((Short)Device.field(bs, "aimAngle")).shortValue() == 16; i++)
            ps.runState(0);
        assertEquals(11, shot.position[0] - ps.boardBounds[0]);
    }
}

/*
 * Tests the chain game of a shared PuzzleScreen, once by playing it to its end through runState
 * and twice by building a chain with chainOf and calling RouteGame directly. The screen comes from
 * Device.park once per class, so each test starts with Device.open(ps, 8).
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RouteGameTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /**
     * J23: shooting balls into the chain until it reaches its end; the score is kept and nothing
     * unlocks, not even from level 8.
     */
    @Test
    public void shootUntilTheChainArrives()
    {
        Device.open(ps, 8);
        Device.set(ps.chainGame, "level", new Byte((byte)8));
        // The copy taken before play lets the order be checked unchanged once the game ends.
        byte[] tiles = (byte[])ps.tileOrder.clone();
        // The 20000 cap stops the loop if packedValue(3, 0, false) never leaves 1; the assertion
        // after it then fails instead of the test hanging.
        for (int i = 0; i < 20000 && ps.packedValue(3, 0, false) == 1; i++)
        {
            // Every 12 ticks this sends 53, the code of '5', once and -4 once, six ticks apart: i
            // = 0 and i = 12 send 53, i = 6 sends -4, and every other tick sends 0.
            ps.runState(i % 12 == 0 ? 53 : i % 12 == 6 ? -4 : 0);
            if (i == 100)
                Device.paint();
        }
        assertEquals(2, ps.packedValue(3, 0, false));
        assertEquals(ps.packedValue(4, 0, false), ps.levelScores[8]);
        assertEquals(new String(tiles), new String(ps.tileOrder));
        Device.paint();
        // 35 is the code of '#', the same key StageTest.ended sends once a game has ended.
        ps.runState(35);
        assertEquals(2, ps.packedValue(0, 0, false));
        assertFalse(Device.hasTile(ps, -1));
    }

    /** Opens the game with only balls of these kinds in the chain, at path points 10, 12, 14 and so on. */
    static RouteGame chainOf(int[] kinds)
    {
        Device.open(ps, 8);
        RouteGame rg = ps.chainGame;
        Vector chain = (Vector)Device.field(rg, "activeUnits");
        short[][] path = (short[][])Device.field(rg, "path");
        chain.removeAllElements();
        for (int i = 0; i < kinds.length; i++)
        {
            RouteGame.Walker w = rg.new Walker();
            w.kind = (byte)kinds[i];
            // Balls stand two path points apart; the byte cast needs 10 + 2 * i to stay at most
            // 127, and path must hold that many points.
            w.pathIndex = (byte)(10 + 2 * i);
            w.frame = 0;
            w.coords[0] = path[w.pathIndex][0];
            w.coords[1] = path[w.pathIndex][1];
            w.startSegment();
            chain.addElement(w);
        }
        return rg;
    }

    /** A run of three that reaches the newest ball is removed and scores, and the chain closes. */
    @Test
    public void aRunAtTheTailIsRemoved() throws Exception
    {
        RouteGame rg = chainOf(new int[] {0, 1, 1, 1});
        Vector chain = (Vector)Device.field(rg, "activeUnits");
        int score = ps.packedValue(4, 0, false);
        Method regroup = RouteGame.class.getDeclaredMethod("regroup", Vector.class, int.class, RouteGame.Walker.class);
        regroup.setAccessible(true);
        // Kinds 0, 1, 1, 1 stand at points 10 to 16. Calling regroup with index 3 and its own ball
        // must remove the three kind-1 balls for 3 points and leave the kind-0 ball, which started
        // at 10, at point 16.
        regroup.invoke(rg, chain, 3, chain.elementAt(3));
        assertEquals(1, chain.size());
        assertEquals(score + 3, ps.packedValue(4, 0, false));
        assertEquals(16, ((RouteGame.Walker)chain.elementAt(0)).pathIndex);
    }

    /** A shot that strikes a ball from the tail side of the chain goes in behind it. */
    @Test
    public void aShotGoesInOnTheSideItStruck()
    {
        RouteGame rg = chainOf(new int[] {0, 1, 2});
        Vector chain = (Vector)Device.field(rg, "activeUnits");
        short[][] path = (short[][])Device.field(rg, "path");
        // heading 0 runs left, onto the middle ball from just below it, on the side of path point 13
        RouteGame.Walker shot = rg.new Walker();
        shot.kind = 5;
        shot.pathIndex = (byte)(path.length - 1);
        shot.coords[2] = (short)(path[12][0] + 5);
        shot.coords[3] = (short)(path[12][1] + 10);
        Device.set(rg, "heading", new Short((short)0));
        assertTrue(shot.step(true));
        // Index 2 puts the shot after the middle ball and before the ball at point 14.
        assertEquals(2, chain.indexOf(shot));
    }
}

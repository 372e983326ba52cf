/*
 * Plays three key-driven games to their end through runState, and ended checks the same finish for
 * each. At the finish packedValue(3, 0, false) has gone from 1 to 2, the level's stored score is
 * at least the one reached, and after '#' packedValue(0, 0, false) is 2. The whole class shares
 * one screen, so each test reopens its game with Device.open and puts back any field it swapped
 * in.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** The key that moves x toward the target x, or 0 when it is within reach. */
    static int toward(int x, int target)
    {
        // The keys have a dead zone of four: from x = 100, a target of 106 gives -4, 103 gives 0
        // and 95 gives -3.
        return target > x + 4 ? -4 : target < x - 4 ? -3 : 0;
    }

    static void ended(int id, int score)
    {
        assertEquals(2, ps.packedValue(3, 0, false));
        assertTrue(ps.levelScores[id] >= score);
        Device.paint();
        ps.runState('#');
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /** J30: the catcher follows the lowest tile until one falls past it. */
    @Test
    public void catchTheFallingTiles()
    {
        Device.open(ps, 15);
        Stage game = ps.catchGame;
        Vector drops = (Vector)Device.field(game, "targets");
        int score = 0;
        for (int i = 0; i < 20000 && ps.packedValue(3, 0, false) == 1; i++)
        {
            Stage.Drop lowest = null;
            for (int d = 0; d < drops.size(); d++)
                if (lowest == null || ((Stage.Drop)drops.elementAt(d)).pos[1] > lowest.pos[1])
                    lowest = (Stage.Drop)drops.elementAt(d);
            // The score is read before each tick, so after the loop it holds the value from just
            // before the tick that ended the game.
            score = ps.packedValue(4, 0, false);
            ps.runState(lowest == null ? 0 : toward(game.catcher.pos[0], lowest.pos[0]));
            if (i == 5)
                Device.paint();
        }
        assertTrue(score > 0);
        ended(15, score);
    }

    /** J31: the paddle follows the lowest ball until one reaches the bottom. */
    @Test
    public void bounceTheBalls()
    {
        Device.open(ps, 16);
        Stage game = ps.paddleGame;
        Vector balls = (Vector)Device.field(game, "targets");
        int score = 0;
        for (int i = 0; i < 20000 && ps.packedValue(3, 0, false) == 1; i++)
        {
            Stage.Ball lowest = null;
            for (int b = 0; b < balls.size(); b++)
                if (lowest == null || ((Stage.Ball)balls.elementAt(b)).posAngle[1] > lowest.posAngle[1])
                    lowest = (Stage.Ball)balls.elementAt(b);
            score = ps.packedValue(4, 0, false);
            ps.runState(lowest == null ? 0 : toward(game.pad.pos[0], lowest.posAngle[0]));
            if (i == 5)
                Device.paint();
        }
        ended(16, score);
    }

    /** J32: three rows of buttons pressed with their digits score 3; a wrong digit ends it. */
    @Test
    public void pressTheDigitsInTime()
    {
        Device.open(ps, 17);
        Stage game = ps.digitGame;
        Vector buttons = (Vector)Device.field(game, "targets");
        // from the second row on every draw is 0, which still gives each button a digit
        Object rng = Device.field(ps, "rng");
        // Only nextInt() is overridden; draws made through other Random methods still come from
        // the base generator.
        Device.set(ps, "rng", new java.util.Random() { public int nextInt() { return 0; } });
        while (ps.packedValue(4, 0, false) < 3 && ps.packedValue(3, 0, false) == 1)
        {
            int score = ps.packedValue(4, 0, false);
            for (int b = 0; b < 3 && ps.packedValue(4, 0, false) == score; b++)
            {
                // This loop ends only because -4 raises selected and -3 lowers it, which toward
                // also relies on.
                while (game.selected != b)
                    ps.runState(game.selected < b ? -4 : -3);
                int kind = ((Stage.Target)buttons.elementAt(b)).kind;
                assertTrue(kind >= 0);
                ps.runState('1' + kind);
            }
            ps.runState(0);
            if (score == 0)
                Device.paint();
        }
        assertEquals(3, ps.packedValue(4, 0, false));
        // The original generator goes back before the game goes on, because later tests share ps.
        Device.set(ps, "rng", rng);
        // a wrong digit
        ps.runState('1' + (((Stage.Target)buttons.elementAt(game.selected)).kind + 1) % 9);
        for (int i = 0; i < 300 && ps.packedValue(3, 0, false) == 1; i++)
            ps.runState(0);
        ended(17, 3);
        assertEquals(3, ps.levelScores[17]);
    }
}

/*
 * Plays screen 14 on the parked PuzzleScreen by holding 5 for a set number of ticks and then
 * releasing it. One test wins three rounds and checks marks[2] and tile 17. The other sets the
 * opponent's round score and checks the charge the opponent aims for.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DuelPanelTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** J29: holding 5 for a third of each round's target and letting go wins three rounds. */
    @Test
    public void chargeToTheTarget()
    {
        Device.open(ps, 14);
        DuelPanel game = ps.duelGame;
        for (int round = 0; round < 20 && ps.packedValue(3, 0, false) == 1; round++)
        {
            int p = ps.packedValue(4, 0, false);
            // p, read from slot 4, picks the round's level; 5 is held for a third of that level's
            // value in ticks.
            for (int i = game.levelValues[game.levels[p]] / 3; i > 0; i--)
                ps.runState(53);
            if (round == 0)
                Device.paint();
            // A tick with key 0 lets go of the charge.
            ps.runState(0);
            // Waits until bar 0 returns to state 0 or the game leaves phase 1, up to 500 ticks.
            for (int i = 0; i < 500 && game.barStates[0] != 0 && ps.packedValue(3, 0, false) == 1; i++)
                ps.runState(0);
        }
        assertEquals(2, ps.packedValue(3, 0, false));
        assertEquals(1, game.marks[2]);
        assertTrue(Device.hasTile(ps, 17));
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /** The opponent charges to a third of its score for this round. */
    @Test
    public void theOpponentChargesToThisRoundsScore()
    {
        Device.open(ps, 14);
        DuelPanel game = ps.duelGame;
        game.levels[0] = 2;
        // Only the round-0 score, 30, should count, so the check is charge 10 = 30 / 3;
        // scores[2][1] = 60 is set so that using the wrong row would give a different charge.
        game.scores[0][1] = 30;
        game.scores[2][1] = 60;
        for (int i = 0; i < 40 && game.barStates[1] == 0; i++)
            ps.runState(53);
        assertEquals(1, game.barStates[1]);
        assertEquals(10, game.charge[1]);
    }
}

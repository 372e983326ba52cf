/*
 * Tests the falling-blocks screen 6 by setting the board (rows by columns, 14 by 10), piece kind,
 * turn and position directly, then driving it. The first test completes a row and then blocks
 * entry to force game over. The second calls handleKey to check moves and turns against walls and
 * filled cells.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultPanelTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** A completed row clears and scores; a piece that cannot enter ends the game, score kept. */
    @Test
    public void rowsClearAndBlockedEntryEndsTheGame()
    {
        Device.open(ps, 6);
        ResultPanel rp = ps.blocksGame;
        assertEquals(1, ps.packedValue(3, 0, false));
        // row 13 full but for columns 3..6, where a flat I piece drops in
        for (int c = 0; c < 10; c++)
            rp.board[13][c] = (byte)(c >= 3 && c <= 6 ? 0 : 1);
        // A marker above the full row: after clearing, it must sit at row 13, column 0, which
        // shows the rows above shifted down.
        rp.board[12][0] = 2;
        rp.kind = 0;
        rp.turn = 0;
        rp.piece[0] = 3;
        rp.piece[1] = 0;
        Device.paint();
        // Drops until packed field 4 shows one cleared row, with a cap of 20 steps.
        for (int i = 0; i < 20 && ps.packedValue(4, 0, false) == 0; i++)
            ps.runState(-2);
        assertEquals(1, ps.packedValue(4, 0, false));
        assertEquals(2, rp.board[13][0]);
        assertEquals(0, rp.board[13][5]);
        // the top rows blocked: the next piece cannot enter
        for (int c = 3; c <= 6; c++)
        {
            rp.board[0][c] = 1;
            rp.board[1][c] = 1;
        }
        // Keeps dropping until the next piece cannot enter and packed field 3 turns 2.
        for (int i = 0; i < 20 && ps.packedValue(3, 0, false) == 1; i++)
            ps.runState(-2);
        assertEquals(2, ps.packedValue(3, 0, false));
        // The one cleared row remains as the score.
        assertEquals(1, ps.levelScores[6]);
        Device.paint();
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
        // Leaving the result sets blocksGame to null.
        assertTrue(ps.blocksGame == null);
    }

    /** A move or a turn into a wall or a filled cell is refused. */
    @Test
    public void movesAndTurnsIntoWallsOrCellsAreRefused()
    {
        Device.open(ps, 6);
        ResultPanel rp = ps.blocksGame;
        rp.board = new byte[14][10];
        rp.kind = 0;
        rp.turn = 0;
        rp.piece[0] = 0;
        rp.piece[1] = 5;
        ps.statusInts[0] = 1;
        rp.handleKey(-3);
        // piece[0] is the column, and the wall refuses a left from 0.
        assertEquals(0, rp.piece[0]);
        rp.board[6][4] = 1;
        // A filled cell at row 6, column 4 blocks the move right.
        rp.handleKey(-4);
        assertEquals(0, rp.piece[0]);
        rp.board[8][2] = 1;
        rp.handleKey(-1);
        // A filled cell at row 8, column 2 blocks the turn; once it is empty, key 53 ('5') turns
        // the piece.
        assertEquals(0, rp.turn);
        rp.board[8][2] = 0;
        rp.handleKey(53);
        assertEquals(1, rp.turn);
        // upright in the last column: the right wall stops a move and a turn back to flat
        rp.piece[0] = 7;
        rp.handleKey(-4);
        assertEquals(7, rp.piece[0]);
        rp.handleKey(-1);
        assertEquals(1, rp.turn);
    }
}

/*
 * Three tests play screens 9, 10 and 11 of a parked PuzzleScreen only through runState keys,
 * reading each level's tiles, placement and cursor from private fields. press repeats a key, and
 * move turns a cell-to-cell step into arrows on a 4-wide board numbered row by row. Each test
 * plays ten levels, then expects no mistakes, rating 11 and a new tile, and that fire returns to
 * packed state 2.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleScreen3Test
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    static void press(int key, int times)
    {
        // A count of zero or less sends nothing.
        for (int i = 0; i < times; i++)
            ps.runState(key);
    }

    /** Moves the pick cursor on the 4 x 4 board from one cell to another. */
    static void move(int from, int to)
    {
        // Moves rows first, then columns: from 1 to 14 is three downs (row 0 to 3) and one right
        // (column 1 to 2).
        press(to / 4 > from / 4 ? -2 : -1, Math.abs(to / 4 - from / 4));
        press(to % 4 > from % 4 ? -4 : -3, Math.abs(to % 4 - from % 4));
    }

    /** J24: in each of the ten boards the two matching tiles are picked and confirmed. */
    @Test
    public void findTheMatchingPairs()
    {
        Device.open(ps, 9);
        PuzzleScreen3 game = ps.pairGame;
        for (int level = 0; level < 10; level++)
        {
            // levelCells holds one Tile array per level; placement maps each cell 0..15 to a
            // 1-based index into it, with 0 for an empty cell.
            PuzzleScreen3.Tile[] tiles = (PuzzleScreen3.Tile[])((Vector)Device.field(game, "levelCells")).elementAt(level);
            byte[] placement = (byte[])Device.field(game, "placement");
            int first = -1, second = -1;
            // Finds the first two occupied cells, in order, whose tiles share a value; once second
            // is set both loops stop.
            for (int a = 0; a < 16 && second < 0; a++)
                for (int b = a + 1; b < 16 && second < 0; b++)
                    if (placement[a] > 0 && placement[b] > 0 && tiles[placement[a] - 1].value == tiles[placement[b] - 1].value)
                    {
                        first = a;
                        second = b;
                    }
            // Assumes the cursor starts each level at cell 0, and the second pick moves on from
            // the first.
            move(0, first);
            ps.runState('5');
            move(first, second);
            ps.runState('5');
            if (level == 0)
                Device.paint();
            ps.runState('#');
        }
        assertEquals(0, ((Byte)Device.field(game, "mistakes")).byteValue());
        assertEquals(11, ps.levelScores[9]);
        assertTrue(Device.hasTile(ps, 6));
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /**
     * J25: the covered tiles of each board filled with the pictures they showed; once all are
     * filled, the choice marker stays on the last choice in the bar.
     */
    @Test
    public void fillTheCoveredTiles()
    {
        Device.open(ps, 10);
        PuzzleScreen3 game = ps.memoryGame;
        byte[][] layout = game.layout;
        for (int level = 0; level < 10; level++)
        {
            PuzzleScreen3.Tile[] tiles = (PuzzleScreen3.Tile[])((Vector)Device.field(game, "levelCells")).elementAt(level);
            PuzzleScreen3.Tile[] choices = (PuzzleScreen3.Tile[])((Vector)Device.field(game, "extraTiles")).elementAt(level);
            byte[] placement = (byte[])Device.field(game, "placement");
            byte[] cursor = (byte[])Device.field(game, "cursor");
            // layout is indexed by tile count minus 3, and entry 0 of that row serves as the
            // number of cells in the first row, so cells from that index on are in the second row.
            int inFirstRow = layout[tiles.length - 3][0];
            for (int cell = 0; cell < tiles.length; cell++)
            {
                PuzzleScreen3.Tile tile = tiles[placement[cell] - 1];
                // Only flagged tiles need a picture chosen.
                if (!tile.flagged)
                    continue;
                // back to the first cell, then down a row and along it
                press(-3, 4);
                press(-1, 1);
                press(-3, 4);
                if (cell >= inFirstRow)
                    press(-2, 1);
                press(-4, cell >= inFirstRow ? cell - inFirstRow : cell);
                assertEquals(cell, cursor[0]);
                // '5' selects the cell; the bar is then walked right to the choice whose value
                // matches the tile, and '5' places it.
                ps.runState('5');
                int choice = 0;
                while (choices[choice].value != tile.value)
                    choice++;
                press(-4, choice);
                ps.runState('5');
                // cursor[2] at 2 marks every flagged tile as filled, and from then on cursor[1]
                // must stay on the last choice.
                if (cursor[2] == 2)
                    assertEquals(choice, cursor[1]);
            }
            assertEquals(2, cursor[2]);
            if (level == 0)
                Device.paint();
            ps.runState('#');
        }
        assertEquals(0, ((Byte)Device.field(game, "mistakes")).byteValue());
        assertEquals(11, ps.levelScores[10]);
        assertTrue(Device.hasTile(ps, 7));
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }

    /** J26: each sequence of sounds played back repeated on the five buttons. */
    @Test
    public void repeatTheSounds()
    {
        // the intro has been seen; fire answers "play no sound?" with yes, so sound stays off
        ps.savedFlags |= 1 << 11;
        // answering runs openScreen(11) while it answers the prompt with fire.
        Device.answering(-5, new Runnable() { public void run() { ps.openScreen(11); } });
        assertTrue(!ps.mainGame.soundOn);
        Device.start(ps);
        PuzzleScreen3 game = ps.soundGame;
        for (int level = 0; level < 10; level++)
        {
            // answerOrders holds each level's button order, and cursor[0] is the current button of
            // five.
            byte[] order = (byte[])((Vector)Device.field(game, "answerOrders")).elementAt(level);
            byte[] cursor = (byte[])Device.field(game, "cursor");
            for (int step = 0; step < order.length; step++)
            {
                // Rights needed going round: from 3 to 1 is (1 - 3 + 5) % 5 = 3.
                press(-4, (order[step] - cursor[0] + 5) % 5);
                ps.runState('5');
            }
        }
        assertEquals(0, ((Byte)Device.field(game, "mistakes")).byteValue());
        assertEquals(11, ps.levelScores[11]);
        assertTrue(Device.hasTile(ps, 8));
        ps.runState(-5);
        assertEquals(2, ps.packedValue(0, 0, false));
    }
}

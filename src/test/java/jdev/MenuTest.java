/*
 * Boots once to the main menu with a saved profile, and runs the tests in name order. Each test
 * starts at the menu with entry 0 highlighted and returns there. menu() steers with downs, and
 * firstPage() reads the first line of a roll. State 1 is the title choice, 2 the tile grid and 4
 * an open mini-game. Sleeps after screen changes give the canvas time before keys arrive.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A player with a saved profile at the main menu; each test starts and ends there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static GameCanvas c;

    @BeforeClass
    public static void boot()
    {
        // cell 0 has a back (tile 9); the bottom row is empty
        byte[] tiles = {0, 1, 2, 3, 4, 5, 18, 18, 18, 9, 18, 18, 18, 18, 18, 18, 18, 18};
        c = Device.bootToMenu(tiles, new short[18]);
    }

    /** Chooses menu entry n from the first one. */
    static void menu(int n)
    {
        for (int i = 0; i < n; i++)
            Device.key(-2);
        // This fails unless the menu was at entry 0, which each test relies on.
        assertEquals(n, Device.intField("currentPage"));
        Device.key(-5);
    }

    static String firstPage()
    {
        // First line of the roll on screen, which the tests compare with the start of its source
        // text.
        return ((String[])Device.field(c, "pageLines"))[0];
    }

    /** J7: Start opens the title choice ('*' returns to the menu); Continue opens the tile grid. */
    @Test
    public void j07StartAndContinue()
    {
        // Entry 0 reaches the title choice and entry 1 the tile grid; '*' returns from each to the
        // menu.
        menu(0);
        assertTrue(Device.waitFor(Device.state(1)));
        Device.sleep(300);
        Device.key('*');
        assertTrue(Device.waitFor(Device.mode(100)));
        Device.sleep(300);
        menu(1);
        assertTrue(Device.waitFor(Device.state(2)));
        Device.sleep(300);
        Device.key('*');
        assertTrue(Device.waitFor(Device.mode(100)));
    }

    /** J8: help rolls texts 9, 19, 3 and 20 from its first four entries; the fifth goes back. */
    @Test
    public void j08Help()
    {
        Device.sleep(300);
        menu(2);
        assertTrue(Device.waitFor(Device.mode(104)));
        int[] texts = {9, 19, 3, 20};
        // After each roll, soft right goes back to the help list and down moves on, so the fifth
        // fire lands on entry 4 and exits.
        for (int e = 0; e < 4; e++)
        {
            Device.sleep(200);
            Device.key(-5);
            assertTrue(Device.waitFor(Device.mode(103)));
            assertTrue(c.texts[texts[e]].startsWith(firstPage()));
            Device.key(-7);
            assertTrue(Device.waitFor(Device.mode(104)));
            Device.paint();
            Device.key(-2);
        }
        Device.key(-5);
        assertTrue(Device.waitFor(Device.mode(100)));
    }

    /**
     * J11: in the tile grid the arrows skip the empty cells, '5' flips a cell that has a back
     * (not one without), and '*' saves and returns to the menu.
     */
    @Test
    public void j11TileGrid()
    {
        Device.sleep(300);
        menu(1);
        assertTrue(Device.waitFor(Device.state(2)));
        Device.sleep(300);
        // Packed field 4 is the grid cursor: the keys below leave it at 0, 0 and then 3, and one
        // more up brings it to cell 0.
        Device.keys(-4, -4, -4);
        assertEquals(0, c.game.packedValue(4, 0, false));
        Device.keys(-2, -2);
        assertEquals(0, c.game.packedValue(4, 0, false));
        Device.key(-1);
        assertEquals(3, c.game.packedValue(4, 0, false));
        Device.key(-1);
        Device.key('5');
        Device.sleep(300);
        // Flipped, cell 0 shows tile 9, its back in the seeded layout.
        assertEquals(9, c.game.tileIndices[0]);
        Device.paint();
        Device.keys(-4, '5');
        assertEquals(1, c.game.tileIndices[1]);
        // The score changes only in memory; reloading after '*' must read 4, which shows that
        // leaving the grid saves.
        c.game.levelScores[0] = 4;
        Device.key('*');
        assertTrue(Device.waitFor(Device.mode(100)));
        assertTrue(c.game.loadState(false));
        assertEquals(4, c.game.levelScores[0]);
    }

    /**
     * J12: confirm on a tile opens its screen, with the intro roll only the first time; soft left
     * asks and abandons it.
     */
    @Test
    public void j12OpenAScreen()
    {
        Device.sleep(300);
        menu(1);
        assertTrue(Device.waitFor(Device.state(2)));
        Device.sleep(300);
        for (int visit = 0; visit < 2; visit++)
        {
            Device.key(-5);
            if (visit == 0)
            {
                assertTrue(Device.waitFor(Device.mode(103)));
                assertTrue(c.getLine(c.texts[9], 0).startsWith(firstPage()));
                Device.key(-7);
            }
            assertTrue(Device.waitFor(Device.state(4)));
            assertEquals(101, c.mode);
            assertNotNull(c.game.sumsGame);
            assertEquals(1, c.game.savedFlags & 1);
            Device.sleep(300);
            // Soft left raises a prompt whose first item begins texts[1]; fire accepts it and
            // returns to the grid.
            Device.key(-6);
            assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return Device.field(c, "selectionItems") != null; } }));
            assertTrue(c.texts[1].startsWith(((String[])Device.field(c, "selectionItems"))[0]));
            Device.key(-5);
            assertTrue(Device.waitFor(Device.state(2)));
            Device.sleep(300);
        }
        Device.key('*');
        assertTrue(Device.waitFor(Device.mode(100)));
    }

    /** Confirm on a mini-game's result returns to the tile grid, which takes keys again. */
    @Test
    public void j12ResultReturnsToTheGrid()
    {
        Device.sleep(300);
        menu(1);
        assertTrue(Device.waitFor(Device.state(2)));
        Device.sleep(300);
        // Right and fire open cell 1's guess game; keyWhen waits for the roll and then the intro
        // page before it sends each key.
        Device.key(-4);
        Device.key(-5);
        Device.keyWhen(Device.mode(103), -7);
        Device.keyWhen(new Device.Condition() { public boolean holds() { return c.creditsLines != null; } }, -5);
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return c.game.guessGame != null && c.game.packedValue(3, 0, false) == 1; } }));
        // typeSecret finishes the game, moving packed field 3 to 2, the result; '#' confirms it.
        Device.typeSecret();
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return c.game.packedValue(3, 0, false) == 2; } }));
        Device.key('#');
        assertTrue(Device.waitFor(Device.state(2)));
        Device.sleep(500);
        // Back at the grid the cursor is at 0, and a right moving it to 1 shows keys are handled
        // again.
        assertEquals(0, c.game.packedValue(4, 0, false));
        Device.key(-4);
        assertEquals(1, c.game.packedValue(4, 0, false));
        Device.key('*');
        assertTrue(Device.waitFor(Device.mode(100)));
    }

    /** J14: a tap on an on-screen keypad zone sends its key (here down, then up). */
    @Test
    public void j14Touch()
    {
        Device.sleep(300);
        assertEquals(0, Device.intField("currentPage"));
        // Both taps are 95 px right of the 240-wide screen's centre: y 314 hits the down zone and
        // y 300 the up zone.
        Device.tap(120 + 95, 314);
        assertEquals(1, Device.intField("currentPage"));
        Device.tap(120 + 95, 300);
        assertEquals(0, Device.intField("currentPage"));
    }
}

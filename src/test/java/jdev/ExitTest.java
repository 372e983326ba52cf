/*
 * Two tests share one static GameCanvas and must run in name order, because j13 reads the record
 * that j10 leaves behind. j10 boots to the menu with a seeded profile (tile 9 in slot 6, a score
 * of 7), changes one score only in memory, and quits. It then reads the "game" store through a
 * separate PuzzleScreen to see whether the change was saved. j13 restarts without seeding and
 * expects that same profile to load from the store.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest
{
    static GameCanvas c;

    /** J10: Exit quits the MIDlet, and destroyApp saves the profile as it is. */
    @Test
    public void j10Exit()
    {
        byte[] tiles = {0, 1, 2, 3, 4, 5, 9, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18};
        short[] scores = new short[18];
        scores[0] = 7;
        c = Device.bootToMenu(tiles, scores);
        // The score changes after boot and only in memory, so finding 5 in the store later shows
        // that the exit path wrote it.
        c.game.levelScores[3] = 5;
        // Up from the first menu entry wraps to the last one, which fire then confirms.
        Device.keys(-1, -5);
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return c.exitRequested; } }));
        // A second PuzzleScreen reads the stored record on its own, apart from c's live state.
        PuzzleScreen saved = new PuzzleScreen(c, 0);
        saved.readSavedId();
        assertTrue(saved.loadState(false));
        assertEquals(5, saved.levelScores[3]);
    }

    /** J13: after a restart the profile, the tiles and the scores come back from "game". */
    @Test
    public void j13SaveAndContinue()
    {
        c = Device.start();
        Device.toLoading();
        Device.key(-5);
        // Nothing is seeded here, so the loading screen reaches the menu (mode 100) only if the
        // profile saved by j10Exit is found.
        assertTrue(Device.waitFor(Device.mode(100)));
        assertEquals("Tom", c.playerName);
        assertEquals(3, c.avatarIndex);
        assertEquals(30, c.playerAge);
        assertEquals(9, c.game.tileOrder[6]);
        assertEquals(7, c.game.levelScores[0]);
        assertEquals(5, c.game.levelScores[3]);
        Device.keys(-2, -5);
        assertTrue(Device.waitFor(Device.state(2)));
    }
}

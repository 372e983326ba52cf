/*
 * Boots to the menu with tiles 9 and 10 unlocked and a score of 7, opens Options (mode 3) and
 * walks it in order. It declines the reset prompt, then accepts it, toggles sound, and opens the
 * credits (mode 12) before going back to the menu. The reset is checked both in memory and in the
 * "game" RecordStore.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest
{
    static GameCanvas c;

    static Device.Condition asking()
    {
        return new Device.Condition() { public boolean holds() { return Device.field(c, "selectionItems") != null; } };
    }

    /**
     * J9: options: resetting the profile asks first (no keeps it, yes deletes the save, keeps the
     * first six tiles, clears the scores), sound on and off, the credits, back to the menu.
     */
    @Test
    public void options() throws Exception
    {
        byte[] tiles = {0, 1, 2, 3, 4, 5, 9, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18};
        short[] scores = new short[18];
        scores[0] = 7;
        c = Device.bootToMenu(tiles, scores);
        // Three downs and fire open menu entry 3.
        Device.keys(-2, -2, -2, -5);
        assertTrue(Device.waitFor(Device.mode(3)));
        Device.sleep(200);
        Device.key(-5);
        assertTrue(Device.waitFor(asking()));
        assertTrue(c.getLine(c.texts[4], 9).startsWith(((String[])Device.field(c, "selectionItems"))[0]));
        // Soft right declines, so the name stays.
        Device.key(-7);
        Device.sleep(300);
        assertEquals("Tom", c.playerName);
        Device.key(-5);
        assertTrue(Device.waitFor(asking()));
        Device.key(-5);
        // Accepting first clears savedRecordId; a second prompt follows, and its fire clears the
        // profile in memory.
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return c.game.savedRecordId == -1; } }));
        assertTrue(Device.waitFor(asking()));
        Device.key(-5);
        assertEquals("", c.playerName);
        assertEquals(-1, c.avatarIndex);
        // Slots 0..5 keep their tiles, slot 6 goes back to 18, and scores reset to 0.
        assertEquals(5, c.game.tileOrder[5]);
        assertEquals(18, c.game.tileOrder[6]);
        assertEquals(0, c.game.levelScores[0]);
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertEquals(1, store.getNumRecords());
        // The store must hold one record, and its first int must be -1.
        assertEquals(-1, new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        Device.sleep(300);
        Device.keys(-2, -5);
        // Down and fire turn sound on, and fire again turns it off.
        assertTrue(c.soundOn);
        Device.key(-5);
        assertFalse(c.soundOn);
        Device.keys(-2, -5);
        assertTrue(Device.waitFor(Device.mode(12)));
        Device.paint();
        Device.key(-5);
        assertTrue(Device.waitFor(Device.mode(3)));
        // Leaving the credits returns to Options with entry 2 still highlighted, so a down and
        // fire reach the way out.
        assertEquals(2, Device.intField("currentPage"));
        Device.keys(-2, -5);
        assertTrue(Device.waitFor(Device.mode(100)));
    }
}

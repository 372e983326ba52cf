package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    /** The built canvas reads its resources, counts down, and a key press reaches pollKey. */
    @Test
    public void canvasStartsCountsDownAndTakesKeys()
    {
        final GameCanvas c = Device.boot();
        assertNotNull(c.texts);
        assertEquals(21, c.texts.length);
        assertEquals(240, GameCanvas.screenWidth);
        assertEquals(320, GameCanvas.screenHeight);
        Device.paint();
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return c.mode == 102; } }));
        c.keyPressed(-5);
        assertEquals(-5, c.pollKey());
    }
}

/*
 * Boots the MIDlet once through Device.boot and checks the 240 by 320 screen set by the emulator
 * arguments, the countdown reaching mode 102, and a key passing from keyPressed to pollKey. It
 * then checks that every text resource and animation set the code reads parses.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest
{
    static GameCanvas c;

    @BeforeClass
    public static void boot()
    {
        c = Device.boot();
    }

    /** The built MIDlet's canvas starts, counts down, and a key press reaches pollKey. */
    @Test
    public void canvasStartsCountsDownAndTakesKeys()
    {
        assertEquals(240, GameCanvas.screenWidth);
        assertEquals(320, GameCanvas.screenHeight);
        Device.paint();
        // waitFor gives the countdown up to ten seconds to reach mode 102.
        assertTrue(Device.waitFor(Device.mode(102)));
        c.keyPressed(-5);
        assertEquals(-5, c.pollKey());
    }

    /**
     * Every text the code reads is there, with the lines it indexes, no empty line and '%' only
     * before a digit; every animation set 0..48 parses and its images load.
     */
    @Test
    public void resourcesParse()
    {
        assertEquals(21, c.texts.length);
        // Pairs of {text index, expected line count after splitLines}.
        int[][] lines = {{0, 5}, {4, 10}, {5, 6}, {9, 18}, {11, 18}, {14, 4}, {15, 18}, {16, 2}, {17, 12}};
        for (int i = 0; i < lines.length; i++)
            assertEquals("texts[" + lines[i][0] + "]", lines[i][1], c.splitLines(c.texts[lines[i][0]]).length);
        for (int t = 0; t < c.texts.length; t++)
        {
            // Texts 6 and 7 are left out of the empty-line and '%' checks.
            if (t == 6 || t == 7)
                continue;
            String[] parts = c.splitLines(c.texts[t]);
            for (int l = 0; l < parts.length; l++)
                assertTrue("texts[" + t + "] line " + l, parts[l].length() > 0);
            for (int k = c.texts[t].indexOf('%'); k >= 0; k = c.texts[t].indexOf('%', k + 1))
                assertTrue("texts[" + t + "]", Character.isDigit(c.texts[t].charAt(k + 1)));
        }
        for (int set = 0; set <= 48; set++)
        {
            Vector v = new Vector();
            c.loadAnimationSet(set, v, true);
            // Each set yields two elements: a short[] of image ids and a non-empty int[].
            assertEquals("set " + set, 2, v.size());
            short[] ids = (short[])v.elementAt(0);
            assertTrue("set " + set, ((int[])v.elementAt(1)).length > 0);
            for (int i = 0; i < ids.length; i++)
                assertNotNull("set " + set + " image " + ids[i], c.images[ids[i]]);
            // Releasing each set keeps all 49 sets from holding their images at once.
            c.releaseImages(v);
        }
    }
}

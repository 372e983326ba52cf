/*
 * Boots fresh, answers the sound prompt with '#', follows the first-run path to the title choice,
 * and checks that '*' there asks the MIDlet to exit.
 */
package jdev;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunQuitTest
{
    /** J2 and J4: '#' at the prompt turns sound on; '*' at the first run's title choice quits. */
    @Test
    public void soundOnThenQuitFromTheTitle()
    {
        final GameCanvas c = Device.boot();
        // The tap skips the rest of the countdown so that the sound prompt (mode 102) appears.
        Device.tap(120, 160);
        Device.keyWhen(Device.mode(102), '#');
        assertTrue(Device.waitFor(Device.mode(1)));
        assertTrue(c.soundOn);
        Device.firstRun();
        assertTrue(Device.waitFor(Device.state(1)));
        Device.sleep(300);
        Device.key('*');
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return c.exitRequested; } }));
    }
}

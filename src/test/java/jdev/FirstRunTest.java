/*
 * Drives one GameCanvas, booted once, through a new player's first run. Each test starts on the
 * screen where the one before it stopped: countdown, sound prompt, intro and story roll, title
 * choice, first mini-game, profile entry, main menu. NAME_ASCENDING makes j01..j06 run in that
 * order, and a test run alone fails because only the earlier tests reach its starting screen.
 * Device helpers poll conditions and read private fields by name, so renaming those fields breaks
 * these tests.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first run, as a new player goes through it: each test goes on from where the last stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest
{
    static GameCanvas c;

    @BeforeClass
    public static void boot()
    {
        c = Device.boot();
    }

    /**
     * Builds a condition that holds once the named field of c is non-null; the tests use it to
     * wait for a screen that creates that field when it opens.
     */
    static Device.Condition field(final String name)
    {
        return new Device.Condition() { public boolean holds() { return Device.field(c, name) != null; } };
    }

    /** J1: the title counts down and a tap skips what is left of it. */
    @Test
    public void j01Countdown()
    {
        assertEquals(0, c.mode);
        // Waiting until tick drops below 10 shows that the countdown has started.
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return Device.intField("tick") < 10; } }));
        int before = Device.intField("tick");
        Device.sleep(700);
        // After 700 ms the count must have fallen at least once.
        assertTrue(Device.intField("tick") < before);
        assertEquals("倒计时 8", c.formatText(c.getLine(c.texts[4], 0), new String[] {"8"}));
        Device.paint();
        long tapped = System.currentTimeMillis();
        Device.tap(120, 160);
        assertTrue(Device.waitFor(Device.mode(102)));
        // The tap must end the countdown quickly, within 1.5 s of the tap.
        assertTrue(System.currentTimeMillis() - tapped < 1500);
    }

    /** J2: '*' at the sound prompt turns sound off; the loading screen then waits for a key. */
    @Test
    public void j02SoundPrompt()
    {
        Device.paint();
        Device.key('*');
        assertTrue(Device.waitFor(Device.mode(1)));
        assertFalse(c.soundOn);
        // After the pause the mode is still 1, so the loading screen waits for a key rather than
        // moving on by itself.
        Device.sleep(600);
        assertEquals(1, c.mode);
    }

    /** J3: with no saved profile, the intro page, the story roll, then the title choice. */
    @Test
    public void j03FirstRun()
    {
        // With no saved profile, '5' opens the intro page built from texts[18]; fire then starts
        // the story roll (mode 103) from texts[10], and soft right ends it at the title choice.
        Device.key('5');
        assertTrue(Device.waitFor(field("creditsLines")));
        assertTrue(c.texts[18].startsWith(c.creditsLines[0]));
        Device.paint();
        Device.key(-5);
        assertTrue(Device.waitFor(Device.mode(103)));
        assertTrue(c.texts[10].startsWith(((String[])Device.field(c, "pageLines"))[0]));
        Device.paint();
        Device.key(-7);
        assertTrue(Device.waitFor(Device.state(1)));
    }

    /** J4: up and down pick screen 0 or 1, and confirm opens it: its intro, then its page. */
    @Test
    public void j04TitleChoice()
    {
        Device.key(-2);
        assertEquals(1, c.game.packedValue(3, 0, false));
        Device.key(-1);
        assertEquals(0, c.game.packedValue(3, 0, false));
        Device.key(-2);
        Device.paint();
        Device.key(-5);
        assertTrue(Device.waitFor(Device.mode(103)));
        assertTrue(c.getLine(c.texts[9], 1).startsWith(((String[])Device.field(c, "pageLines"))[0]));
        Device.key(-7);
        assertTrue(Device.waitFor(field("creditsLines")));
        assertTrue(c.getLine(c.texts[11], 1).startsWith(c.creditsLines[0]));
        Device.key(-5);
        // The tests treat a non-null guessGame with packed field 3 at 1 as the guess game running.
        assertTrue(Device.waitFor(new Device.Condition() { public boolean holds() { return c.game.guessGame != null && c.game.packedValue(3, 0, false) == 1; } }));
    }

    /** Answers the name form with the given text and command. */
    static void nameForm(String name, boolean ok)
    {
        // Waits for the form's TextField, sets its text directly, then calls commandAction as the
        // form would, with the canvas's own OK command or a new CANCEL-type command; the sleep
        // gives the canvas time to act before the caller asserts.
        assertTrue(Device.waitFor(field("inputField")));
        ((TextField)Device.field(c, "inputField")).setString(name);
        c.commandAction(ok ? (Command)Device.field(c, "okCommand") : new Command("\u53d6\u6d88", Command.CANCEL, 1), null);
        Device.sleep(200);
    }

    /**
     * J5: after the first test, the profile: the name form (OK keeps, cancel drops), a year out of
     * range asks again, month, day, avatar; '*' restores the saved values; confirm only when all
     * are set; then the brain age is set and the profile saved.
     */
    @Test
    public void j05Profile()
    {
        // typeSecret ends the running guess game; the profile screen has opened once the "scores"
        // field exists and packed field 0 reads 3.
        Device.typeSecret();
        assertTrue(Device.waitFor(field("scores")));
        assertEquals(3, c.game.packedValue(0, 0, false));
        Device.paint();
        Device.key('1');
        nameForm("Tom", true);
        // textBuffer holds the accepted name, so the cancelled "Bob" leaves it at "Tom".
        assertEquals("Tom", Device.field(c, "textBuffer"));
        Device.key(-1);
        Device.key('1');
        nameForm("Bob", false);
        assertEquals("Tom", Device.field(c, "textBuffer"));
        // 1234 is out of range, so a prompt appears whose first item begins with the range note;
        // fire dismisses it.
        Device.type("1234");
        assertTrue(Device.waitFor(field("selectionItems")));
        assertTrue(((String[])Device.field(c, "selectionItems"))[0].startsWith("(范围"));
        Device.key(-5);
        Device.type("199055");
        // entered is the live array: '*' below clears it in place, which is why the same reference
        // reads 0 afterwards. Index 0 is the year, 1 the month, 2 the day: "199055" gives 1990, 5,
        // 5.
        short[] entered = (short[])Device.field(c, "scores");
        assertEquals(1990, entered[0]);
        assertEquals(5, entered[1]);
        assertEquals(5, entered[2]);
        // '*' brings back the saved (empty) profile, and confirm is refused
        Device.key('*');
        assertEquals(0, entered[0]);
        assertEquals("", Device.field(c, "textBuffer"));
        Device.key(-5);
        // savedRecordId stays -1 because confirm is refused while the fields are empty.
        assertEquals(-1, c.game.savedRecordId);
        Device.keys(-1, -1);
        Device.key('1');
        nameForm("Tom", true);
        // a birth year later than the brain age implies, and day 31
        Device.type("2015531");
        // "2015531" gives year 2015, month 5, day 31.
        assertEquals(31, ((short[])Device.field(c, "scores"))[2]);
        // Two rights and fire choose the avatar, which ends at index 1; the next fire confirms the
        // whole profile.
        Device.keys(-4, -4, -5);
        Device.paint();
        int before = c.playerAge;
        // Age implied by the birth year, clamped to 20..80: 30 years after the birth year gives
        // 30, and 10 years after gives 20.
        int implied = Math.max(20, Math.min(80, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2015));
        Object rng = Device.field(c.game, "rng");
        // rng is swapped for a Random whose nextInt always returns 200, so the age set on confirm
        // is fixed; the original is put back before the asserts.
        Device.set(c.game, "rng", new java.util.Random() { public int nextInt() { return 200; } });
        Device.key(-5);
        assertTrue(Device.waitFor(Device.mode(100)));
        Device.set(c.game, "rng", rng);
        assertEquals("Tom", c.playerName);
        assertEquals(2015, c.year);
        assertEquals(31, c.dayValue);
        assertEquals(1, c.avatarIndex);
        // The new age must lie between the previous age and the implied one, both inclusive.
        assertTrue(c.playerAge >= Math.min(before, implied) && c.playerAge <= Math.max(before, implied));
        // A non-negative record id shows the profile was saved.
        assertTrue(c.game.savedRecordId >= 0);
    }

    /** J6: the main menu's five entries wrap around, and it shows name, age and avatar. */
    @Test
    public void j06Menu()
    {
        Device.sleep(300);
        Device.key(-1);
        // Up from entry 0 wraps to 4, and down from 4 wraps to 0, so the menu has five entries.
        assertEquals(4, Device.intField("currentPage"));
        Device.key(-2);
        assertEquals(0, Device.intField("currentPage"));
        int[] shown = new int[240 * 24];
        // Captures the top 240x24 strip of a painted frame.
        Device.paint().getRGB(shown, 0, 240, 0, 0, 240, 24);
        byte age = c.playerAge;
        // Painting with playerAge at -1 must change the strip, which shows the age is drawn there;
        // the real age is restored first.
        c.playerAge = -1;
        int[] hidden = new int[240 * 24];
        Image without = Device.paint();
        c.playerAge = age;
        without.getRGB(hidden, 0, 240, 0, 0, 240, 24);
        assertFalse(java.util.Arrays.equals(shown, hidden));
    }
}

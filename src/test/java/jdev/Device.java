/*
 * Sets up a MicroEmulator device in-process with a display that has no UI and record stores in
 * memory, then starts CatMID and keeps its canvas in a static field. The helpers move that canvas
 * through its modes with real key presses, taps and timed waits, so they must run after boot. park
 * differs: it stops the game thread, so tests drive PuzzleScreen.runState on their own thread.
 * Reflection helpers read and write private fields.
 */
package jdev;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The MicroEmulator device in-process, as Headless sets it up, with record stores in memory, and
 * the MIDlet started on it; one device per test JVM. Keys and taps go to the canvas as the
 * emulator sends them.
 */
class Device
{
    /**
     * Set by start; every helper below acts on it.
     */
    static GameCanvas canvas;

    static GameCanvas boot()
    {
        // The resources the MIDlet loads come from the test classpath through this context.
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        // Memory record stores keep saved profiles inside the JVM; the resizable device is 240 by
        // 320, which BootTest checks.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return start();
    }

    /** Starts the MIDlet as the emulator does; the canvas it shows is the one the tests drive. */
    static GameCanvas start()
    {
        CatMID midlet = new CatMID();
        midlet.startApp();
        // The MIDlet's canvas is private, so it is read through reflection.
        canvas = (GameCanvas)field(midlet, "canvas");
        // startApp made it current; its showNotify comes a moment later
        waitFor(new Condition() { public boolean holds() { return canvas.isShown(); } });
        // The extra 300 ms gives showNotify time to arrive after isShown first holds.
        sleep(300);
        return canvas;
    }

    /** Skips the countdown with a tap and turns sound off at the prompt. */
    static void toLoading()
    {
        waitFor(new Condition() { public boolean holds() { return canvas.mode == 0; } });
        // A tap at the centre of the 240 by 320 screen skips the countdown.
        tap(120, 160);
        keyWhen(new Condition() { public boolean holds() { return canvas.mode == 102; } }, -7);
        waitFor(new Condition() { public boolean holds() { return canvas.mode == 1 && canvas.game != null; } });
    }

    /** From the loading screen with no saved profile: the intro page, the story roll, the title. */
    static void firstRun()
    {
        key(-5);
        // Two -5 presses: the first opens the intro page, and the second comes once the story
        // roll's creditsLines exist.
        keyWhen(new Condition() { public boolean holds() { return canvas.creditsLines != null; } }, -5);
        keyWhen(new Condition() { public boolean holds() { return canvas.mode == 103; } }, -7);
        waitFor(new Condition() { public boolean holds() { return canvas.mode == 101; } });
    }

    /**
     * A booted device at the main menu with this profile saved, the way the game saves it, while
     * the loading screen waits for its key.
     */
    static GameCanvas bootToMenu(byte[] tileOrder, short[] levelScores)
    {
        // The profile fields are set on the canvas and saved with saveState(0) and saveRecordId
        // while the loading screen waits, then -5 moves on to mode 100.
        boot();
        toLoading();
        sleep(500);
        canvas.playerName = "Tom";
        canvas.year = 1990;
        canvas.monthValue = 5;
        canvas.dayValue = 5;
        canvas.avatarIndex = 3;
        canvas.playerAge = 30;
        canvas.game.tileOrder = tileOrder;
        canvas.game.levelScores = levelScores;
        canvas.game.saveState(0);
        canvas.game.saveRecordId();
        key(-5);
        waitFor(new Condition() { public boolean holds() { return canvas.mode == 100; } });
        sleep(300);
        return canvas;
    }

    static Condition mode(final int mode)
    {
        // mode is final so the anonymous Condition can capture it.
        return new Condition() { public boolean holds() { return canvas.mode == mode; } };
    }

    static Condition state(final int state)
    {
        return new Condition() { public boolean holds() { return canvas.mode == 101 && canvas.game.packedValue(0, 0, false) == state; } };
    }

    static int intField(String name)
    {
        return ((Number)field(canvas, name)).intValue();
    }

    /**
     * A booted device whose game thread, paused after the first run, then leaves its main loop, so
     * the test thread alone drives the PuzzleScreen; a profile is saved, so results are kept.
     */
    static PuzzleScreen park()
    {
        boot();
        canvas.hideNotify();
        toLoading();
        firstRun();
        // After the flag is set, the 300 ms sleep gives the game thread time to leave its loop
        // before the test thread drives the game.
        canvas.exitRequested = true;
        sleep(300);
        PuzzleScreen ps = canvas.game;
        // Saving here creates the profile that results are written to later.
        ps.saveState(0);
        ps.saveRecordId();
        return ps;
    }

    /**
     * Opens a screen as the tile grid does (its intro roll is closed with the right soft key) and
     * ticks it until play starts, closing the instructions page with fire.
     */
    static void open(final PuzzleScreen ps, final int id)
    {
        answering(-7, new Runnable() { public void run() { ps.openScreen(id); } });
        start(ps);
    }

    /** Ticks the open screen until play starts, closing the instructions page with fire. */
    static void start(final PuzzleScreen ps)
    {
        answering(-5, new Runnable() { public void run() {
            // Up to 400 ticks, stopping as soon as the phase leaves 0.
            for (int i = 0; i < 400 && ps.packedValue(3, 0, false) == 0; i++)
                ps.runState(0);
        } });
    }

    /** Runs r on this thread while another presses key again and again, as a player would. */
    static void answering(final int key, Runnable r)
    {
        // A one-element array serves as a flag that the anonymous thread can read and this method
        // can set.
        final boolean[] done = {false};
        Thread presser = new Thread() {
            public void run()
            {
                while (!done[0])
                {
                    canvas.keyPressed(key);
                    Device.sleep(80);
                    canvas.keyReleased(key);
                    Device.sleep(80);
                }
            }
        };
        presser.start();
        try
        {
            r.run();
        } finally
        {
            done[0] = true;
            try
            {
                presser.join();
            } catch (InterruptedException ex) { }
            canvas.clearKeys();
        }
    }

    /** A private field of the game's code, as the player would read it off the screen. */
    static Object field(Object o, String name)
    {
        try
        {
            // getDeclaredField looks only at o's own class, not at its superclasses; any failure
            // is rethrown unchecked, so tests need no throws clause.
            return declared(o, name).get(o);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    static java.lang.reflect.Field declared(Object o, String name) throws Exception
    {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void set(Object o, String name, Object value)
    {
        try
        {
            declared(o, name).set(o, value);
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    static boolean hasTile(PuzzleScreen ps, int tile)
    {
        for (int i = 0; i < ps.tileOrder.length; i++)
            if (ps.tileOrder[i] == tile)
                return true;
        return false;
    }

    static void keyWhen(Condition c, int code)
    {
        waitFor(c);
        // The 150 ms pause lets the screen that met the condition settle before the key arrives.
        sleep(150);
        key(code);
    }

    /** Waits up to ten seconds for the condition; false if it never held. */
    static boolean waitFor(Condition c)
    {
        // 200 checks 50 ms apart make ten seconds; one last check after the loop decides the
        // result.
        for (int i = 0; i < 200; i++)
        {
            if (c.holds())
                return true;
            sleep(50);
        }
        return c.holds();
    }

    interface Condition
    {
        boolean holds();
    }

    /**
     * A key press and release, held past one 50 ms poll; then, as a player waits for the screen to
     * answer, until the game has taken it (up to two seconds), so a slow frame drops no key.
     */
    static void key(int code)
    {
        canvas.keyPressed(code);
        sleep(120);
        canvas.keyReleased(code);
        sleep(120);
        // Waits up to 40 times 50 ms, two seconds, while the canvas still holds a pendingKey.
        for (int i = 0; i < 40 && intField("pendingKey") != 0; i++)
            sleep(50);
    }

    /** Digits on the keypad. */
    static void type(String digits)
    {
        for (int i = 0; i < digits.length(); i++)
            key(digits.charAt(i));
    }

    /** Digits as keys of successive ticks, on the test thread that drives ps. */
    static void type(PuzzleScreen ps, String digits)
    {
        for (int i = 0; i < digits.length(); i++)
            ps.runState(digits.charAt(i));
    }

    /**
     * Types the open guess screen's secret and confirms it. A digit pressed while the game thread
     * was between its poll and clearKeys is lost: a player sees it on the screen, clears with '*'
     * and types again.
     */
    static void typeSecret()
    {
        // The secret is read straight from packedValue slot 4.
        int secret = canvas.game.packedValue(4, 0, false);
        type("" + secret);
        // Up to three retries, each clearing with '*' and typing the secret again, before '#'
        // confirms it.
        for (int i = 0; i < 3 && canvas.game.guessGame.typedNumber != secret; i++)
        {
            key('*');
            type("" + secret);
        }
        key('#');
    }

    static void keys(int... codes)
    {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    static void tap(int x, int y)
    {
        canvas.pointerPressed(x, y);
        sleep(120);
        canvas.pointerReleased(x, y);
        sleep(120);
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException ex) { }
    }

    /** One frame of the canvas as the display would paint it. */
    static Image paint()
    {
        // Paints into an offscreen 240 by 320 image, calling the canvas's paint directly.
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        canvas.paint(g);
        return img;
    }
}

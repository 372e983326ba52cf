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
 * The MicroEmulator device in-process, as Headless sets it up, with record stores in memory; one
 * per test JVM. Keys and taps go to the canvas as the emulator sends them.
 */
class Device
{
    static GameCanvas canvas;

    static GameCanvas boot()
    {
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
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        canvas = new GameCanvas(new CatMID());
        return canvas;
    }

    /** Waits up to ten seconds for the condition; false if it never held. */
    static boolean waitFor(Condition c)
    {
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

    /** A key press and release, held past one 50 ms poll. */
    static void key(int code)
    {
        canvas.keyPressed(code);
        sleep(120);
        canvas.keyReleased(code);
        sleep(120);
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
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        canvas.paint(g);
        return img;
    }
}

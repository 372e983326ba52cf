/*
 * Checks the line splitting, wrapping and dialog sizing of GameCanvas, and that resource loading
 * copes with short reads. The first two tests use the mainGame canvas of the shared screen. The
 * third builds a fresh GameCanvas inside its own class loader, which wraps every resource stream.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that text pages, dialogs and the packed resources rest on. */
public class TextTest
{
    static PuzzleScreen ps;

    @BeforeClass
    public static void boot()
    {
        ps = Device.park();
    }

    /** Text splits at every newline, an empty line too; a latin word longer than a line is cut. */
    @Test
    public void linesSplitAndWrap()
    {
        GameCanvas c = ps.mainGame;
        // A leading newline gives an empty first line, and two newlines in a row give an empty
        // line between a and b.
        assertEquals(Arrays.asList("", "a", "", "b"), Arrays.asList(c.splitLines("\na\n\nb")));
        // With a width of five characters, twelve letters with no break point come out as 5, 5 and
        // 2.
        assertEquals(Arrays.asList("abcde", "fghij", "kl"), Arrays.asList(c.wrapText("abcdefghijkl", 5 * c.charWidth, false)));
    }

    /** A dialog with labels makes room for one line per label. */
    @Test
    public void aDialogMakesRoomForItsLabels()
    {
        final GameCanvas c = ps.mainGame;
        // It starts at -1, so the assertion fails if the runnable never ran.
        final int[] chosen = {-1};
        Device.answering(-5, new Runnable() { public void run() { chosen[0] = c.checkEntry("?", new String[] {"a", "b"}); } });
        assertEquals(0, chosen[0]);
        assertEquals(5 * c.lineHeight + 8, ((Short)Device.field(c, "boxHeight")).shortValue());
    }

    /** The packed resources are read whole from a stream that hands out a little at a time. */
    @Test
    public void resourcesAreReadWholeFromShortReads() throws Exception
    {
        final ClassLoader parent = GameCanvas.class.getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                // jdev classes are defined by this loader itself rather than taken from the
                // parent, so this loader and its throttled getResourceAsStream are theirs.
                if (!name.startsWith("jdev."))
                    return super.loadClass(name, resolve);
                // The lock and findLoadedClass keep a class from being defined twice, which
                // defineClass rejects with a LinkageError.
                synchronized (getClassLoadingLock(name))
                {
                    Class k = findLoadedClass(name);
                    if (k == null)
                    {
                        byte[] b = bytes(parent.getResourceAsStream(name.replace('.', '/') + ".class"));
                        k = defineClass(name, b, 0, b.length);
                    }
                    return k;
                }
            }

            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        // Every read hands back at most 512 bytes, so the assertion below passes
                        // only if the loading code keeps reading until it has all the data.
                        return super.read(b, off, Math.min(len, 512));
                    }
                };
            }
        };
        Class midlet = loader.loadClass("jdev.CatMID");
        Object canvas = loader.loadClass("jdev.GameCanvas").getConstructor(midlet).newInstance(midlet.newInstance());
        byte[] file = bytes(parent.getResourceAsStream("res.png"));
        byte[] read = (byte[])Device.field(canvas, "resourceData");
        // Bytes 0 to 3 are left out of the comparison; MakeResources writes the section count and
        // the file length there.
        assertArrayEquals(Arrays.copyOfRange(file, 4, file.length), Arrays.copyOfRange(read, 4, read.length));
    }

    static byte[] bytes(InputStream in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        try
        {
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
            in.close();
        } catch (IOException ex)
        {
            // The wrapping lets bytes be called from loadClass, which may throw only
            // ClassNotFoundException.
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }
}

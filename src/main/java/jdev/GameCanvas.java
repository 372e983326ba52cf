/*
 * A MIDP full-screen canvas that runs the game's whole front end. It reads a packed resource file
 * into memory and decodes sprite, slice and animation tables from it. Atlas images are loaded on
 * demand through per-image reference counts. A thread started by the constructor runs a title
 * countdown, a sound prompt and loading, then a 50 ms main loop that dispatches on mode to the
 * menu or to the PuzzleScreen. Modal screens (dialog box, help, options, credits, text roll,
 * profile entry) are blocking loops on that thread; they read input via pollKey and pollTouch,
 * which consume the pendingKey state set by the key and pointer callbacks, and they draw
 * synchronously through refreshScreen.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Avatar chosen on the profile screen; -1 means none yet, otherwise selectOption keeps it in
     * 0..9 and paintCounters draws the matching uiSprites frame.
     */
    private byte selectedIndex;
    /**
     * Name being edited on the profile screen, copied from the TextField when the input form's OK
     * command fires.
     */
    private String textBuffer;
    /**
     * Three edit fields of the profile screen (year, month, day); enterNumber writes field n into
     * index n-1 and zero means not entered.
     */
    private short scores[];
    boolean running;
    /**
     * Upper bound passed to navigateIndex by runPageDialog, so the main menu selection runs 0..4
     * whatever page size was asked for.
     */
    private final byte MENU_ITEM_COUNT;
    /**
     * Pixel width of a fixed one-character sample string, used as a fixed cell width by wrapText
     * and showRoll so every character takes the same horizontal step.
     */
    protected final int charWidth;
    /**
     * Item count handed to runSubMenu, which makes the options screen's selection run 0..3.
     */
    private final byte SUBMENU_ITEM_COUNT;
    /**
     * Only set while showRoll runs: [0] holds characters revealed on the current page, [1] the
     * page index into pageLines.
     */
    private int[] charCounts;
    /**
     * Text area of showRoll as left, top, right, bottom; drawTextPage wraps a row when the pen
     * reaches the right edge.
     */
    private short textBounds[];
    /**
     * Column count of the current roll; drawTextPage draws nothing when it is zero or less.
     */
    private byte textColumns;
    protected Image backImage;
    protected byte avatarIndex;
    protected String playerName;
    protected byte playerAge;
    protected short year;
    protected byte monthValue;
    protected byte dayValue;
    /**
     * Also offsets the blinking highlight frame in paintCounters (frame 2 + menuState), so each
     * field needs its own frame in the loaded set.
     */
    private byte menuState;
    Calendar calendar;
    /**
     * Pre-rendered background drawn at the view's top-left by the text-roll and profile screens;
     * clearState drops it.
     */
    protected Image snapshot;
    private final byte MENU_START;
    private final byte MENU_CONTINUE;
    private final byte MENU_HELP;
    private final byte MENU_OPTIONS;
    private final byte MENU_EXIT;
    private String pageLines[];

    /**
     * Type codes shared by readArray and writeArray to pick the element encoding.
     */
    static final byte TYPE_BYTES = 3;
    static final byte TYPE_INTS = 1;
    static final byte TYPE_SHORTS = 2;
    static final byte TYPE_STRINGS = 0;
    private final byte PANEL_MARGIN;
    /**
     * Flag masks; none of these are read in this file.
     */
    static final byte FLAG_LOOP = 8;
    static final byte MAX_LENGTH = 5;
    static final byte LIST_VISIBLE = 9;
    static final byte ITEM_SPACING = 4;
    static final byte ROW_HEIGHT = 6;
    static final byte TYPE_NUMBER = 1;
    static final byte TYPE_TEXT = 0;
    static final byte ALIGN_CENTER = 7;
    static final byte ALIGN_RIGHT = 2;
    /**
     * Negative key codes as keyPressed receives them; pollTouch and handleArrowTouch inject the
     * same codes for on-screen buttons.
     */
    static final int KEY_CLEAR = -8;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    static final int KEY_MENU = -9;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    static final byte FLAG_TOP = 2;
    static final byte FLAG_BOTTOM = 4;
    static final byte FLAG_LEFT = 1;
    static final byte FLAG_RIGHT = 8;

    private final byte MODE_CREDITS;
    private final byte MODE_TEXTBOX;
    private final byte MODE_CONFIRM;
    private final byte MODE_HELP;
    private final byte MODE_HOME;
    private final byte MODE_MENU;
    private final byte MODE_GAME;
    private final byte MODE_LOADING;
    private final byte BORDER_WIDTH;
    /**
     * When false, runPageDialog ignores the cancel keys, so the dialog can only be left by
     * confirming.
     */
    private boolean canScroll;
    private boolean showProgress;
    /**
     * Set by hideNotify and openInputForm, cleared by showNotify; while true the main loop only
     * sleeps.
     */
    private boolean paused;
    boolean soundOn;
    protected boolean exitRequested;
    /**
     * Text area chosen by showTextPage: the view inset by 2 pixels, stored as left, top, right,
     * bottom.
     */
    short textRect[];
    /**
     * Play area as x, y, width and height (not right and bottom), so right edges are computed as
     * viewBounds[0] + viewBounds[2].
     */
    protected short viewBounds[];
    /**
     * Defaults that the resource header may replace; the constructor then overwrites them with the
     * canvas size.
     */
    static short screenHeight;
    static byte deviceProfile;
    static short screenWidth = 128;
    /**
     * Atlas images indexed like resource table 3; a slot is null until adjustImageRefs loads it.
     */
    protected Image images[];
    protected Font font;
    protected PuzzleScreen game;
    /**
     * Frame list of the optional icon in the dialog box; only set while layoutText runs.
     */
    private int[] iconIds;
    private CatMID midlet;
    /**
     * Pairs of key codes read from the resource file: keyPressed replaces a code equal to an even
     * entry with the entry after it.
     */
    private byte[] keyMap;
    /**
     * Two ints per image slice. The first packs the atlas image index in the top byte and the
     * slice's x and y within the atlas as 12-bit fields biased by 2048. The second packs rotation,
     * width and height the same way.
     */
    private int groupOffsets[];
    /**
     * Edge the wipe in paint starts from: 0 left, 1 top, 3 bottom, any other value 0..3 right; -1
     * turns the wipe off.
     */
    private byte scrollSide;
    /**
     * Part lists for frame entries whose top bit is set; each part packs a slice index in bits
     * 20-30 and x and y offsets in 10-bit fields biased by 512.
     */
    protected int[][] spriteGroups;
    protected int[] spriteFrames;
    /**
     * Reference count per atlas image; adjustImageRefs loads images with a positive count and
     * drops those at zero or below.
     */
    private byte[] imageRefs;
    private short boxHeight;
    private byte selectedItem;
    /**
     * Button flags of the open dialog box, taken from layoutText's options.
     */
    private byte optionFlags;
    private short boxWidth;
    private short boxY;
    /**
     * Key handshake fields: pendingKey is the key being reported, pendingKey2 becomes nonzero on
     * release, holdTicks counts down polls, and keyCooldown is decremented by each poll.
     */
    private int pendingKey;
    protected byte lineHeight;
    /**
     * Load bar percent: positive values make paint draw the bar over everything, and -1 hides it
     * again after loading.
     */
    private byte loadPercent;
    /**
     * Number of scrollable pages of the current screen; currentPage is its position and several
     * screens share both.
     */
    private int pageCount;
    private byte pageSize;
    private int menuX;
    private int menuY;
    protected int[][][] animations;
    protected int[] frameTimes;
    private int currentPage;
    private byte scrollStep;
    private short pointerDown;
    private short pointerX;
    private short pointerY;
    private byte holdTicks;
    private byte keyCooldown;
    /**
     * Whole resource file. Its first four bytes are left zero so that the offsets in resourceIndex
     * count from the start of the file.
     */
    private byte resourceData[];
    /**
     * Offset tables into resourceData: [1] frame sets, [2] blobs, [4] animation sets, [5] game
     * states. [3] holds image offsets into the separate image file.
     */
    private int[][] resourceIndex;
    /**
     * Current screen; paint and run switch on it, and modal screens save and restore it around
     * their loops.
     */
    protected byte mode;
    private int pendingKey2;
    /**
     * Frame counter shared by every loop; it drives animation, blinking and, in home mode, the
     * startup countdown.
     */
    private int tick;
    private Command okCommand;
    /**
     * One-based index of the on-screen button last hit by pollTouch, reset to 0 when the pointer
     * lifts.
     */
    int touchedButton;
    private Vector decorations;
    /**
     * While non-null, paint draws these lines centred over the view through paintLines.
     */
    String creditsLines[];
    protected String texts[];
    protected String menuTexts[];
    private String imagePath;
    /**
     * Wrapped text of the open dialog box; paint draws the box only while this is non-null.
     */
    private String selectionItems[];
    private String listItems[];
    /**
     * Selectable choices shown under the dialog text; selectedItem indexes them.
     */
    private String listLabels[];
    private String resPath = "/res.png";
    private TextField inputField;
    private Thread gameThread;
    /**
     * Sprite sets loaded by loadAnimationSet: element 0 is the short[] of image ids it references,
     * element 1 the int[] frame list.
     */
    protected Vector sprites;
    protected Vector uiSprites;
    protected Vector overlaySprites;

    static {
        // Height matches the default width of 128 until the resource header or the canvas size
        // replaces them.
        screenHeight = 128;
        deviceProfile = 0;
    }

    /**
     * Builds all tables from the resource file before starting the game thread. Any exception ends
     * setup at that step without a report.
     */
    public GameCanvas(CatMID midlet)
    {
        imagePath = "/resimg.png";
        showProgress = true;
        keyMap = null;
        pointerDown = 0;
        pendingKey = 0;
        holdTicks = 0;
        keyCooldown = 0;
        pendingKey2 = 0;
        tick = 10;
        // System face, plain style, small size, per the lcdui Font constants 0, 0 and 8.
        font = Font.getFont(0, 0, 8);
        // Two extra pixels of leading between text rows.
        lineHeight = (byte)(font.getHeight() + 2);
        uiSprites = new Vector();
        sprites = new Vector();
        overlaySprites = new Vector();
        exitRequested = false;
        paused = false;
        MODE_HOME = 0;
        MODE_LOADING = 1;
        MODE_CREDITS = 12;
        MODE_MENU = 100;
        MODE_GAME = 101;
        MODE_HELP = 104;
        MENU_START = 0;
        MENU_CONTINUE = 1;
        MENU_HELP = 2;
        MENU_OPTIONS = 3;
        MENU_EXIT = 4;
        soundOn = true;
        decorations = new Vector();
        canScroll = true;
        listItems = null;
        viewBounds = (new short[] {
            32, 56, 176, 208
        });
        selectionItems = null;
        listLabels = null;
        iconIds = null;
        running = true;
        scrollSide = -1;
        touchedButton = 0;
        MODE_CONFIRM = 102;
        BORDER_WIDTH = 4;
        PANEL_MARGIN = 6;
        SUBMENU_ITEM_COUNT = 4;
        MENU_ITEM_COUNT = 5;
        calendar = Calendar.getInstance();
        year = 0;
        monthValue = 0;
        dayValue = 0;
        playerName = "";
        avatarIndex = -1;
        playerAge = -1;
        menuState = 0;
        // Measured once; every fixed-width layout assumes glyphs no wider than this.
        charWidth = font.stringWidth("\u5BBD");
        MODE_TEXTBOX = 103;
        pageLines = null;
        textBounds = null;
        charCounts = null;
        creditsLines = null;
        textRect = null;
        try
        {
            setFullScreenMode(true);
            InputStream resStream = getClass().getResourceAsStream(resPath);
            DataInputStream dis = new DataInputStream(resStream);
            // header: section count in the top byte, config flag in bit 23, data length in the low bits
            int info = dis.readInt();
            // Bit 23 of the header says whether a device block follows the animation tables.
            boolean hasKeyMap = (info >> 23 & 1) != 0;
            resourceIndex = new int[info >> 24][];
            // The array length is the whole file length. Reading into offset 4 keeps array offsets
            // equal to file offsets, which all later skip calls rely on.
            byte dat[] = resourceData = new byte[info & 0x7fffff];
            dis.readFully(dat, 4, dat.length - 4);
            dis.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(dat);
            DataInputStream din = new DataInputStream(bais);
            // Skips the zeroed header so the stream lines up with the data that follows it.
            din.skip(4L);
            // One length-prefixed int table per section; a zero length leaves that table null,
            // which loadGameState checks for section 5.
            for (int i = 0; i < resourceIndex.length; i++)
                resourceIndex[i] = (int[])readArray(din, 0, TYPE_INTS);

            // One image slot and one reference count per entry in table 3.
            images = new Image[resourceIndex[3].length];
            imageRefs = new byte[images.length];
            for (int i = 0; i < imageRefs.length; i++)
                imageRefs[i] = 0;

            // A string in the stream that is read only to step past it.
            din.readUTF();
            texts = (String[])readArray(din, 0, TYPE_STRINGS);
            spriteFrames = (int[])readArray(din, 0, TYPE_INTS);
            // The count is of slices, doubled because each slice takes two ints; passing an
            // explicit length makes readArray read no length prefix.
            groupOffsets = new int[din.readShort() << 1];
            groupOffsets = (int[])readArray(din, groupOffsets.length, TYPE_INTS);
            int index = din.readShort();
            spriteGroups = new int[index][];
            for (int i = 0; i < index; i++)
                spriteGroups[i] = (int[])readArray(din, 0, TYPE_INTS);

            // Each animation has a frame time followed by a byte-counted list of length-prefixed
            // int arrays.
            index = din.readByte();
            frameTimes = new int[index];
            animations = new int[index][][];
            for (int j = 0; j < index; j++)
            {
                frameTimes[j] = din.readInt();
                short len1 = din.readByte();
                animations[j] = new int[len1][];
                for (int k = 0; k < len1; k++)
                    animations[j][k] = (int[])readArray(din, 0, TYPE_INTS);

            }

            if (hasKeyMap)
            {
                deviceProfile = din.readByte();
                screenWidth = din.readShort();
                screenHeight = din.readShort();
                // The byte gives the number of pairs, so the byte array is twice as long.
                if ((index = din.readByte()) > 0)
                    keyMap = (byte[])readArray(din, index << 1, TYPE_BYTES);
            }
            din.close();
            // The canvas size wins over the header values once full-screen mode is on.
            screenWidth = (short)getWidth();
            screenHeight = (short)getHeight();
            // Sets 0 and 48 load the first sprites and the border decorations; passing add true
            // loads their images at once.
            loadAnimationSet(0, sprites, true);
            loadAnimationSet(48, decorations, true);
            gameThread = new Thread(this);
            gameThread.start();
            this.midlet = midlet;
        }
        catch(Exception ex) { }
    }

    /**
     * Options 8 mean no buttons, so either confirm or cancel closes the box with result 4 and the
     * screen is redrawn; param becomes the icon frame list.
     */
    void showLabel(String label, int[] param)
    {
        layoutText(label, 8, 0, null, param);
    }

    /**
     * Options 3 | 8 give confirm and cancel buttons; layoutText returns 1 only for a confirm key,
     * so cancel or close yields false.
     */
    boolean askConfirm(String message)
    {
        return layoutText(message, 3 | 8, 0, null, null) == 1;
    }

    /**
     * After this pollKey returns 0 until a new press, which is how the loops make one press act
     * only once.
     */
    protected void clearKeys()
    {
        pendingKey = 0;
        pendingKey2 = 0;
        holdTicks = 0;
        keyCooldown = 0;
    }

    /**
     * A negative pointerX makes pollTouch return -1 at once.
     */
    protected void resetPointer()
    {
        pointerX = -1;
        pointerY = -1;
        pointerDown = 0;
    }

    /**
     * OK copies the typed text into textBuffer; any command, cancel included, brings the canvas
     * back.
     */
    public void commandAction(Command c, Displayable s)
    {
        if (c == okCommand)
        {
            textBuffer = inputField.getString();
            okCommand = null;
            inputField = null;
        }
        showScreen(this);
    }

    /**
     * Five-page help browser. Up and down move between pages without wrapping, confirm on pages
     * 0..3 plays a text roll, and confirm on page 4 leaves.
     */
    private void runHelpScreen()
    {
        byte previousMode = mode;
        mode = MODE_HELP;
        int len = 5;
        currentPage = 0;

        loadAnimationSet(47, sprites, true);

        boolean looping = true;

        while (looping)
        {
            pollTouch();

            int key = pollKey();

            if (key != 0)
            {
                currentPage = navigateIndex(currentPage, len, key, 2);
                switch (key)
                {
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case KEY_POUND:
                    // Columns that fit in 122 pixels; with a 12-pixel glyph that is 10 columns,
                    // and 32 + (176 - 120) / 2 puts the roll's left edge at x = 60.
                    int charcnt = 122 / charWidth;
                    switch (currentPage)
                    {
                    default:
                        break;

                    case 0:
                        showRoll(texts[9], charcnt, 4, viewBounds[0] + (viewBounds[2] - charcnt * charWidth) / 2, viewBounds[1] + 60 - 2 * lineHeight, false, null);
                        // showRoll replaces the sprite set, so the help frames are reloaded before
                        // the browser draws again.
                        loadAnimationSet(47, sprites, true);
                        break;

                    case 1:
                        showRoll(texts[19], charcnt, 4, viewBounds[0] + (viewBounds[2] - charcnt * charWidth) / 2, viewBounds[1] + 60 - 2 * lineHeight, false, null);
                        loadAnimationSet(47, sprites, true);
                        break;

                    case 2:
                        showRoll(texts[3], charcnt, 4, viewBounds[0] + (viewBounds[2] - charcnt * charWidth) / 2, viewBounds[1] + 60 - 2 * lineHeight, false, null);
                        loadAnimationSet(47, sprites, true);
                        break;

                    case 3:
                        showRoll(texts[20], charcnt, 4, viewBounds[0] + (viewBounds[2] - charcnt * charWidth) / 2, viewBounds[1] + 60 - 2 * lineHeight, false, null);
                        loadAnimationSet(47, sprites, true);
                        break;

                    case 4:
                        looping = false;
                        break;
                    }
                    break;
                }
                clearKeys();
            }

            // Skips the last redraw inside the loop, since one redraw follows once mode is
            // restored.
            if (looping)
            {
                refreshScreen();
                sleepFor(50);
            }
        }
        refreshScreen();
        mode = previousMode;
    }

    /**
     * Carries out the main-menu choice from runPageDialog: 0 starts level 1, 1 level 2, 2 help, 3
     * options, 4 quit.
     */
    private void handleMenuAction(int action)
    {
        switch (action)
        {
        case 0:
            refreshScreen();
            releaseImages(sprites);
            // The menu sprites are released before setLevel; when it returns false the loading set
            // 1 is loaded instead.
            if (game.setLevel(1))
            {
                running = true;
                mode = MODE_GAME;
            } else
            {
                loadAnimationSet(1, sprites, true);
            }
            break;

        case 1:
            refreshScreen();
            releaseImages(sprites);
            if (game.setLevel(2))
            {
                mode = MODE_GAME;
            } else
            {
                showLabel(getLine(texts[4], 3), null);
            }
            break;

        case 2:
            runHelpScreen();
            loadAnimationSet(9, sprites, true);
            break;

        case 3:
            byte previousMode = mode;
            // Mode 3 is the options screen drawn by paint's case 3; runSubMenu restores the saved
            // mode when it closes.
            mode = 3;
            loadAnimationSet(45, sprites, true);
            runSubMenu(SUBMENU_ITEM_COUNT, previousMode);
            loadAnimationSet(9, sprites, true);
            break;

        case 4:
            exitRequested = true;
            CatMID.quit();
            break;
        }
    }

    /**
     * Edits textBuffer in a native Form. Pausing first keeps the main loop idle while the canvas
     * is hidden; the returned text arrives through commandAction.
     */
    protected void openInputForm()
    {
        paused = true;
        Form editTextForm = new Form(getLine(texts[8], 0));

        // Holds at most four characters of any kind (constraint 0 is ANY) and starts with the
        // current textBuffer.
        inputField = new TextField("\u8F93\u5165:", textBuffer, 4, 0);
        editTextForm.append(inputField);
        editTextForm.setCommandListener(this);
        // The OK command is kept in a field so that commandAction can tell it from the cancel
        // command.
        okCommand = new Command("\u786e\u5b9a", Command.STOP, 1);
        editTextForm.addCommand(okCommand);
        editTextForm.addCommand(new Command("\u53d6\u6d88", Command.CANCEL, 1));
        showScreen(editTextForm);
        repaint();
    }

    /**
     * Draws the profile entry screen over the pre-rendered snapshot: name, three date fields and
     * the chosen avatar.
     */
    protected void paintCounters(Graphics graphics)
    {
        if (snapshot != null)
            graphics.drawImage(snapshot, viewBounds[0], viewBounds[1], 0x10 | 4);

        // Alternates frame 1 with the focused field's frame every two ticks, so the current field
        // blinks.
        if(tick % 4 < 2) {
            drawSpriteFromVector(graphics,sprites,viewBounds[0] + viewBounds[2] / 2,viewBounds[1] + viewBounds[3] / 2, 1, -1, null);
        } else {
            drawSpriteFromVector(graphics,sprites,viewBounds[0] + viewBounds[2] / 2,viewBounds[1] + viewBounds[3] / 2, 2 + menuState, -1, null);
        }

        // The name is drawn 27 pixels left of the view centre and vertically centred in a 24-pixel
        // row 56 pixels above the centre.
        int textX = viewBounds[0] + viewBounds[2] / 2 - 27;
        int textY =  viewBounds[1] + viewBounds[3] / 2 - 56 + (24 - font.getHeight()) / 2 ;

        if(textBuffer != "") {
            drawStringAt(textBuffer, textX, textY, graphics, 0, 0xffffff);
        }

        int rowY = viewBounds[1] + viewBounds[3] / 2 + 4;
        int colX = viewBounds[0] + viewBounds[2] / 2 +12;
        // Each date field is drawn only once nonzero, right-aligned at its column by drawDigits;
        // the columns are 29 and 30 pixels apart.
        if(scores[0] > 0) {
            drawDigits(graphics, game.digitSprites,colX,rowY, "" + scores[0], true, 9, null);
        }
        colX += 29;
        if(scores[1] > 0) {
            drawDigits(graphics, game.digitSprites,colX,rowY, "" + scores[1], true, 9, null);
        }
        colX += 30;
        if(scores[2] > 0) {
            drawDigits(graphics, game.digitSprites,colX,rowY, "" + scores[2], true, 9, null);
        }

        rowY = viewBounds[1] + viewBounds[3] / 2 + 4+32;
        colX = viewBounds[0] + viewBounds[2] / 2 +9;

        // The avatar appears only after one has been picked.
        if(selectedIndex >= 0) {
            drawSpriteFromVector(graphics, uiSprites,colX,rowY, selectedIndex, -1, null);
        }
    }

    /**
     * Draws a string in the first colour, anchored at its top-left corner.
     */
    static void drawStringAt(String str, int x, int y, Graphics g, int color, int color2)
    {
        g.setColor(color);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Blacks out the whole screen, then centres each credit line across the view width, one
     * lineHeight apart from 2 pixels below the view top.
     */
    private void paintLines(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.setColor(0xffffff);

        int y = viewBounds[1] + 2;

        // Resets the clip, since slice and list drawing can leave it narrowed.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < creditsLines.length; i++)
        {
            int x = ((viewBounds[2] - font.stringWidth(creditsLines[i])) / 2) + viewBounds[0];

            graphics.drawString(creditsLines[i], x, y,Graphics.TOP | Graphics.LEFT );
            y += lineHeight;
        }
    }

    /**
     * Fills the rectangle, then adds a 4-pixel grey border outside it, so the drawn area is w + 8
     * by h + 8 starting at x - 4, y - 4.
     */
    protected void drawFrame(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);

        g.setColor(0x737173);
        g.fillRect(x-4, y-4, 4,h+8);
        g.fillRect(x-4, y-4, w+8,4);
        g.fillRect(x+w, y-4, 4,h+8);
        g.fillRect(x-4, y+h, w+8,4);
    }

    /**
     * Draws one frame of a frame list centred at x, y. The modulo lets callers pass an
     * ever-growing tick: with 4 frames, tick 10 picks frame 2.
     */
    void drawFrameList(Graphics graphics, int[] frameData, int x, int y, int frameIndex, int subFrameIdx, short[] clip)
    {
        frameIndex %= frameData.length;
        int[] group = {
            frameData[frameIndex]
        };
        // the top bit marks a reference into the sprite group table
        if (group[0] >> 31 != 0) group = spriteGroups[group[0] & 0x7fffffff];

        for (int i = 0; i < group.length; i++) {
            // A subFrameIdx of 0 or more draws just that part, which is how one sprite entry can
            // hold several separately placed pieces.
            if (subFrameIdx >= 0 && i != subFrameIdx) continue;

            // Part offsets are biased by 512, so an x field of 520 places the slice 8 pixels right
            // of x.
            drawImageSlice(graphics, group[i] >> 20 & 0x7ff, x + ((group[i] >> 10 & 0x3ff) - 512), y + ((group[i] & 0x3ff) - 512), clip, 0);
        }
    }

    /**
     * White view with a pink band along its top, viewBounds[3] - 173 pixels tall (35 with the
     * default 208), under the current help page frame.
     */
    private void paintHelp(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(viewBounds[0],viewBounds[1],viewBounds[2],viewBounds[3]);
        graphics.setColor(0xf7cfde);
        graphics.fillRect(viewBounds[0],viewBounds[1],viewBounds[2],viewBounds[3] - 169 - 4);

        drawSpriteFromVector(graphics ,sprites ,viewBounds[0] + viewBounds[2] / 2 ,viewBounds[1] + viewBounds[3] / 2 ,currentPage ,-1,null) ;
    }

    /**
     * Draws one atlas slice centred at x, y by clipping to the slice's rectangle and shifting the
     * atlas image so that the slice lands there.
     */
    void drawImageSlice(Graphics graphics, int imageIndex, int x, int y, short[] clip, int offsetX)
    {
        int rotation;
        int elementOffset;
        // Doubled because each slice owns two consecutive ints in groupOffsets.
        imageIndex <<= 1;
        elementOffset = groupOffsets[imageIndex];

        Image img = images[elementOffset >> 24 & 0xff];
        int rotOffX  = (elementOffset >> 12 & 0xfff) - 2048 + offsetX;
        int rotOffY  = (elementOffset & 0xfff) - 2048;

        rotation = groupOffsets[imageIndex + 1] >> 24 & 0xff;
        int width = groupOffsets[imageIndex + 1] >> 12 & 0xfff;
        int height = groupOffsets[imageIndex + 1] & 0xfff;

        // Images not yet loaded by adjustImageRefs are skipped without drawing anything.
        if (img == null)
            return;

        // Rotations 1 and 3 are quarter turns, so width and height swap.
        if (rotation == 1 || rotation == 3)
        {
            int temp = width;
            width = height;
            height = temp;
        }

        // Centres the slice: a 20-pixel-wide slice at x = 100 starts at 90.
        int drawX = x - (width >> 1);
        int drawY = y - (height >> 1);

        int cx1 = drawX;
        int cy1 = drawY;
        int cx2 = width + cx1;
        int cy2 = height + cy1;

        // The optional clip is left, top, right, bottom and narrows the slice rectangle.
        if (clip != null)
        {
            if (cx1 < clip[0])
                cx1 = clip[0];
            if (cy1 < clip[1])
                cy1 = clip[1];
            if (cx2 > clip[2])
                cx2 = clip[2];
            if (cy2 > clip[3])
                cy2 = clip[3];
        }

        // skip slices that are empty or entirely off screen
        if (cx2 <= cx1)
            return;
        if (cy2 <= cy1)
            return;
        if (cx1 >= screenWidth)
            return;
        if (cy1 >= screenHeight)
            return;
        if (cx2 <= 0)
            return;
        if (cy2 <= 0)
            return;

        // Only the slice rectangle is drawable, so the rest of the atlas image is cut away.
        graphics.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);

        switch (rotation)
        {
            default:
                break;

            case 0:
                // Moving the atlas by the slice's position inside it brings that region to drawX,
                // drawY.
                graphics.drawImage(img,drawX - rotOffX,drawY - rotOffY, Graphics.TOP | Graphics.LEFT);
                break;
        }

        // Restores the full-screen clip for whatever is drawn next.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the typewriter text of showRoll over its snapshot, with the animation frame chosen by
     * tick % 4.
     */
    private void drawTextPage(String lines[], int indices[], short rect[], byte count, Graphics graphics, int color, int unused)
    {
        if(lines == null || indices == null || rect == null || count <= 0) return;

        if (snapshot != null)
            graphics.drawImage(snapshot, viewBounds[0], viewBounds[1], 0x10 | 4);

        drawSpriteFromVector(graphics ,sprites ,viewBounds[0] + viewBounds[2] / 2 ,viewBounds[1] + viewBounds[3] / 2 ,tick % 4 ,-1,null) ;

        // indices[0] is the number of characters revealed, indices[1] the page
        int count1 = indices[0];
        String line = lines[indices[1]];

        int x1 = rect[0];
        int y1 = rect[1];
        int cw = charWidth;
        int lh = lineHeight;

        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Each character takes one charWidth cell. With 10 columns of 12 pixels from x = 60, the
        // pen reaches 180 after ten characters and moves down a row.
        for (int chr = 0; chr < line.length() && chr < count1; chr++)
        {
            graphics.drawChar(line.charAt(chr), x1 , y1 , Graphics.TOP | Graphics.LEFT);

            x1 += cw;
            if (x1 >= rect[2])
            {
                x1 = rect[0];
                y1 += lh;
            }
        }
    }

    /**
     * Border decorations at the screen's bottom and top centres and at the left and right edges
     * level with the view top; paint draws them last, so they sit over everything.
     */
    private void paintBorders(Graphics graphics)
    {
        drawSpriteFromVector(graphics, decorations, screenWidth / 2, screenHeight, 24, 0, null);
        drawSpriteFromVector(graphics, decorations, screenWidth / 2, 0, 24, 1, null);

        drawSpriteFromVector(graphics, decorations, 0, viewBounds[1], 23, 0, null);
        drawSpriteFromVector(graphics, decorations, screenWidth, viewBounds[1], 23, 1, null);
    }

    /**
     * Draws a bevelled box: flag bit 0 gives a raised panel in overrideColor with a light top-left
     * and dark bottom-right edge, plus a darker outline when bit 1 is also set. Without bit 0 it
     * draws a sunken box with a fixed fill colour and the edges reversed.
     */
    void drawPanel(int x, int y, int width, int height, Graphics graphics, int flags, int overrideColor)
    {
        if((flags & 1) != 0) {
            if((flags & 2) != 0) {
                setColorShift(graphics, overrideColor, -120);
                graphics.drawRect(x-1,y-1,width+1,height+1);
            }

            graphics.setColor(overrideColor);
            graphics.fillRect(x, y, width, height);

            setColorShift(graphics, overrideColor, 40);

            graphics.fillRect(x, y+1, 1, height-2);
            graphics.fillRect(x+1, y, width-2, 1);

            setColorShift(graphics, overrideColor, -60);

            graphics.fillRect(x+1, y+height-1, width-2, 1);
            graphics.fillRect(x+width-1, y+1, 1, height-2);
        } else {
            graphics.setColor(12079);
            graphics.fillRect(x+1, y+1, width-2, height-2);

            setColorShift(graphics, overrideColor, -60);

            graphics.fillRect(x, y+1, 1, height-2);
            graphics.fillRect(x+1, y, width-2, 1);

            setColorShift(graphics, overrideColor, 40);

            graphics.fillRect(x+1, y+height-1, width-2, 1);
            graphics.fillRect(x+width-1, y+1, 1, height-2);
        }
    }

    /**
     * Draws frame 18 of uiSprites for a forward marker and frame 17 otherwise.
     */
    void drawMarker(int x, int y, Graphics graphics, String mChar, boolean forward, int textColor)
    {
        if (forward)
        {
            drawSpriteFromVector(graphics, uiSprites, x, y, 18, -1, null);
        }
        else
        {
            drawSpriteFromVector(graphics, uiSprites, x, y, 17, -1, null);
        }
    }

    /**
     * Draws nothing in this class, so the list behind a page dialog shows only what an override
     * paints.
     */
    protected void paintList(Graphics graphics, String items[], int x, int y, int pixelWidth, int pixelHeight)
    {}

    /**
     * Draws the dialog box: white frame, optional icon at the top-left, text rows from
     * scrollOffset, and page arrows at the bottom centre.
     */
    void drawListBox(Graphics graphics, int x, int y, int width, int height, String items[], int scrollOffset, int elementData[])
    {
        drawFrame(graphics, x, y, width, height, 0xffffff);
        int nextx = 0;
        if (elementData != null)
        {
            short temp[] = {
                0, 0, 0, 0
            };
            // The icon's bounds are used to place its top-left at x, y and to shift the text right
            // by its width.
            collectBounds(0, 0, elementData[0], temp, -1);

            drawFrameList(graphics, elementData, x - temp[0], y - temp[1], tick, -1, null);
            nextx += temp[2] - temp[0];
        }
        graphics.setClip(x, y, width, height);
        int rowY = y + 1;
        // One row fewer when the box has buttons, leaving room for them; a height of 60 with
        // lineHeight 14 gives 4 rows, or 3 with buttons.
        int rowCount = height / lineHeight;
        if (selectionItems != null && (optionFlags & 7) != 0)
            rowCount--;

        for (int i = 0; i < rowCount; i++)
        {
            int lineindex = i + scrollOffset;
            if (lineindex >= items.length)
                break;

            // A separator line goes above every row but the first, starting right of the icon.
            if (i > 0)
            {
                graphics.setColor(0xd1e599);
                graphics.drawLine(x + nextx, rowY - 1, (x + width) - 1, rowY - 1);
            }

            // lines starting with '#' are headings
            if (items[lineindex].length() > 0 && items[lineindex].charAt(0) == '#')
            {
                // Headings get one extra pixel above and below and are drawn without the leading
                // '#'.
                rowY++;
                drawStringAt(items[lineindex].substring(1), x + nextx + 1, rowY, graphics, 0x7f, 0xcfcfcf);
                rowY++;
            } else
            {
                drawStringAt(items[lineindex], nextx + x + 1, rowY, graphics, 0xef0463, 0xa10444);
            }
            rowY += lineHeight;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The up arrow shows when earlier pages exist and the down arrow when more follow;
        // handleArrowTouch hit-tests the same spots.
        if (currentPage > 0)
            drawSpriteFromVector(graphics, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0, null);
        if (currentPage + 1 < pageCount)
            drawSpriteFromVector(graphics, uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3, null);
    }

    /**
     * Lets the list of an open page dialog draw; listItems is non-null only while runPageDialog
     * runs.
     */
    private void paintMenu(Graphics g)
    {
        if (listItems != null)
        {
            if(canScroll) {
            }
            paintList(g, listItems, menuX, menuY, pageSize, tick);
        }
    }

    /**
     * Draws a number with sprite frames 0-9 for digits and 10, 11, 12 for '-', '/' and '+'; any
     * other character still takes a cell.
     */
    protected void drawDigits(Graphics graphics, Vector vector, int x, int y, String text, boolean fixedWidth, int spacing, short clip[])
    {
        int digitIndex;

        if (fixedWidth)
        {
            // Right-aligns the text: "1234" with spacing 9 at x = 100 puts the digits at 64, 73,
            // 82 and 91.
            x -= text.length() * spacing;
        }

        for (int i = 0; i < text.length(); i++)
        {
            switch (text.charAt(i))
            {
                case '-':
                    digitIndex = 10;
                    break;
                case '/':
                    digitIndex = 11;
                    break;
                case '+':
                    digitIndex = 12;
                    break;
                default:
                    digitIndex = text.charAt(i) - '0';
            }

            if (digitIndex >= 0 && digitIndex <= 12)
            {
                drawSpriteFromVector(graphics, vector, x, y, digitIndex, -1, null);
                x += spacing;
            }
            else
            {
                x += spacing;
            }
        }
    }

    /**
     * Sets released by releaseImages, or not yet loaded, have fewer than two elements and draw
     * nothing.
     */
    void drawSpriteFromVector(Graphics graphics, Vector vector, int x, int y, int frameIndex, int frameOffset, short[] clip)
    {
        if (vector.size() < 2)
        {
            return;
        }
        int[] frameData = (int[]) vector.elementAt(1);

        drawFrameList(graphics, frameData, x, y, frameIndex, frameOffset, clip);
    }

    /**
     * Replaces %0 to %9 with the matching argument, so "In %0" with {"7"} gives "In 7". A missing
     * or null argument drops out, and % followed by any other character keeps just that character,
     * so %% gives %.
     */
    String formatText(String format, String args[])
    {
        String text = "";
        for (int c = 0; c < format.length(); c++)
        {
            char chr = format.charAt(c);
            if (chr == '%')
            {
                chr = format.charAt(++c);
                if (chr >= '0' && chr <= '9')
                {
                    int index = chr - '0';
                    if (index < args.length && args[index] != null)
                    {
                        text = text + args[index];
                    }
                } else
                {
                    text = text + chr;
                }
            } else
            {
                text = text + chr;
            }
        }

        return text;
    }

    /**
     * Releases the puzzle's image references and drops every per-level table. Passing flag 0 only
     * lowers the counts; the images are freed at the next load pass of adjustImageRefs.
     */
    void clearState(PuzzleScreen pz)
    {
        pz.panelList.removeAllElements();
        releaseImages(sprites);
        releaseImages(pz.digitSprites);
        releaseImages(pz.smallDigitSprites);
        releaseImages(pz.itemList);

        snapshot =backImage =null;

        adjustImageRefs(pz.spriteBounds, 0);
        pz.spriteBounds = null;
        pz.titleText = null;
        pz.markerBytes = null;
        pz.tileCounts = null;
        pz.markerShorts = null;
        pz.textTable = null;
        pz.gridInts = null;
        pz.gridInts2 = null;
        pz.sumsGame = null;
        pz.guessGame = null;
        pz.operatorGame = null;
        pz.clockGame = null;
        pz.changeGame = null;
        pz.fallingNumbersGame = null;
        pz.blocksGame = null;
        pz.bubbleGame = null;
        pz.chainGame = null;
        pz.pairGame = null;
        pz.memoryGame = null;
        pz.soundGame = null;
        pz.arrowGame = null;
        pz.climbGame = null;
        pz.duelGame = null;
        pz.catchGame = null;
        pz.paddleGame = null;
        pz.digitGame = null;
    }

    /**
     * Lowers the counts of the image ids held in element 0 and empties the vector. Images stay in
     * memory until a later call with bit 1 runs the load pass.
     */
    void releaseImages(Vector c)
    {
        short[] imageIds;
        if (c.size() > 0) {
            imageIds = (short[])c.elementAt(0);
            adjustImageRefs(imageIds, 0);
        }
        c.removeAllElements();
    }

    /**
     * Writes into bounds the union of the rectangles of a frame entry's parts, relative to x, y; a
     * layer of 0 or more limits it to that part.
     */
    void collectBounds(int x, int y, int group, short bounds[], int layer)
    {
        short part[] = {
            0, 0, 0, 0
        };
        int found = 0;
        int[] frameData = {
            group
        };
        if (group >> 31 != 0)
            frameData = spriteGroups[group & 0x7fffffff];
        // An empty part list leaves bounds as the caller passed it.
        if (frameData.length <= 0)
            return;
        for (int i = 0; i < frameData.length; i++)
        {
            if (layer >= 0 && i != layer)
                continue;
            int imageIndex = frameData[i] >> 20 & 0x7ff;
            int px = x + ((frameData[i] >> 10 & 0x3ff) - 512);
            int py = y + ((frameData[i] & 0x3ff) - 512);

            // The first part overwrites bounds, so the caller's starting values never widen the
            // result.
            if (found == 0)
            {
                calculateBounds(px, py, imageIndex, bounds);
                found = 1;
            } else
            {
                calculateBounds(px, py, imageIndex, part);
                if (bounds[0] > part[0])
                    bounds[0] = part[0];
                if (bounds[1] > part[1])
                    bounds[1] = part[1];
                if (bounds[2] < part[2])
                    bounds[2] = part[2];
                if (bounds[3] < part[3])
                    bounds[3] = part[3];
            }
        }
    }

    /**
     * Bounds of one slice centred at x, y, using the width and height from its second int; a 20 by
     * 10 slice at 0, 0 gives -10, -5, 10, 5 with right and bottom exclusive.
     */
    void calculateBounds(int x, int y, int group, short bounds[])
    {
        group <<= 1;
        int width = groupOffsets[group + 1] >> 12 & 0xfff;
        int height = groupOffsets[group + 1] & 0xfff;
        bounds[0] = (short)(x - (width >> 1));
        bounds[1] = (short)(y - (height >> 1));
        bounds[2] = (short)(bounds[0] + width);
        bounds[3] = (short)(bounds[1] + height);
    }

    /**
     * Bounds of one frame of a loaded set; the frame index wraps like in drawFrameList, and a set
     * with fewer than two elements leaves bounds untouched.
     */
    void frameBoundsOf(int x, int y, Vector vector, int frameIndex, short[] bounds)
    {
        if (vector.size() < 2)
        {
            return;
        }
        int[] frameData = (int[]) vector.elementAt(1);
        collectBounds(x, y, frameData[frameIndex % frameData.length], bounds, -1);
    }

    /**
     * Reports the pending key on each poll while it is held, and once more after release before
     * clearing the state. So a tap that starts and ends between two polls is still seen once.
     * Positive holdTicks make the poll return -1000 while they count down instead of the key.
     */
    protected int pollKey()
    {
        int ret = 0;
        if (keyCooldown > 0)
            keyCooldown--;
        if (holdTicks > 0)
        {
            holdTicks--;
            ret = -1000;
        } else if (pendingKey != 0)
        {
            ret = pendingKey;
            if (holdTicks < 0)
                holdTicks = 0;
        }

        // A release was seen: after this poll's report all key state is cleared.
        if (pendingKey2 != 0)
        {
            pendingKey2 = 0;
            pendingKey = 0;
            holdTicks = 0;
            keyCooldown = 0;
        }
        return ret;
    }

    /**
     * Returns the widest line's width and fills widths when given; null lines give 0, and at least
     * one line is expected otherwise.
     */
    int measureLines(String lines[], int widths[])
    {
        if (lines == null)
            return 0;

        int maxWidth = font.stringWidth(lines[0]);
        if (widths != null)
            widths[0] = maxWidth;

        for (int i = 1; i < lines.length; i++)
        {
            int w = font.stringWidth(lines[i]);

            if (widths != null)
                widths[i] = w;
            if (maxWidth < w)
                maxWidth = w;
        }

        return maxWidth;
    }

    /**
     * Modal menu loop. It returns the selected index on confirm, or -1 on cancel when scrolling is
     * allowed.
     */
    int runPageDialog(String lines[], int index, int x, int y, boolean scroll)
    {
        // The page size is capped at the number of lines.
        if (index > lines.length)
            index = lines.length;

        canScroll = scroll;

        listItems = lines;

        currentPage = 0;
        tick = 0;
        pageSize = (byte)index;
        menuX = x;
        menuY = y;

        game.drawMask = 127;

        boolean looping = true;

        clearKeys();

        while (looping)
        {
            game.playMidi(0);
            tick++;

            pollTouch();

            int key = pollKey();
            if (key != 0)
            {
                // Options 7 move with any arrow and wrap, so up on item 0 goes to item 4.
                currentPage = navigateIndex(currentPage, MENU_ITEM_COUNT, key, 7);

                switch (key)
                {
                case KEY_CLEAR:
                case KEY_SOFT_RIGHT:
                case KEY_STAR:
                    // With canScroll false the cancel keys are ignored, and only an item choice
                    // ends the dialog.
                    if(canScroll == false) break;
                    looping = false;
                    currentPage = -1;
                    break;

                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case KEY_POUND:
                    looping = false;
                    break;
                }

                clearKeys();
            }

            if (looping)
            {
                refreshScreen();
                sleepFor(50);
            }
        }

        clearKeys();
        listItems = null;
        game.drawMask = 127;
        // In menu mode the caller redraws after acting on the choice, so the redraw is skipped
        // here.
        if (mode != MODE_MENU)
        {
            refreshScreen();
        }

        return currentPage;
    }

    /**
     * Turns a touch into a key press when it hits an on-screen button; otherwise it returns the
     * touch position, or -1 when there is none.
     */
    protected int pollTouch()
    {
        if (pointerX < 0) return -1;

        // on-screen keypad areas, matched one to one with the key codes below
        int buttonArea[][] = {
            {screenWidth/2 + 103, screenHeight-12,   screenWidth/2 + 103+12, screenHeight-12+12},
            {screenWidth/2 + 89, screenHeight-12,   screenWidth/2 + 89+12, screenHeight-12+12},
            {screenWidth/2 + 75, screenHeight-12,   screenWidth/2 + 75+12, screenHeight-12+12},
            {screenWidth/2 + 89, screenHeight-26,   screenWidth/2 + 89+12, screenHeight-26+12},
            {screenWidth/2 + 50, screenHeight-16,   screenWidth/2 + 50+16, screenHeight-16+10},
            {screenWidth/2 + 50, screenHeight-28,   screenWidth/2 + 50+16, screenHeight-28+10},
            {screenWidth/2 - 87, screenHeight-13,   screenWidth/2 - 87+12, screenHeight-13+12},
            {screenWidth/2 - 115, screenHeight-13,   screenWidth/2 - 115+12, screenHeight-13+12},
            {screenWidth/2 - 101, screenHeight-13,   screenWidth/2 - 101+12, screenHeight-13+12},
            {screenWidth/2 - 101, screenHeight-27,   screenWidth/2 - 101+12, screenHeight-27+12},
            {screenWidth/2 - 67, screenHeight-16,   screenWidth/2 - 67+16, screenHeight-16+10},
            {screenWidth/2 - 67, screenHeight-28,   screenWidth/2 - 67+16, screenHeight-28+10},
            {screenWidth/2 + 24, screenHeight-16,   screenWidth/2 + 24+16, screenHeight-16+10},
            {screenWidth/2 + 8, screenHeight-16,   screenWidth/2 + 8+16, screenHeight-16+10},
            {screenWidth/2 - 8, screenHeight-16,   screenWidth/2 -8+16, screenHeight-16+10},
            {screenWidth/2 - 23, screenHeight-16,   screenWidth/2 - 23+16, screenHeight-16+10},
            {screenWidth/2 - 39, screenHeight-16,   screenWidth/2 - 39+16, screenHeight-16+10},
            {screenWidth/2 + 24, screenHeight-28,   screenWidth/2 + 24+16, screenHeight-28+10},
            {screenWidth/2 + 8, screenHeight-28,   screenWidth/2 + 8+16, screenHeight-28+10},
            {screenWidth/2 - 8, screenHeight-28,   screenWidth/2 - 8+16, screenHeight-28+10},
            {screenWidth/2 - 23, screenHeight-28,   screenWidth/2 - 23+16, screenHeight-28+10},
            {screenWidth/2 - 39, screenHeight-28,   screenWidth/2 - 39+16, screenHeight-28+10},
        };

        // Key code for each button above at the same index; both arrays must keep the same length
        // and order.
        int keys[] = {
            -4,
            -2,
            -3,
            -1,
            '#',
            -7,
            -4,
            -3,
            -2,
            -1,
            '*',
            -6,
            '0',
            '9',
            '8',
            '7',
            '6',
            '5',
            '4',
            '3',
            '2',
            '1',
        };
        for (int i = 0; i < buttonArea.length; i++)
        {
            // Rectangles are left, top, right, bottom with inclusive edges, placed relative to the
            // bottom centre of the screen.
            if (pointInRect(buttonArea[i], pointerX, pointerY))
            {
                touchedButton = i+1;
                // The injected key gets no release, so it stays pending until a loop calls
                // clearKeys or the pointer lifts.
                keyPressed(keys[i]);
                resetPointer();
                return -1;
            }
        }

        // touch position packed as x in the high half and y in the low half
        int out =  ((pointerX<<16)|pointerY);

        // The position stays available while the pointer is held and is dropped once it has
        // lifted.
        if(pointerDown <= 0) {
            resetPointer();
        }

        return out;
    }

    /**
     * Returns null for an out-of-range section, the whole section for a negative line, and
     * otherwise that line.
     */
    String getText(int sectionID, int lineID)
    {
        if (sectionID < 0 || sectionID >= texts.length)
            return null;

        if (lineID < 0)
            return texts[sectionID];

        return getLine(texts[sectionID], lineID);
    }

    String getLine(String section, int line)
    {
        while (section.length() > 0)
        {
            String theLine;

            int linebreak = section.indexOf('\n');
            if (linebreak < 0)
            {
                theLine = section;
                section = "";
            } else
            {
                theLine = section.substring(0, linebreak);
                section = section.substring(linebreak + 1);
            }

            if (line <= 0)
                return theLine;

            line--;
        }

        return "";
    }

    /**
     * Pauses the main loop whenever the canvas leaves the screen, for example while the input form
     * is up.
     */
    protected void hideNotify()
    {
        paused = true;
    }

    /**
     * Inclusive on all edges; rect is left, top, right, bottom.
     */
    static boolean pointInRect(int rect[], int x, int y)
    {
        if (x >= rect[0] && x <= rect[2])
        {
            if (y >= rect[1] && y <= rect[3])
                return true;
        }

        return false;
    }

    /**
     * Clips dst to src in place. It returns false as soon as an axis is empty, leaving the y
     * values unchanged when x fails; src 0,0,10,10 and dst 5,5,20,20 give 5,5,10,10 and true.
     */
    static boolean intersectRect(short src[], short dst[])
    {
        dst[0] = (short)Math.max(src[0], dst[0]);
        dst[2] = (short)Math.min(src[2], dst[2]);
        if (dst[2] <= dst[0])
            return false;

        dst[1] = (short)Math.max(src[1], dst[1]);
        dst[3] = (short)Math.min(src[3], dst[3]);
        if (dst[3] <= dst[1])
            return false;

        return true;
    }

    /**
     * Records a press for pollKey after remapping it through keyMap.
     */
    protected void keyPressed(int code)
    {
        if (keyMap != null)
        {
            for (int i = 0; i < keyMap.length; i += 2)
            {
                if (code == keyMap[i])
                {
                    code = keyMap[i + 1];
                    break;
                }
            }

        }
        // any key skips the title countdown
        if (mode == MODE_HOME && tick > 1)
        {
            // Setting tick to 1 makes run's next decrement reach zero and open the sound prompt.
            tick = 1;
            return;
        }

        // Repeats of the key already pending change nothing. A fresh press sets holdTicks to -1,
        // while replacing a different key resets it to 0.
        if (pendingKey != code)
        {
            if (pendingKey == 0 && keyCooldown <= 0)
                holdTicks = -1;
            else
                holdTicks = 0;

            pendingKey = code;
            pendingKey2 = 0;
        }
    }

    /**
     * Only flags the release; the key stays pending so the next pollKey still reports it once.
     */
    protected void keyReleased(int keycode)
    {
        if (pendingKey != 0)
        {
            pendingKey2 = -1;
            if (keyCooldown <= 0)
                keyCooldown = 0;
        }
    }

    /**
     * Reads one array. A len of 0 or less reads a short length prefix first, and a prefix of 0 or
     * less returns null; any other len reads exactly that many elements with no prefix.
     */
    protected Object readArray(DataInputStream dis, int len, int type)
    throws Exception
    {
        if (len <= 0 && (len = dis.readShort()) <= 0)
            return null;
        switch (type)
        {
        case TYPE_STRINGS:
            String strings[] = new String[len];
            for (int i = 0; i < len; i++)
                strings[i] = dis.readUTF();

            return strings;

        case TYPE_INTS:
            int ints[] = new int[len];
            for (int i = 0; i < len; i++)
                ints[i] = dis.readInt();

            return ints;

        case TYPE_SHORTS:
            short shorts[] = new short[len];
            for (int i = 0; i < len; i++)
                shorts[i] = dis.readShort();

            return shorts;

        case TYPE_BYTES:
            byte bytes[] = new byte[len];
            dis.read(bytes);
            return bytes;
        }

        return null;
    }

    /**
     * Draws the base layer for the current mode, then the overlays in a fixed order (load bar or
     * dialog box, text lines, wipe, borders), so later layers cover earlier ones.
     */
    protected void paint(Graphics graphics)
    {
        graphics.setFont(font);

        switch (mode)
        {

        default:
            break;

        case 0:
            if (sprites.size() > 0)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);
                drawSpriteFromVector(graphics, sprites, viewBounds[0] + viewBounds[2] / 2, viewBounds[1] + viewBounds[3] / 2, tick, -1, null);
            }
            if (mode == MODE_MENU)
            {
                paintMenu(graphics);
                break;
            }
            String countdown;
            if (mode == MODE_HOME)
                countdown = formatText(getLine(texts[4], 0), new String[] {"" + tick});
            else
                countdown = getLine(texts[4], 1);
            drawStringAt(countdown, 2 + viewBounds[0], viewBounds[1] + viewBounds[3] - lineHeight, graphics, 0x305030, 0xe0e0e0);
            break;

        case 1:

            graphics.setColor(0xffffff);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

            drawSpriteFromVector(graphics, sprites, viewBounds[0] + viewBounds[2] / 2, viewBounds[1] + viewBounds[3] / 2, tick, -1, null);
            graphics.setColor(0xFF006B);
            graphics.drawRoundRect(viewBounds[0], viewBounds[1], viewBounds[2]-1, viewBounds[3]-1, 10, 10);

            String txt2 = getLine(texts[4], 1);
            drawStringAt(txt2,
                         viewBounds[0] + (viewBounds[2] - font.stringWidth(txt2)) / 2,
                         viewBounds[1] + viewBounds[3] / 2 - lineHeight, graphics, 0x305030, 0xe0e0e0);
            break;

        // Options screen. The frame index adds 4 when sound is off, so the set holds four frames
        // per sound state.
        case 3:

            graphics.setColor(0xFFFFFF);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

            graphics.setColor(0xf7cfde);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]- 169 - 4);

            drawSpriteFromVector(graphics, sprites, viewBounds[0] + viewBounds[2] / 2, viewBounds[1] + viewBounds[3] / 2, currentPage+(soundOn? 0:4), -1, null);
            break;

        // Credits: the overlay picture with text lines under it, centred when they fit and
        // otherwise scrolled by currentPage lines.
        case 12:
            String paragraphs[] = splitLines(texts[2]);
            short scrollRange[] = {0, 0, 0, 0};

            graphics.setColor(0);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

            frameBoundsOf(0,0,overlaySprites,tick,scrollRange);

            // Total height: 4 pixels plus the overlay's height plus one lineHeight per line.
            int finalPos = 4 + scrollRange[3] - scrollRange[1] + paragraphs.length * lineHeight;

            // With overlay height 100 and 10 lines of 14 pixels, finalPos is 244, below the view
            // bottom of 264, so the block is centred at 56 + (264 - 244) / 2 = 66.
            int cpos = viewBounds[1] + (finalPos > viewBounds[1] + viewBounds[3] ? -currentPage * lineHeight + 2 : (viewBounds[1] + viewBounds[3] - finalPos) / 2);

            drawSpriteFromVector(graphics,overlaySprites,viewBounds[0] + viewBounds[2] / 2,cpos,tick,-1,null);

            int textY = cpos + (scrollRange[3] - scrollRange[1] + 2);
            graphics.setColor(0xffffe0);

            for (int i1 = 0; i1 < paragraphs.length; i1++)
            {
                graphics.drawString(paragraphs[i1],viewBounds[0] + viewBounds[2] / 2,textY, Graphics.TOP | Graphics.HCENTER);
                textY += lineHeight;
            }

            // Corner marker at the bottom right of the view, plus up and down arrows when more
            // pages lie in that direction.
            drawSpriteFromVector(graphics, uiSprites, viewBounds[0] + viewBounds[2]-1, viewBounds[1] + viewBounds[3]-1, 1, 2, null);

            if(currentPage > 0){
               drawSpriteFromVector(graphics, uiSprites, viewBounds[0] + viewBounds[2] / 2 +1, viewBounds[1] + viewBounds[3]-1, 1, 0, null);
            }

            if (currentPage+1 < pageCount)
            {
                drawSpriteFromVector(graphics, uiSprites, viewBounds[0] + viewBounds[2] / 2 -1, viewBounds[1] + viewBounds[3]-1, 1, 3, null);
            }
            break;

        // Main menu: white view with a pink top band, the menu frame for the selected item, a
        // 4-pixel grey border, and the name and age badge with the avatar.
        case 100:

            graphics.setColor(0xffffff);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

            graphics.setColor(0xf7cfde);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]- 169 - 4);

            String nameText = playerName + playerAge + "\u5C81";

            int showX = viewBounds[0] + viewBounds[2] - 6 - font.stringWidth(nameText);
            int showY = 6;

            // The badge appears only once a positive age is stored.
            if(playerAge > 0) {
                drawStringAt(nameText, showX, showY , graphics, 0, 0);
                drawSpriteFromVector(graphics ,uiSprites ,showX-10, showY+10 ,avatarIndex ,-1 ,null);
            }

            drawSpriteFromVector(graphics ,sprites ,viewBounds[0] + viewBounds[2] / 2 ,viewBounds[1] + viewBounds[3] / 2 ,currentPage ,-1,null) ;

            graphics.setColor(0x737173);

            graphics.fillRect(viewBounds[0],viewBounds[1],4,viewBounds[3]);
            graphics.fillRect(viewBounds[0],viewBounds[1],viewBounds[2],4);
            graphics.fillRect(viewBounds[0]+viewBounds[2]-4,viewBounds[1],4,viewBounds[3]);
            graphics.fillRect(viewBounds[0],viewBounds[1]+viewBounds[3]-4,viewBounds[2],4);

            break;

        case 101:

            game.paint(graphics);

            // The menu overlay is drawn over the game while a page dialog is open or the game is
            // not running.
            if (game.isRunning() && listItems == null) break;
            paintMenu(graphics);

            break;

        case 102:
            final String txt = getLine(texts[4], 6);

            graphics.setColor(0);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

            graphics.setClip(0, 0, screenWidth, screenHeight);

            drawSpriteFromVector(graphics, sprites, viewBounds[0] + viewBounds[2] / 2 , viewBounds[1] + viewBounds[3] / 3, 4, -1, null);

            drawStringAt(txt,
                         viewBounds[0] + (viewBounds[2] / 2)-font.stringWidth(txt)/2,
                         viewBounds[1] + viewBounds[3] / 2,
                         graphics,
                         0xFFFFFF,
                         0x000000
                        );

            int left_y =  (viewBounds[1] + viewBounds[3]) - (lineHeight);
            int leftRight = 2 ;
            drawStringAt(getLine(texts[5], 4), leftRight + viewBounds[0], left_y, graphics, 0xFFFFFF, 0);
            String txt3 = getLine(texts[5], 5);
            drawStringAt(txt3, (viewBounds[0] + viewBounds[2]) - leftRight - font.stringWidth(txt3), left_y, graphics, 0xFFFFFF, 0);

            break;

        case 103:

            drawTextPage(pageLines,charCounts,textBounds,textColumns,graphics,0x474646,0);
            break;

        case 104:

            paintHelp(graphics);

            break;
        }

        // Load bar, text width plus 4 wide and centred on the screen; at 55 percent an 80-pixel
        // bar fills 44 pixels.
        if (loadPercent > 0 && showProgress)
        {
            graphics.setColor(0);
            graphics.fillRect(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

            String text = getLine(texts[4], 1);
            int mx = font.stringWidth(text) + 4;
            int my = screenWidth - mx >> 1;
            int myx = viewBounds[1] + viewBounds[3] - lineHeight - 16;
            drawFrame(graphics, my, myx, mx, lineHeight, 0xebffb4);
            graphics.setColor(0xbbcf84);
            graphics.fillRect(my, myx, (mx * loadPercent) / 100, lineHeight);

            drawStringAt(text, my + 2, myx + 1, graphics, 0x5F00, 0xcfcfcf);

        } else if (selectionItems != null)
        {
            // Centred horizontally in the view; boxY is moved by layoutText's slide-in.
            int drawX = viewBounds[0] + (viewBounds[2] - boxWidth) / 2;
            int drawY = boxY;
            int drawBottom = drawY + boxHeight;

            drawListBox(graphics, drawX, drawY, boxWidth, boxHeight, selectionItems, currentPage, iconIds);

            graphics.setClip(drawX, drawY, boxWidth, boxHeight);

            if (listLabels != null)
            {
                // Choices start below the text lines and stop at the box bottom; the selected one
                // is highlighted and framed by arrows on both sides.
                int ly = drawY + (selectionItems.length * lineHeight)+2;
                int mdl  = drawX + boxWidth / 2;
                for (int i3 = 0; i3 < listLabels.length && ly < drawBottom; i3++)
                {
                    int qw2 = font.stringWidth(listLabels[i3]) / 2;

                    drawStringAt(listLabels[i3], mdl - qw2, ly, graphics, (i3 == selectedItem ? 0x9200B1 : 0x700088), 0xcfcfcf);

                    if (i3 == selectedItem)
                    {
                        drawSpriteFromVector(graphics, uiSprites, mdl - qw2 - 2, ly + lineHeight / 2, 2, 0, null);
                        drawSpriteFromVector(graphics, uiSprites, mdl + qw2 + 2, ly + lineHeight / 2, 2, 1, null);
                    }

                    ly += lineHeight;
                }

            }
            drawBottom -= 2;
            graphics.setClip(viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);

            // Button labels from texts[5] are handed to drawMarker.
            String strings[] = splitLines(texts[5]);

            // blinking arrow when the box has no buttons
            if((optionFlags & 7) == 0 &&  (tick / 3)%3 != 0) {
                int coord_x = viewBounds[0] + viewBounds[2]-1;
                drawSpriteFromVector(graphics, uiSprites, coord_x, drawY + boxHeight  + 2, 1, 3, null);
            }

            // The close and cancel markers share the right corner and the confirm marker sits at
            // the left.
            if ((optionFlags & 0x4) == 0x4)
                drawMarker(viewBounds[0] + viewBounds[2] -8, drawBottom , graphics, strings[3], true, 0xddf59d);
            if ((optionFlags & 0x2) == 0x2)
                drawMarker(viewBounds[0] + viewBounds[2] -8, drawBottom , graphics, strings[1], true, 0xddf59d);
            if ((optionFlags & 0x1) == 0x1)
                drawMarker(viewBounds[0] + 8, drawBottom , graphics, strings[0], false, 0xddf59d);
        }

        if (creditsLines != null)
            paintLines(graphics);

        // Wipe effect: black strips scrollStep wide, 10 pixels apart, across the view from the
        // chosen edge. The strip whose start reaches the far edge is still drawn, so with width
        // 176 strips start at 0, 10 ... 166.
        if (scrollSide >= 0)
        {
            boolean scrolling = true;
            int pox = 0;
            while (scrolling)
            {
                int x1;
                int y1;
                int x2;
                int y2;
                switch (scrollSide)
                {
                case 1:
                case 3:
                    if (pox + 10 >= viewBounds[3])
                        scrolling = false;
                    y1 = viewBounds[1] + (scrollSide == 1 ? pox : viewBounds[3] - pox - scrollStep);
                    x1 = viewBounds[0];
                    x2 = viewBounds[2];
                    y2 = scrollStep;
                    break;

                default:
                    if (pox + 10 >= viewBounds[2])
                        scrolling = false;
                    x1 = viewBounds[0] + (scrollSide == 0 ? pox : viewBounds[2] - pox - scrollStep);
                    y1 = viewBounds[1];
                    x2 = scrollStep;
                    y2 = viewBounds[3];
                    break;
                }

                graphics.setColor(0);
                graphics.fillRect(x1, y1, x2, y2);

                pox += 10;
            }
        }
        paintBorders(graphics);
    }

    /**
     * Moves are tracked only while the pointer is down.
     */
    protected void pointerDragged(int x, int y)
    {
        if (pointerDown <= 0)
            return;

        pointerX = (short)x;
        pointerY = (short)y;
    }

    /**
     * Turns a tap on the page arrows into a press and release: the square left of the bottom
     * centre sends down (-2) when more pages follow, the one right of it sends up (-1) when not on
     * the first page.
     */
    void handleArrowTouch(int x, int y)
    {
        int width2 = screenWidth / 2;

        if (currentPage + 1 < pageCount && pointInRect(new int[] {width2 - 16, screenHeight - 16, width2 - 1, screenHeight}, x, y))
        {
            keyPressed(-2);
            keyReleased(-2);
        }

        if (currentPage > 0 && pointInRect(new int[] {width2 + 1, screenHeight - 16, width2 + 16, screenHeight}, x, y))
        {
            keyPressed(-1);
            keyReleased(-1);
        }
    }

    /**
     * During the startup countdown a tap skips it just as a key does; otherwise the position waits
     * for pollTouch.
     */
    protected void pointerPressed(int x, int y)
    {
        if (mode == MODE_HOME && tick > 1)
        {
            tick = 1;
            return;
        }

        pointerX = (short)x;
        pointerY = (short)y;

        pointerDown = 1;
    }

    /**
     * Clearing the keys here ends any key that an on-screen button injected without a release.
     */
    protected void pointerReleased(int x, int y)
    {
        touchedButton = 0;
        pointerDown = 0;
        clearKeys();
    }

    /**
     * Fills target from section 1 in this order: names, their data ints, then one string array and
     * one int array per template. The method returns true even when reading stops early, which
     * leaves target partly filled.
     */
    boolean loadFrames(int id, Vector target)
    {
        target.removeAllElements();

        ByteArrayInputStream bais = null;

        bais = new ByteArrayInputStream(resourceData);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            try
            {
                // The skip works from offset 0 because resourceData offsets count from the start
                // of the file.
                dis.skip(resourceIndex[1][id]);
                short c1 = dis.readShort();
                short len1 = dis.readShort();
                // Names and data share the count c1 and carry no length prefix.
                String names[] = (String[]) readArray(dis, c1, TYPE_STRINGS);
                int data1[] = (int[]) readArray(dis, c1, TYPE_INTS);
                target.addElement(names);
                target.addElement(data1);
                c1 = dis.readShort();
                int elCnt2 = dis.readShort();
                for (int i = 0; i < len1; i++)
                {
                    String templateTexts[] = new String[c1];
                    for (int j = 0; j < c1; j++)
                        templateTexts[j] = dis.readUTF();

                    target.addElement(templateTexts);
                    int templateData[] = new int[elCnt2];
                    for (int k = 0; k < elCnt2; k++)
                        templateData[k] = dis.readInt();

                    target.addElement(templateData);
                }

            } catch (Exception ex) { }
            dis.close();
        }catch (Exception ex) { }
        return true;
    }

    /**
     * Loads one level's tables into pz. The previous level is cleared first, so an invalid index
     * still leaves pz empty and returns false.
     */
    boolean loadGameState(int index, PuzzleScreen pz, boolean flag)
    {
        clearState(pz);
        if (resourceIndex[5] == null || index < 0 || index >= resourceIndex[5].length)
            return false;

        ByteArrayInputStream bais = null;
        bais = new ByteArrayInputStream(resourceData);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            try
            {
                dis.skip(resourceIndex[5][index]);
                pz.titleText = dis.readUTF();

                // These ids are counted as image references at the end; every other table only
                // feeds pz.
                pz.spriteBounds = ((short[])readArray(dis, 0, TYPE_SHORTS));
                String strArr1[] = (String[])readArray(dis, 0, TYPE_STRINGS);
                int intArr7[] = (int[]) readArray(dis, 0, TYPE_INTS);

                // Twelve raw bytes; entries 6 to 9 feed the size computed below.
                pz.markerBytes = new byte[12];
                dis.read(pz.markerBytes);

                // Five ints without a length prefix.
                pz.tileCounts = ((int[])readArray(dis, 5, TYPE_INTS));
                short markerCount = dis.readShort();

                // markerCount pairs, so twice as many shorts are read.
                if (markerCount > 0)
                    pz.markerShorts = ((short[])readArray(dis, markerCount * 2, TYPE_SHORTS));

                for (int i = 0; i < 2; i++)
                {
                    short stateCount = dis.readShort();
                    pz.stateBytes[i] = new byte[stateCount];
                    dis.read(pz.stateBytes[i]);
                }

                short textCount = dis.readShort();
                // Entry 0 takes the arrays read before the marker bytes, and entries 1..textCount
                // follow in the stream.
                pz.textTable = new String[textCount + 1][];
                pz.gridInts = new int[textCount + 1][];

                pz.textTable[0] = strArr1;
                pz.gridInts[0] = intArr7;

                for (int idx = 0; idx < textCount; idx++)
                {
                    pz.textTable[idx + 1] = (String[])readArray(dis, 0, TYPE_STRINGS);
                    pz.gridInts[idx + 1] = (int[])readArray(dis, 0, TYPE_INTS);
                }

                byte rowCount = dis.readByte();
                byte colCount = dis.readByte();
                // One array of rowCount ints per column.
                pz.gridInts2 = new int[colCount][];

                for (int idx = 0; idx < colCount; idx++)
                {
                    pz.gridInts2[idx] = (int[])readArray(dis, rowCount, TYPE_INTS);
                }

                // With 4 rows, 3 columns, markerBytes[6] = 10 and markerBytes[9] = 5, hitBounds[8]
                // is 4 * 10 + 3 * 5 = 55.
                pz.hitBounds[8] = (short)(rowCount * pz.markerBytes[6] + colCount * pz.markerBytes[9]);
                pz.hitBounds[9] = (short)(colCount * pz.markerBytes[8] + rowCount * pz.markerBytes[7]);
                pz.hitBounds[10] = rowCount;
                pz.hitBounds[11] = colCount;
            } catch (Exception ex) { }

            dis.close();

            // A true flag also runs the load pass; false only counts the references and leaves
            // loading to a later call.
            adjustImageRefs(pz.spriteBounds, flag ? 3 : 1);
        } catch (Exception ex) {}
        return true;
    }

    /**
     * Returns the bytes of blob index from section 2 after their short length, or null when the
     * lookup fails before allocation.
     */
    byte[] readBlob(int index)
    {
        ByteArrayInputStream bais = null;

        bais = new ByteArrayInputStream(resourceData);
        DataInputStream dis = new DataInputStream(bais);
        byte blob[] = null;
        try
        {
            try
            {
                dis.skip(resourceIndex[2][index]);
                blob = new byte[dis.readShort()];
                dis.read(blob);
            } catch (Exception ex) { }
            dis.close();
        }catch (Exception ex) { }
        return blob;
    }

    /**
     * Replaces the contents of dst with animation set index and counts its images. Releasing first
     * and then adding keeps the counts of images shared by the old and new set positive, so the
     * load pass keeps those images instead of reloading them.
     */
    boolean loadAnimationSet(int index, Vector dst, boolean add)
    {
        releaseImages(dst);

        ByteArrayInputStream bais = null;

        bais = new ByteArrayInputStream(resourceData);
        DataInputStream dis = new DataInputStream(bais);
        short ids[] = null;

        try
        {
            try
            {
                dis.skip(resourceIndex[4][index]);
                ids = (short[])readArray(dis, 0, TYPE_SHORTS);
                int data[] = (int[])readArray(dis, 0, TYPE_INTS);
                dst.addElement(ids);
                dst.addElement(data);
            } catch (Exception ex) { }
            dis.close();
            // add true gives flags 3, which also loads missing images and drops unused ones; false
            // only raises the counts.
            adjustImageRefs(ids, add ? 3 : 1);
        } catch (Exception ex) { }
        return true;
    }

    // bit 0: add (set) or remove (clear) references; bit 1: load missing and drop unused images
    void adjustImageRefs(short ids[], int flags)
    {
        // Ids outside the image table are skipped.
        if (ids != null)
        {
            for (int i = 0; i < ids.length; i++)
            {
                short idx = ids[i];
                if (idx < 0 || idx >= images.length)
                    continue;

                if ((flags & 1) != 0)
                    imageRefs[idx]++;
                else
                    imageRefs[idx]--;
            }

        }

        // The load pass nulls every image whose count is zero or less, then reads the ones still
        // missing.
        if ((flags & 2) != 0)
        {
            int loadCount = 0;
            for (int i = 0; i < imageRefs.length; i++)
            {
                if (imageRefs[i] <= 0)
                    images[i] = null;
                else if (images[i] == null)
                    loadCount++;
            }

            if (loadCount <= 0)
                return;

            // The progress bar is shown only outside home mode.
            if (mode >= 1)
            {
                loadPercent = 10;
                refreshScreen();
            }

            int img = 0;

            try
            {
                InputStream is = getClass().getResourceAsStream(imagePath);
                DataInputStream dis = new DataInputStream(is);
                // The image file is read in order; each slot either reads its length-prefixed PNG
                // data or skips to the next offset from table 3. Consecutive offsets must
                // therefore match the records' sizes.
                dis.skipBytes(resourceIndex[3][0]);

                for (int i = 0; i < imageRefs.length; i++)
                {
                    if (imageRefs[i] > 0 && images[i] == null)
                    {
                        int len = dis.readShort();
                        byte data[] = new byte[len];
                        dis.read(data);

                        images[i] = Image.createImage(data, 0, len);
                        img++;

                        if (mode >= 1)
                        {
                            // Progress runs from 10 to 100; after 3 of 4 images it is 10 + 270 / 4
                            // = 77.
                            loadPercent = (byte)(10 + ((90 * img) / loadCount));
                            refreshScreen();
                        }
                    } else if (i + 1 < imageRefs.length)
                    {
                        dis.skipBytes(resourceIndex[3][i + 1] - resourceIndex[3][i]);
                    }
                }

                // Setting -1 hides the bar; the check also holds in home mode, where the bar was
                // never shown.
                if (loadPercent >= 0)
                {
                    loadPercent = -1;
                    refreshScreen();
                }

                dis.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Game thread. It counts down 10 steps of 500 ms on the title, asks about sound, loads, waits
     * for a key, then enters the main loop.
     */
    public void run()
    {
        tick = 10;
        while (tick > 0)
        {
            tick--;
            // The countdown has run out, or a key set tick to 1: the sound prompt runs in mode 102
            // until a soft key answers.
            if (tick <= 0)
            {
                loadAnimationSet(4, sprites, true);
                mode = MODE_CONFIRM;

                boolean wait = true;
                while (wait)
                {
                    pollTouch();
                    int k = pollKey();
                    switch (k)
                    {
                    case KEY_SOFT_RIGHT:
                    case KEY_STAR:
                        soundOn = false;
                        wait = false;
                        break;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_POUND:
                        soundOn = true;
                        wait = false;
                        break;

                    default:
                        break;
                    }
                    if (wait)
                    {
                        sleepFor(50);
                        refreshScreen();
                    }
                }

                clearKeys();
                loadAnimationSet(1, sprites, true);
                mode = MODE_LOADING;
                refreshScreen();
            }

            // tick is 0 after the prompt, so this is the last step of the countdown.
            sleepFor(500);
            refreshScreen();
        }

        loadAnimationSet(2, uiSprites, true);

        // The number of game-state records is passed on, or 0 when section 5 is empty.
        game = new PuzzleScreen(this, resourceIndex[5] == null ? 0 : resourceIndex[5].length);
        game.readSavedId();

        boolean wait = true;

        while (wait)
        {
            game.playMidi(0);
            tick++;
            // Restarts the counter at 0 after it overflows to negative.
            if (tick < 0)
                tick = 0;

            pollTouch();
            int k = pollKey();
            if (k != 0){
                wait = false;
            }

            clearKeys();

            if (wait){
                sleepFor(250);
                refreshScreen();
            }
        }

        refreshScreen();

        // When loadState returns false, an intro page and text roll run and level 1 starts at
        // once; otherwise the main menu opens.
        if (!game.loadState(mode == MODE_GAME))
        {
            showTextPage(texts[18]);
            // Same 122-pixel column count as the help rolls, here two rows high and 60 pixels
            // below the view top.
            int charcnt = 122 / charWidth;

            showRoll(texts[10], charcnt, 2, viewBounds[0] + (viewBounds[2] - charcnt * charWidth) / 2, viewBounds[1] + 60, true, null);

            releaseImages(sprites);

            if (game.setLevel(1))
            {
                running = false;
                mode = MODE_GAME;
            } else
            {
                loadAnimationSet(1, sprites, true);
            }

        } else
        {
            loadAnimationSet(9, sprites, true);
            mode = MODE_MENU;
        }

        refreshScreen();
        try
        {
            long then = System.currentTimeMillis();
            while (!exitRequested)
            {
                if (paused)
                {
                    sleepFor(50);
                } else
                {
                    // Each frame the menu runs its blocking page dialog, or the game gets the
                    // polled key.
                    switch (mode)
                    {
                    default:
                        break;

                    case 100:
                        // Main menu from texts[0], placed three rows plus 10 pixels above the
                        // screen bottom; cancel is disabled, so a choice always comes back.
                        handleMenuAction(runPageDialog(splitLines(texts[0]), 3, -1, screenHeight - lineHeight * 3 - 10, false));
                        clearKeys();
                        break;

                    case 101:
                    {
                        pollTouch();
                        int key = pollKey();

                        // When runState returns true the game ends and the menu returns with its
                        // sprite set reloaded.
                        if (game.runState(key)) {
                            mode = MODE_MENU;
                            loadAnimationSet(9, sprites, true);
                            break;
                        }

                        // While the game is not running, the menu or left soft key asks for
                        // confirmation before clearing the level.
                        if (key != 0 && game.isRunning() == false)
                        {
                            switch (key)
                            {
                            case KEY_MENU:
                            case KEY_SOFT_LEFT:
                                if (askConfirm(texts[1]))
                                {
                                    game.packedValue(0, game.packedValue(1, 0, false) - 40, true);
                                    clearState(game);
                                    game.drawMask = 0;
                                }
                                clearKeys();
                                break;
                            }
                        }
                        break;
                    }
                    }
                }

                // Paces the loop to 50 ms per frame: 30 ms of work leaves a 20 ms sleep.
                long now = System.currentTimeMillis();
                if (now - then < 50L)
                    Thread.sleep(50L - (now - then));
                then = System.currentTimeMillis();
                tick++;
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Profile entry screen: name, birth date fields and avatar, committed only once all five are
     * filled.
     */
    protected void startSession()
    {
        textBuffer = playerName;
        scores = new short[3];
        selectedIndex = -1;

        loadAnimationSet(31, sprites, true);
        loadAnimationSet(30, game.digitSprites, true);

        // The static background is drawn once into snapshot, which paintCounters then blits each
        // frame.
        snapshot = Image.createImage(viewBounds[2], viewBounds[3]);
        Graphics gr = snapshot.getGraphics();
        gr.setColor(0x737173);

        gr.fillRect(0, 0, viewBounds[2], viewBounds[3]);
        gr.setColor(0xf7cfde);
        gr.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 8);
        gr.setColor(0xffffff);
        gr.fillRect(4, 4 + (viewBounds[3] - 138) / 2, viewBounds[2] - 8, 138);

        drawSpriteFromVector(gr, sprites, viewBounds[2] / 2, viewBounds[3] / 2, 0, -1, null);

        tick = 0;
        boolean loop = true;

        // menuState: 0 name, 1 year, 2 month, 3 day, 4 avatar
        while (loop)
        {
            tick++;
            if (tick < 0)
                tick = 0;

            pollTouch();

            int k  =  pollKey();
            switch (k)
            {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_POUND:

                // All five must be set: a non-empty name, three nonzero date fields and an avatar.
                final boolean allEntered = textBuffer != null && textBuffer.length() > 0 && scores[0] != 0 && scores[1] != 0 && scores[2] != 0 && selectedIndex != -1;

                if(allEntered) {
                    year = scores[0];
                    monthValue = (byte)scores[1];
                    dayValue = (byte)scores[2];
                    playerName = textBuffer;
                    avatarIndex = selectedIndex;

                    // Compares the entered year plus the stored age with the current year and
                    // moves the stored age toward it by a random step with the sign of the
                    // difference.
                    int age = calendar.get(Calendar.YEAR) - year - playerAge;

                    byte ageStep = age == 0 ? 0 : (byte)(age / Math.abs(age) * game.randomInt(Math.abs(age) + 1));

                    // The age is kept within 20..80: a stored 78 with a step of 5 becomes 80.
                    if(playerAge+ageStep > 80) {
                        playerAge = 80;
                    } else if(playerAge+ageStep < 20){
                        playerAge = 20;
                    } else {
                        playerAge+=ageStep;
                    }

                    game.saveState(0);
                    game.saveRecordId();
                    loop = false;
                }

                break;

            case KEY_RIGHT:
                // Left and right move among the date fields 1..3 without leaving them; on the
                // avatar row they open selectOption.
                if(menuState < 4 && menuState > 0){
                    menuState++;
                    if(menuState > 3) {
                        menuState = 3;
                    }
                    break;
                }
                if (menuState == 4)
                {
                    selectOption(k);
                }
                break;

            case KEY_LEFT:
                if(menuState < 4 && menuState > 0){
                    menuState--;
                    if(menuState < 1) {
                        menuState = 1;
                    }
                    break;
                }
                if (menuState == 4)
                {
                    selectOption(k);
                }
                break;

            // Down goes name, date, avatar and back to name; up goes the reverse way.
            case KEY_DOWN:
                switch(menuState) {
                case 0:
                    menuState = 1;
                    break;
                case 1:
                case 2:
                case 3:
                    menuState = 4;
                    break;
                case 4:
                    menuState = 0;
                    break;
                }
                break;

            case KEY_UP:
                switch(menuState) {
                case 0:
                    menuState = 4;
                    break;
                case 1:
                case 2:
                case 3:
                    menuState = 0;
                    break;
                case 4:
                    menuState = 1;
                    break;
                }
                break;

            case 0:
                break;

            // Restores the saved profile into the edit fields.
            case KEY_STAR:
                scores[0] = year;
                scores[1] = monthValue;
                scores[2] = dayValue;
                textBuffer = playerName;
                selectedIndex = avatarIndex;
                break;

            // Any other key edits the focused field: on the name it opens the input form and moves
            // to the date, and on a date field it starts entry with that key as the first digit.
            default:
                switch (menuState)
                {
                case 0:
                    openInputForm();
                    menuState = 1;
                    break;

                case 1:
                    enterNumber(1, k);
                    break;

                case 2:
                    enterNumber(2, k);
                    break;

                case 3:
                    enterNumber(3, k);
                    break;
                }
                break;
            }

            // Each press is handled once; the loop then waits for a new one.
            clearKeys();

            if (loop)
            {
                refreshScreen();
                sleepFor(50);
            }
        }
    }

    /**
     * Runs the wipe drawn by paint from a random edge. A positive direction shrinks the strips
     * from 9 pixels to nothing and turns the wipe off; a negative one grows them from 1 to 10
     * pixels, covering the view, and leaves the wipe on.
     */
    void animateScroll(int direction)
    {
        scrollSide =(byte) game.randomInt(4);

        if (direction > 0)
        {
            // A direction of 1 gives 10 frames: strip widths 9 down to 0.
            scrollStep = 9;
            while (scrollStep >= 0)
            {
                game.drawMask = 127;
                refreshScreen();
                sleepFor(10);
                scrollStep -=  direction;
            }
            scrollSide = -1;
            game.drawMask = 127;
        } else
        {
            scrollStep = 1;
            while (scrollStep <= 10)
            {
                refreshScreen();
                sleepFor(10);
                scrollStep -=  direction;
            }
        }
    }

    /**
     * Types digits into date field fieldIndex (1 year, 2 month, 3 day). Each digit appends in
     * decimal, and navigation keys end entry by moving menuState.
     */
    protected void enterNumber(int fieldIndex, int firstKey)
    {
        if (fieldIndex < 1 || fieldIndex > 3)
            return;

        int currentYear = calendar.get(Calendar.YEAR);
        int minYear = currentYear -130;

        menuState = (byte)fieldIndex;
        short old = scores[fieldIndex-1];
        // The field restarts at zero, so typing replaces the old value.
        scores[fieldIndex-1] = (short) 0;

        clearKeys();
        tick = 2;
        boolean loop = true;

        // Replays the key that opened the field so that it counts as the first digit.
        keyPressed(firstKey);
        while (loop)
        {
            pollTouch();
            int key = pollKey();
            int value  =  scores[fieldIndex-1];

            switch (key)
            {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_RIGHT:
            case KEY_POUND:
                menuState++;
                loop = false;
                break;

            case KEY_LEFT:
                menuState--;
                loop = false;
                break;

            case KEY_DOWN:
                menuState = 1;
                loop = false;
                break;

            case KEY_UP:
                menuState = 0;
                loop = false;
                break;

            // Each digit key appends: 1 then 2 gives 12.
            case KEY_NUM0:
                value *=10;
                break;

            case KEY_NUM1:
                value *=10;
                value++;
                break;

            case KEY_NUM2:
                value *=10;
                value+=2;
                break;

            case KEY_NUM3:
                value *=10;
                value += 3;
                break;

            case KEY_NUM4:
                value *=10;
                value+=4;
                break;

            case KEY_NUM5:
                value *=10;
                value+=5;
                break;

            case KEY_NUM6:
                value *=10;
                value+=6;
                break;

            case KEY_NUM7:
                value *=10;
                value+=7;
                break;

            case KEY_NUM8:
                value *=10;
                value+=8;
                break;

            case KEY_NUM9:
                value *=10;
                value+=9;
                break;
            }

            clearKeys();

            switch (fieldIndex)
            {
            case 1:
                // A zero value clears the field; the year ends after its fourth digit, so 1, 2, 3,
                // 4 gives 1234 and leaves the field.
                if (value <= 0) {
                    scores[0] = 0;
                }
                else {
                    scores[0] = (short)value;

                    // four digits entered
                    if(value/1000 >= 1) {
                        menuState++;
                        loop = false;
                    }
                }

                // A finished year must lie within the last 130 years; otherwise a range message
                // shows, the field is cleared and entry goes on.
                if(loop == false && (scores[0] <minYear || scores[0] > currentYear)){
                    showLabel(new StringBuffer().append("(范围").append(minYear).append("-").append(currentYear).append(")").toString(), null);
                    menuState = 1;
                    loop = true;
                    scores[0] = 0;
                }

                break;

            case 2:
                if (value <= 0) {
                    scores[1] = 0;
                } else {
                    // A first digit of 1 waits for a second one, 2 to 9 end at once; a two-digit
                    // value of 13 or more ends entry without being stored, so 1 then 5 leaves the
                    // month at 1.
                    if(value < 13) {
                        scores[1] = (byte)value;
                        if(value/10 < 1 && value <= 1) {
                        }
                        else  {
                            menuState++;
                            loop = false;
                        }

                    } else {
                        menuState++;
                        loop = false;
                    }
                }
                break;

            case 3:
                if (value <= 0) {
                    scores[2] = 0;
                } else {
                    // Only values up to 31 are stored. A first digit of 1 to 3 waits for a second
                    // digit, and 4 through 9 finish at once.
                    if(value < 32) {
                        scores[2] = (byte)(value);

                        if(value/10 <1 && value <= 3) {
                        }
                        else  {
                            menuState++;
                            loop = false;
                        }
                    } else {
                        // A second digit that makes the day exceed 31 is not stored: 3 then 5
                        // leaves the day at 3.
                        menuState++;
                        loop = false;
                    }
                }
                break;
            }

            if (loop)
            {
                refreshScreen();
                sleepFor(50);
            }
        }
    }

    /**
     * Avatar picker: left and right cycle 0..9 with wrap, confirm or down chooses (0 when none was
     * picked) and goes to the name row, and up goes to the date row.
     */
    private void selectOption(int key)
    {
        int maxOption = 9;
        byte old = selectedIndex;

        clearKeys();
        tick = 2;
        boolean loop = true;
        // Replays the opening key, so the left or right that entered the picker also moves it one
        // step.
        keyPressed(key);
        while (loop)
        {
            pollTouch();

            int pressed = pollKey();

            switch (pressed)
            {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_DOWN:
            case KEY_POUND:
                if (selectedIndex < 0)
                {
                    selectedIndex = 0;
                }

                menuState = 0;
                loop = false;
                break;

            case KEY_RIGHT:
                selectedIndex++;
                if (selectedIndex > maxOption)
                {
                    selectedIndex = 0;
                }
                break;

            case KEY_LEFT:
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = (byte)maxOption;
                }
                break;

            case KEY_UP:
                menuState = 1;
                loop = false;
                break;
            }

            clearKeys();

            if (loop)
            {
                refreshScreen();
                sleepFor(50);
            }
        }
    }

    /**
     * Typewriter text box. Text is cut into pages of width * height characters and revealed two
     * characters every two ticks; confirm completes the page or turns to the next one, and the
     * right soft key ends it.
     */
    protected void showRoll(String str, int width, int height, int targetX, int targetY, boolean wait, String lines[])
    {
        if (str == null || width <= 0 || height <= 0)
            return;

        final byte previousMode = mode;

        int maxCnt = width * height;

        if (lines != null)
            pageLines = lines;
        else
            pageLines = wrapText(str, maxCnt * charWidth, false);

        textColumns = (byte)width;
        textBounds = new short[4];
        textBounds[0] = (short)targetX;
        textBounds[1] = (short)targetY;
        textBounds[2] = (short)(targetX + width * charWidth);
        textBounds[3] = (short)(targetY + height * lineHeight);

        charCounts = new int[2];

        int speed = 2;

        // The box background and a frame of set 5, chosen by wait, are baked into snapshot; set 6
        // then supplies the live animation.
        snapshot = Image.createImage(viewBounds[2], viewBounds[3]);

        Graphics gr = snapshot.getGraphics();
        gr.setColor(0xd6b663);
        gr.fillRect(0, 0, viewBounds[2], viewBounds[3]);
        gr.setColor(0xffffff);
        gr.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 8);

        gr.setColor(0xffe3a5);
        gr.fillRoundRect((viewBounds[2]-140)/2, 7, 140, 115,6,6);

        loadAnimationSet(5, sprites, true);

        if(wait){
            drawSpriteFromVector(gr, sprites, viewBounds[2] / 2, viewBounds[3] / 2, 0, -1, null);
        } else {
            drawSpriteFromVector(gr, sprites, viewBounds[2] / 2, viewBounds[3] / 2, 1, -1, null);
        }

        loadAnimationSet(6, sprites, true);

        clearKeys();

        tick = 0;
        mode = MODE_TEXTBOX;

        game.playWav(5);

        boolean loop = true;

        while (loop)
        {
            tick++;

            // reveal the text a few characters at a time
            if (tick %speed== 0)
            {
                charCounts[0]+=speed;
                game.playWav(5);
            }

            pollTouch();

            final int key = pollKey();

            switch (key)
            {
            case KEY_SOFT_RIGHT:
                loop = false;
                break;

            case KEY_FIRE:
            case KEY_SOFT_LEFT:
                // The counter clamps to maxCnt rather than to the page's length, so a short last
                // page also needs it to reach maxCnt before confirm turns the page.
                if (charCounts[0] >= maxCnt)
                {
                    game.playWav(5);
                    charCounts[0] = 0;
                    charCounts[1]++;
                    // Going past the last page ends the roll.
                    if (charCounts[1] > pageLines.length-1){
                        game.playWav(-1);
                        loop = false;
                    }
                }
                else
                    charCounts[0] = maxCnt;
            }

            clearKeys();

            if (charCounts[0] > maxCnt)
            {
                charCounts[0] = maxCnt;
                game.playWav(-1);
            }

            // Keeps the page index valid for drawTextPage on the final redraw.
            if (charCounts[1] > pageLines.length-1)
                charCounts[1] = pageLines.length-1;

            if (loop)
            {
                refreshScreen();
                sleepFor(10);
            }
        }

        game.playWav(-1);
        clearKeys();
        refreshScreen();
        // Clearing these makes drawTextPage draw nothing until the next roll.
        pageLines = null;
        textBounds = null;
        charCounts = null;
        mode = previousMode;
    }

    // opts: bit 0 left/right, bit 1 up/down, bit 2 wrap around
    static int navigateIndex(int selectedIndex, int maxIndex, int key, int opts)
    {
        // With maxIndex 5 and index 4, down under options 2 stays at 4, and with options 6 it
        // wraps to 0.
        if ((key == KEY_DOWN && (opts & 0x2) != 0) || (key == KEY_RIGHT && (opts & 0x1) != 0))
        {
            if (selectedIndex + 1 < maxIndex)
                selectedIndex++;
            else
            if ((opts & 0x4)!= 0)
                selectedIndex = 0;
        }

        if ((key == KEY_UP && (opts & 0x2) != 0) || (key == KEY_LEFT && (opts & 0x1) != 0))
        {
            if (selectedIndex > 0)
                selectedIndex--;
            else
            if ((opts & 0x4) != 0)
                selectedIndex = maxIndex - 1;

        }

        return selectedIndex;
    }

    /**
     * Options screen loop: 0 calls confirmReset, 1 toggles sound, 2 shows the credits, 3 goes
     * back; the cancel keys also go back.
     */
    private void runSubMenu(int originIndex, byte originMode)
    {
        pageCount = (short)originIndex;
        currentPage = 0;
        boolean looping = true;
        tick = 0;

        refreshScreen();

        while (looping)
        {
            game.playMidi(0);

            pollTouch();

            int key = pollKey();
            if (key != 0)
            {
                currentPage = navigateIndex(currentPage, originIndex, key, 2);

                switch (key)
                {
                case KEY_CLEAR:
                case KEY_SOFT_RIGHT:
                case KEY_STAR:
                    looping = false;
                    mode = originMode;
                    game.drawMask = 127;
                    break;

                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case KEY_POUND:

                    switch (currentPage)
                    {

                    case 0:
                        game.confirmReset();
                        break;

                    case 1:
                        // Turning sound off calls playMidi(-1) while soundOn is still true;
                        // turning it on sets the flag before playMidi(0).
                        if (soundOn)
                        {
                            game.playMidi(-1);
                            soundOn = !soundOn;
                        } else
                        {
                            soundOn = !soundOn;
                            game.playMidi(0);
                        }
                        break;

                    case 2:
                        final byte previousMode = mode;
                        currentPage = 0;
                        mode = MODE_CREDITS;

                        releaseImages(sprites);
                        loadAnimationSet(3, overlaySprites, true);

                        short scrollRange[] = {0, 0, 0, 0};
                        frameBoundsOf(0,0,overlaySprites,0,scrollRange);
                        boolean runtime = true;

                        // Number of scroll positions: with overlay height 100, lineHeight 14, 20
                        // lines and a 320-pixel screen, 104 / 14 + 20 - 22 + 1 = 6, raised to 7
                        // below.
                        int page = (4 + scrollRange[3] - scrollRange[1]) / lineHeight + splitLines(texts[2]).length - screenHeight / lineHeight + 1;

                        if (page < 0)
                            page = 0;
                        else
                            page++;

                        tick = 0;

                        refreshScreen();
                        clearKeys();

                        while (runtime)
                        {
                            pollTouch();

                            int creditsKey = pollKey();

                            if (creditsKey != 0)
                            {
                                currentPage = navigateIndex(currentPage, page, creditsKey, 2);

                                switch (creditsKey)
                                {
                                case KEY_CLEAR:
                                case KEY_SOFT_RIGHT:
                                case KEY_FIRE:
                                    runtime = false;
                                    mode = previousMode;
                                    break;
                                }
                                clearKeys();
                                refreshScreen();
                            }
                            tick++;
                            sleepFor(50);
                        }

                        releaseImages(overlaySprites);
                        // The options set is reloaded with the credits item still selected.
                        loadAnimationSet(45, sprites, true);
                        currentPage = 2;

                        mode = previousMode;

                        break;

                    case 3:
                        looping = false;
                        mode = originMode;
                        game.drawMask = 127;
                        break;
                    }
                    break;
                }
                clearKeys();
                refreshScreen();
            }

            tick++;

            sleepFor(50);
        }
    }

    void refreshState()
    {
        if (game == null)
            return;
        // no profile has been entered yet
        if(avatarIndex == -1) return;
        // Does nothing until the game object exists.
        game.saveState(0);
        game.saveRecordId();
    }

    /**
     * Shows a box with confirm and cancel buttons and choices. The result is the chosen index on
     * confirm, -1 otherwise, because layoutText returns 0x201 for a confirm with choice 2.
     */
    int checkEntry(String message, String options[])
    {
        int result = layoutText(message, 1 | 2 | 8, 0, options, null);
        if ((result & 255) != 1)
            return -1;
        else
            return result >> 8;
    }

    /**
     * Shifts each channel of rgb by lightness and clamps it to 0..255: 0x808080 with +40 gives
     * 0xA8A8A8.
     */
    void setColorShift(Graphics g, int rgb, int lightness)
    {
        int[] colors = {
            0, 0, 0
        };
        for (int i = 0; i < 3; i++)
        {
            colors[i] = (rgb >> i * 8) & 0xff;
            colors[i] += lightness;
            colors[i] = Math.min(255, Math.max(0, colors[i]));
        }

        // colors[0] came from the low byte, so blue and red are passed in reversed order to match
        // setColor.
        g.setColor(colors[2], colors[1], colors[0]);
    }

    /**
     * The canvas that is already current is not set again: the emulator would show it and then
     * hide it, and hideNotify pauses the main loop.
     */
    void showScreen(Displayable scr)
    {
        if (Display.getDisplay(midlet).getCurrent() != scr)
            Display.getDisplay(midlet).setCurrent(scr);
    }

    /**
     * Shows text wrapped with real font widths in the view inset by 2 pixels, drawn by paintLines
     * while creditsLines is set, until a confirm key.
     */
    protected void showTextPage(String text)
    {
        textRect = new short[4];
        textRect[0] = (short)(viewBounds[0] + 2);
        textRect[1] = (short)(viewBounds[1] + 2);
        textRect[2] = (short)(viewBounds[0] + viewBounds[2] - 2);
        textRect[3] = (short)(viewBounds[1] + viewBounds[3] - 2);
        creditsLines = wrapText(text, textRect[2] - textRect[0], true);
        currentPage = 0;
        clearKeys();
        boolean looping = true;
        while (looping)
        {
            pollTouch();
            int key = pollKey();
            if (key != 0)
            {
                currentPage = navigateIndex(currentPage, creditsLines.length, key, 2);
                switch (key)
                {
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case KEY_POUND:
                    looping = false;
                    break;
                }
                clearKeys();
            }
            if (looping)
            {
                refreshScreen();
                sleepFor(50);
            }
        }
        creditsLines = null;
        refreshScreen();
    }

    // options: bit 0 confirm button, bit 1 cancel button, bit 2 close button, bit 3 redraw on close
    int layoutText(String text, int options, int timeout, String items[], int icons[])
    {
        // The box is 8 pixels narrower than the view and its text 8 more, less any icon width; the
        // minimum height is two rows or the icon height.
        boxWidth = (short)(viewBounds[2] - 8);
        iconIds = icons;
        int margins = boxWidth - 8;
        int size = lineHeight * 2;

        if (iconIds != null)
        {
            short bounds[] = {
                0, 0, 0, 0
            };
            collectBounds(0, 0, iconIds[0], bounds, -1);
            margins -= bounds[2] - bounds[0];
            size = bounds[3] - bounds[1];
        }

        optionFlags = (byte)options;
        selectionItems = wrapText(text, margins, false);
        boxHeight = (short)Math.max(selectionItems.length * lineHeight, size);
        // Buttons add one row plus 8 pixels, and each choice adds one row.
        if ((optionFlags & 7) != 0)
        {
            boxHeight += lineHeight + 8;
        }

        if (items != null)
        {
            listLabels = items;

            boxHeight += items.length * lineHeight;
        }

        // Boxes taller than the view minus 24 are capped and scrolled: 250 pixels in a 208-pixel
        // view give pageCount (250 - 208 + 24) / 14 = 4 and a 184-pixel box.
        if(boxHeight > viewBounds[3] - 24) {
            pageCount =  (boxHeight - viewBounds[3] + 24) / lineHeight;
            boxHeight = (short) (viewBounds[3] - 24);
            if ((optionFlags & 7) != 0) pageCount +=2;
        } else  {
            pageCount = 0;
        }

        int rowY = 0;

        currentPage = 0;
        selectedItem = 0;

        int ypos = 4;

        // slide the box up from the bottom of the view
        boxY = (short)(viewBounds[1] + viewBounds[3]);

        final int dy2 = viewBounds[1] + viewBounds[3] - boxHeight - 4;

        while (boxY > dy2)
        {
            // Slides by 4, 8, 12 ... pixels per frame and stops exactly at dy2, 4 pixels above the
            // view bottom.
            boxY -= ypos;

            if (boxY < dy2)
            {
                boxY = (short)dy2;
            }

            ypos += 4;

            if (game != null)
                game.drawMask = 127;

            refreshScreen();
            sleepFor(10);
        }

        int x = 0;
        clearKeys();

        // Runs until a result is set: 1 confirm, 2 cancel, 4 close.
        while (rowY == 0)
        {
            pollTouch();

            int key = pollKey();
            if (key != 0)
            {
                if (items != null)
                {
                    selectedItem = (byte)navigateIndex(selectedItem, items.length, key, 6);
                    // When a choice is picked, the box scrolls once the remaining choices
                    // outnumber the remaining pages.
                    if (pageCount > 0 && (items.length - selectedItem) > (pageCount - currentPage)){
                        currentPage++;
                    }
                } else
                    if (pageCount > 0)
                    currentPage = navigateIndex(currentPage, pageCount, key, 2);

                switch (key)
                {
                case KEY_CLEAR:
                case KEY_SOFT_RIGHT:
                case KEY_STAR:
                    // Later checks override earlier ones: a cancel button gives 2 at once, a close
                    // button gives 4 otherwise, and a box without buttons closes with 4.
                    if ((optionFlags & 7) == 0) rowY = 4;
                    if ((optionFlags & 0x2) == 0x2) { rowY = 2; break; }
                    if ((optionFlags & 0x4) == 0x4) rowY = 4;
                    break;

                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case KEY_POUND:
                    // A close button overrides confirm, so confirm keys give 1 only when bit 2 is
                    // clear.
                    if ((optionFlags & 7) == 0) rowY = 4;
                    if ((optionFlags & 1) == 1) rowY = 1;
                    if ((optionFlags & 0x4) == 4) rowY = 4;
                    break;
                }
            }

            refreshScreen();
            sleepFor(50);

            x++;
            tick++;

            // After timeout frames a box with a close button or no options closes with result 1.
            if (timeout > 0 && x > timeout && ((optionFlags & 4) == 4 || optionFlags == 0))
                rowY = 1;
        }

        clearKeys();

        iconIds = null;

        // The chosen index goes in bits 8 and up, above the result code.
        if (listLabels != null)
            rowY |= selectedItem << 8;

        selectionItems = null;
        listLabels = null;

        if ((options & 8) != 0)
        {
            game.drawMask = 127;
            refreshScreen();
        }

        return rowY;
    }

    /**
     * Resumes the main loop and sets game.drawMask to 127 as the other screen transitions do.
     */
    protected void showNotify()
    {
        paused = false;
        if (game != null)
            game.drawMask = 127;
    }

    /**
     * Sleeps on the calling thread; an interruption just ends the sleep early.
     */
    void sleepFor(int ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Breaks text into lines no wider than columnWidthInPixels, measured either with charWidth per
     * character or with the font. Newlines always end a line.
     */
    String[] wrapText(String text, int columnWidthInPixels, boolean useFontWidth)
    {
        Vector lines = new Vector();
        int len = text.length();

        String chunk = "";
        for (int i = 0; i < len; i++)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                lines.addElement(chunk);
                chunk = "";
            } else
            {
                String str = chunk + c;
                int lc = !useFontWidth ? str.length() * charWidth : font.stringWidth(str);
                if (lc > columnWidthInPixels)
                {
                    // do not break inside a latin word, unless it fills the whole line
                    if (c >= 'A' && c <= 'z')
                    {
                        // Backs up to the start of the word: at 10 columns, "hello worl" plus 'd'
                        // emits "hello", and the next line starts with " worldwide".
                        int dec = 0;
                        do
                        {
                            i--;
                            c = text.charAt(i);
                            dec++;
                        } while (c >= 'A' && c <= 'z' && dec < chunk.length());
                        // A word filling the whole chunk is split where it overflows instead.
                        if (dec >= chunk.length())
                        {
                            i += dec;
                            c = text.charAt(i);
                            dec = 0;
                        }
                        chunk = chunk.substring(0, chunk.length() - dec);
                    }
                    lines.addElement(chunk);
                    chunk = "" + c;
                } else
                {
                    chunk = str;
                }
            }
        }
        // A trailing empty chunk is dropped, while empty lines from consecutive newlines are kept.
        if (chunk.length() > 0)
        {
            lines.addElement(chunk);
        }
        String srcArray[] = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++)
        {
            srcArray[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return srcArray;
    }

    /**
     * Splits at every newline and always returns at least one entry: "" gives {""} and "a\n" gives
     * {"a", ""}.
     */
    String[] splitLines(String text)
    {
        Vector lines = new Vector();
        while (true)
        {
            int index = text.indexOf('\n');
            if (index >= 0)
            {
                lines.addElement(text.substring(0, index));
                text = text.substring(index + 1);
            } else
            {
                break;
            }
        }
        lines.addElement(text);

        String srcArray[] = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++)
        {
            srcArray[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return srcArray;
    }

    /**
     * serviceRepaints blocks until paint finishes, so the modal loops on the game thread draw each
     * frame before sleeping.
     */
    void refreshScreen()
    {
        repaint();
        serviceRepaints();
    }

    // slot info: type in the low byte, index, bit shift and bit count in the upper bytes
    int accessSlot(Vector record, int field, int slotIndex, int value, String str[], boolean save)
    {
        // Records built by loadFrames fit this layout: element 1 holds the slot table, and field n
        // uses the string array at 2n + 2 and the int array after it.
        int index = field * 2 + 2;
        if (index + 1 >= record.size())
            return 0;

        int slotInfo[] = (int[])record.elementAt(1);

        if (slotIndex >= slotInfo.length)
            return 0;

        int info = slotInfo[slotIndex];

        int typeIdx = info >> 8 & 0xff;
        int shift = info >> 16 & 0xff;
        int bits = info >> 24 & 0xff;

        // Type 0 is a string slot, read into or written from str[0].
        if ((info & 0xff) == 0)
        {
            if (str != null)
            {
                if (save)
                {
                    ((String[])record.elementAt(index))[typeIdx] = str[0];
                } else
                {
                    str[0] = ((String[])record.elementAt(index))[typeIdx];
                }
            }
        } else
        {
            int data[] = (int[])record.elementAt(index + 1);

            if (!save)
            {
                // Reading with shift 4 and 3 bits from 0xF5 gives (0xF5 >> 4) & 7 = 7.
                value = data[typeIdx] >> shift;

                if (bits < 32)
                {
                    value &= (1 << bits) - 1;
                }

                return value;
            }

            if (bits >= 32)
            {
                data[typeIdx] = value;
            } else
            {
                // Saving 2 into that slot clears bits 4-6 (0xF5 to 0x85) and sets the new value
                // there, giving 0xA5.
                int tmpMask = (1 << bits) - 1;
                value &= tmpMask;
                data[typeIdx] &= ~(tmpMask << shift);
                data[typeIdx] |= value << shift;
            }
        }

        // Writes and out-of-range requests return 0, the same as reading a zero field.
        return 0;
    }

    /**
     * Writes the inverse of readArray with a length prefix. Null becomes length 0, which readArray
     * reads back as null; a length above 32767 is read back as negative and also gives null.
     */
    protected void writeArray(DataOutputStream dos, Object source, int type)
    throws Exception
    {
        if (source == null)
        {
            dos.writeShort(0);
            return;
        }
        switch (type)
        {
        case TYPE_STRINGS:
            {
                String strings[] = (String[])source;
                dos.writeShort(strings.length);
                for (int i = 0; i < strings.length; i++)
                    dos.writeUTF(strings[i]);

            }
            break;

        case TYPE_INTS:
            {
                int ints[] = (int[])source;
                dos.writeShort(ints.length);
                for (int i = 0; i < ints.length; i++)
                    dos.writeInt(ints[i]);

            }
            break;

        case TYPE_SHORTS:
            {
                short shorts[] = (short[])source;
                dos.writeShort(shorts.length);
                for (int i = 0; i < shorts.length; i++)
                    dos.writeShort(shorts[i]);

            }
            break;

        case TYPE_BYTES:
            {
                byte bytes[] = (byte[])source;
                dos.writeShort(bytes.length);
                dos.write(bytes);
            }
            break;
        }
    }

}

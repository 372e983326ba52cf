/*
 * Runs the game's menu layer and persistence. It shows a two-choice start menu and a 3 x 3 grid
 * for picking mini-games. It routes paint and key calls to whichever single mini-game panel is
 * open, and it plays MIDI and WAV sounds. Control runs through runState, which reads the state
 * from packed byte 0 of statusInts: 1 is the start menu, 2 the tile grid, 3 a session start and 4
 * an open panel. States 1 and 2 run their own key loop, while state 4 forwards the key to the
 * panel. paint reads the same state and draws the cached snapshot and overlay layers chosen by the
 * drawMask bits. When a panel's handleKey returns true, runState calls saveState and then
 * saveRecordId and returns to the grid; record 1 of the store holds the save record's id, which
 * readSavedId loads before loadState can use it.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Menu screen with the tile selection grid, the mini-game panels, record store saving and sound.
public class PuzzleScreen {
    /**
     * Each mini-game panel field below is non-null only while openScreen has made it the open
     * screen. paint and runState pick the one matching packed byte 2, and runState sets it back to
     * null when its handleKey returns true.
     */
    protected Stage paddleGame;
    protected ArrowPuzzle arrowGame;
    static final short BOARD_WIDTH = 113;
    protected ResultPanel blocksGame;
    /**
     * Bit n is set once screen n's intro text has been shown by openScreen. Bits 0..15 are saved
     * as a short and bits 16..23 as a following byte, so screen ids up to 17 fit.
     */
    int savedFlags;
    protected MathPuzzleScreen operatorGame;
    /**
     * Record store id of the save record, or -1 while there is none. saveState adds a record and
     * keeps its id while this is negative, and saveRecordId writes this value into record 1.
     */
    int savedRecordId;
    /**
     * Panel rectangle as x, y, width, height relative to the view. The grid geometry in runState
     * and paint and most drawPanel decorations are derived from these four numbers.
     */
    short[] panelBounds;
    protected PuzzleScreen2 fallingNumbersGame;
    protected PuzzleScreen3 pairGame;
    protected PuzzleScreen2 changeGame;
    protected MathPuzzleScreen sumsGame;
    /**
     * One score per screen id, 18 entries for ids 0..17. It is written and read with the save
     * record and shown by drawPanel.
     */
    short[] levelScores;
    protected BubbleScreen bubbleGame;
    /**
     * Board rectangle as left, top, right, bottom. drawPanel takes widths as boardBounds[2] -
     * boardBounds[0], unlike panelBounds, which stores the width itself.
     */
    protected short[] boardBounds;
    /**
     * Eighteen slots of screen ids, where 18 marks an empty slot. Slots 0..8 are the front faces
     * of the grid cells and 9..17 their backs. The same value serves as the sprite frame in
     * drawTileGrid, as the line of texts[15] for the label and as the id passed to openScreen.
     */
    byte[] tileOrder;
    protected GuessScreen guessGame;
    protected Stage digitGame;
    protected Stage catchGame;
    protected LevelScreen clockGame;
    protected RouteGame chainGame;
    protected PuzzleScreen3 memoryGame;
    protected DuelPanel duelGame;
    protected PuzzleScreen3 soundGame;
    protected BattleScene climbGame;
    /**
     * For each of the nine grid cells, the tileOrder slot it shows: k for the front face, or k + 9
     * after a flip.
     */
    byte[] tileIndices;
    protected byte activeMask;
    /**
     * Named byte ids. Equal values repeat under different suffixes: for example ID_3A, ID_3B and
     * ID_3C are all 3, and ID_NONE is -1.
     */
    static final byte ID_11A = 11;
    static final byte ID_8A = 8;
    static final byte ID_1A = 1;
    static final byte ID_0A = 0;
    static final byte ID_9A = 9;
    static final byte ID_12A = 12;
    static final byte ID_7A = 7;
    static final byte ID_14A = 14;
    static final byte ID_3A = 3;
    static final byte ID_5A = 5;
    static final byte ID_4A = 4;
    static final byte ID_6A = 6;
    static final byte ID_13A = 13;
    static final byte ID_10A = 10;
    static final byte ID_2A = 2;
    static final byte ID_3B = 3;
    static final byte ID_1B = 1;
    static final byte ID_2B = 2;
    static final byte ID_5B = 5;
    static final byte ID_0B = 0;
    static final byte ID_4B = 4;
    static final byte ID_41 = 41;
    static final byte ID_42 = 42;
    static final byte ID_10B = 10;
    static final byte ID_9B = 9;
    static final byte ID_6B = 6;
    static final byte ID_7B = 7;
    static final byte ID_1C = 1;
    static final byte ID_2C = 2;
    static final byte ID_12B = 12;
    static final byte ID_3C = 3;
    static final byte ID_0C = 0;
    static final byte ID_5C = 5;
    static final byte ID_NONE = -1;
    static final byte ID_4C = 4;
    static final byte ID_11B = 11;
    static final byte ID_8B = 8;
    // Sine of 0..90 degrees, scaled by 10000.
    int[] sineTable;
    /**
     * Set by loadState and readSavedId. paint draws nothing while it is set, and the next runState
     * clears it after a scroll out and in.
     */
    private boolean loadingFlag;
    private boolean musicOff;
    /**
     * While true, runState returns true at once without advancing. A successful loadState or any
     * accepted setLevel call clears it.
     */
    private boolean firstRun;
    /**
     * Bit 1 draws the snapshot, bit 2 the back image and bit 8 the per-state overlay. paint clears
     * the whole mask after each draw, so every frame that must show again sets 0x9 again.
     */
    protected byte drawMask;
    protected short[] spriteBounds;
    protected GameCanvas mainGame;
    protected Vector panelList;
    protected byte[] cellSize;
    Player midiPlayer;
    protected byte[] markerBytes;
    protected short[] markerShorts;
    Player wavPlayer;
    /**
     * Four unit offsets, each with one entry of 1 or -1 and the other 0, stepping in turn through
     * the four directions.
     */
    static byte[][] directionTable = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    /**
     * Entry 0 is a tick counter raised once per runState. Entry 1 packs four bytes: 0 is the
     * state, 1 is 40 plus the level, 2 is the open screen id and 3 is the start menu choice. Entry
     * 2 holds the 16-bit fields that packedValue reads for index 4 and up.
     */
    protected int[] statusInts;
    /**
     * Thirty-two counters that setLevel zeroes along with the status ints.
     */
    private int[] timerInts;
    protected int[][] gridInts;
    protected int[][] gridInts2;
    protected int[] tileCounts;
    /**
     * Id of the resource loaded into midiPlayer. A matching id lets playMidi start the existing
     * player again instead of building a new one.
     */
    int currentMidi;
    /**
     * One byte row per level row given to the constructor. setLevel sets every row to null, and
     * tileValue reads a null row as 7.
     */
    private byte[][] levelData;
    protected byte[][] stateBytes;
    /**
     * Id of the resource loaded into wavPlayer, compared the same way as currentMidi.
     */
    int currentWav;
    /**
     * View rectangle as x, y, width, height. Snapshots are created at width by height and drawn at
     * x, y.
     */
    protected short[] viewBounds;
    protected short[] hitBounds;
    private Random rng;
    protected String[][] textTable;
    protected String titleText;
    private String recordName;

    protected Vector digitSprites = new Vector();

    protected Vector smallDigitSprites = new Vector();
    /**
     * Holds sprite set 8, which startPuzzle loads and drawCursor draws at frame packedValue(4).
     */
    Vector itemList;
    VolumeControl musicVolume;
    VolumeControl sfxVolume;

    /**
     * levelRows is the number of level rows. viewBounds copies mainGame's four values, so later
     * changes to mainGame.viewBounds are not seen here.
     */
    public PuzzleScreen(GameCanvas gameCanvas, int levelRows) {
        boardBounds = new short[] { 0, 0, 113, 0 };
        activeMask = 0;
        recordName = "game";
        cellSize = new byte[] { 24, 24 };
        drawMask = 127;
        firstRun = true;
        musicOff = false;
        timerInts = new int[32];
        statusInts = new int[3];
        rng = new Random();
        loadingFlag = false;
        savedRecordId = -1;
        savedFlags = 0;
        itemList = new Vector();
        // With these values the grid uses 28-pixel cells at a 52-pixel pitch. The inner width is
        // 168 - 16 = 152, the gap is (152 - 84) / 8 = 8, and the pitch is 28 + 3 * 8. The vertical
        // gap is (169 - 16 - 84) / 8, which is also 8.
        panelBounds = new short[] { 4, 35, 168, 169 };
        // Slots 0..5 start filled with screens 0..5 and slots 6..17 start empty. addTile fills the
        // empty slots, and confirmReset empties slots 6..17 again.
        tileOrder = new byte[] { 0, 1, 2, 3, 4, 5, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18 };
        levelScores = new short[18];
        tileIndices = new byte[9];
        sineTable = new int[] { 0, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 5000, 5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910, 8987, 9063, 9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 10000 };
        currentWav = 0;
        currentMidi = 0;
        mainGame = gameCanvas;
        hitBounds = new short[12];
        stateBytes = new byte[2][];
        viewBounds = new short[4];
        viewBounds[0] = mainGame.viewBounds[0];
        viewBounds[1] = mainGame.viewBounds[1];
        viewBounds[2] = mainGame.viewBounds[2];
        viewBounds[3] = mainGame.viewBounds[3];
        levelData = new byte[levelRows][];
        panelList = new Vector();
        // Seeding from the clock gives randomInt a different sequence on each run.
        rng.setSeed(System.currentTimeMillis());
    }

    boolean confirmReset() {
        if (!mainGame.askConfirm(mainGame.getLine(mainGame.texts[4], 9))) {
            return false;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            // With no save record, nothing is deleted and the in-memory fields stay as they are.
            if (savedRecordId >= 0) {
                recordStore.deleteRecord(savedRecordId);
                savedRecordId = -1;
                savedFlags = 0;
                mainGame.year = 0;
                mainGame.monthValue = 0;
                mainGame.dayValue = 0;
                mainGame.playerName = "";
                mainGame.avatarIndex = -1;
                mainGame.playerAge = -1;
                // Only slots 6..17 are emptied; slots 0..5 keep their screens.
                for (int i = 6; i < tileOrder.length; ++i) {
                    tileOrder[i] = 18;
                }
                levelScores = new short[18];
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            mainGame.showLabel(mainGame.getLine(mainGame.texts[4], 8), null);
        }
        saveRecordId();
        mainGame.showLabel(mainGame.getLine(mainGame.texts[4], 7), null);
        return true;
    }

    void onStep(final int n) {
    }

    /**
     * Draws the frame from cached layers. It draws nothing while loading and only the counters in
     * state 3. Otherwise it draws the snapshot, the back image and the state overlay for each bit
     * set in drawMask. The overlay is the menu frame in state 1, the selected cell and its label
     * in state 2, and the open panel's own paint in state 4.
     */
    void paint(final Graphics graphics) {
        if (loadingFlag) {
            return;
        }
        int state = packedValue(0, 0, false);
        if (state == 3) {
            mainGame.paintCounters(graphics);
            return;
        }
        // The snapshot is drawn at the view origin because runState and drawPanel build it in
        // view-relative coordinates.
        if ((drawMask & 0x1) != 0x0 && mainGame.snapshot != null) {
            graphics.drawImage(mainGame.snapshot, viewBounds[0], viewBounds[1], Graphics.TOP | Graphics.LEFT);
        }
        if ((drawMask & 0x2) != 0x0 && mainGame.backImage != null) {
            graphics.drawImage(mainGame.backImage, boardBounds[0] + viewBounds[0], viewBounds[1] + boardBounds[1], Graphics.TOP | Graphics.LEFT);
        }
        if ((drawMask & 0x4) != 0x0) {}
        if ((drawMask & 0x8) != 0x0) {
            switch (state) {
                case 1: {
                    // Draws frame packedValue(3) of the loaded set, 0 or 1 for the two menu
                    // choices, centred on the view.
                    mainGame.drawSpriteFromVector(graphics, mainGame.sprites, viewBounds[0] + viewBounds[2] / 2, viewBounds[1] + viewBounds[3] / 2, packedValue(3, 0, false), -1, null);
                    break;
                }
                case 2: {
                    // Uses the same grid geometry as runState state 2, offset by the view origin
                    // because this draws to the screen and not into the snapshot. With the default
                    // panelBounds, gridX is 20 and gridY is 45 before the offset.
                    final int innerWidth = panelBounds[2] - 16;
                    final int innerHeight = panelBounds[3] - 16;
                    final int cell = 28;
                    final int gapX = (innerWidth - cell * 3) / 8;
                    final int gapY = (innerHeight - cell * 3) / 8;
                    final int selected = packedValue(4, 0, false);
                    final int gridX = panelBounds[0] + 8 + gapX + mainGame.viewBounds[0];
                    final int gridY = viewBounds[1] + panelBounds[1] + 8 + 2;
                    // Draws frame 19 of set 1 on the selected cell, stepping cell + 3 * gap per
                    // column and per row: cell 4 sits 52 pixels right of and 52 below cell 0.
                    mainGame.drawSpriteFromVector(graphics, mainGame.sprites, gridX + selected % 3 * (cell + gapX * 3), gridY + selected / 3 * (cell + gapY * 3), 1, 19, null);
                    int rowBottom = gridY + cell;
                    // By default the label starts 5 pixels left of the cell and 4 pixels below it.
                    int labelX = gridX + selected % 3 * (cell + gapX * 3) - 5;
                    int labelY = rowBottom + selected / 3 * (cell + gapY * 3) + 4;
                    // In the bottom row the label goes above the cell instead of below it
                    // (rowBottom + 104 - 56 rather than rowBottom + 104 + 4).
                    if (selected / 3 == 2) {
                        labelY = rowBottom + selected / 3 * (cell + gapY * 3) - cell * 2;
                    }
                    final int stringWidth = mainGame.font.stringWidth(mainGame.getLine(mainGame.texts[15], tileOrder[tileIndices[selected]]));
                    // In the right column the label is moved left by its own width, so its right
                    // edge sits 5 pixels left of the cell's left edge.
                    if (selected % 3 == 2) {
                        labelX -= stringWidth;
                    }
                    // Draws a white frame sized to the label text, then the text with the same
                    // colour for both colour arguments.
                    mainGame.drawFrame(graphics, labelX, labelY, stringWidth, mainGame.lineHeight, 16777215);
                    GameCanvas.drawStringAt(mainGame.getLine(mainGame.texts[15], tileOrder[tileIndices[selected]]), labelX, labelY, graphics, 7565683, 7565683);
                    break;
                }
                case 4: {
                    // Screen ids must map to the same panel fields as in openScreen: for example 4
                    // to changeGame, 13 to climbGame and 16 to paddleGame.
                    switch (packedValue(2, 0, false)) {
                        case 12: {
                            arrowGame.paint(graphics);
                            break;
                        }
                        case 14: {
                            duelGame.paint(graphics);
                            break;
                        }
                        case 15: {
                            catchGame.paint(graphics);
                            break;
                        }
                        case 1: {
                            guessGame.paint(graphics);
                            break;
                        }
                        case 8: {
                            chainGame.paint(graphics);
                            break;
                        }
                        case 5: {
                            fallingNumbersGame.paint(graphics);
                            break;
                        }
                        case 4: {
                            changeGame.paint(graphics);
                            break;
                        }
                        case 16: {
                            paddleGame.paint(graphics);
                            break;
                        }
                        case 11: {
                            soundGame.paint(graphics);
                            break;
                        }
                        case 9: {
                            pairGame.paint(graphics);
                            break;
                        }
                        case 10: {
                            memoryGame.paint(graphics);
                            break;
                        }
                        case 7: {
                            bubbleGame.paint(graphics);
                            break;
                        }
                        case 17: {
                            digitGame.paint(graphics);
                            break;
                        }
                        case 2: {
                            operatorGame.paint(graphics);
                            break;
                        }
                        case 13: {
                            climbGame.paint(graphics);
                            break;
                        }
                        case 3: {
                            clockGame.paint(graphics);
                            break;
                        }
                        case 0: {
                            sumsGame.paint(graphics);
                            break;
                        }
                        case 6: {
                            blocksGame.paint(graphics);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Clearing the mask here means a layer is drawn again only after a later step sets its
        // bit.
        drawMask = 0;
    }

    /**
     * Draws the 3 x 3 grid column by column. cells is row-major (index row * 3 + column) and holds
     * tileOrder indexes, so the sprite frame is tileOrder[cells[index]]. x and y give the
     * top-left cell, columnPitch and rowPitch the column and row pitch.
     */
    private void drawTileGrid(final Graphics graphics, final Vector sprites, final byte[] cells, final int x, final int y, final int columnPitch, final int rowPitch) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                // Example: cell 5 (row 1, column 2) is reached at i = 2, j = 1 and drawn at x + 2
                // * columnPitch, y + rowPitch.
                mainGame.drawSpriteFromVector(graphics, sprites, x + columnPitch * i, y + rowPitch * j, 1, tileOrder[cells[j * 3 + i]], null);
            }
        }
    }

    /**
     * Draws value with the digit sprites in digitSprites. It is skipped for negative values and
     * while no digit sprites are loaded.
     */
    protected void drawCounter(final Graphics graphics, final int x, final int y, final int value, final boolean fixedWidth) {
        if (digitSprites.size() > 0 && value >= 0) {
            mainGame.drawDigits(graphics, digitSprites, x, y, value + "", fixedWidth, 20, null);
        }
    }

    /**
     * Same as drawCounter but with smallDigitSprites, which drawPanel loads before showing a score.
     */
    protected void drawSmallCounter(final Graphics graphics, final int x, final int y, final int value, final boolean fixedWidth) {
        if (smallDigitSprites.size() > 0 && value >= 0) {
            mainGame.drawDigits(graphics, smallDigitSprites, x, y, value + "", fixedWidth, 8, null);
        }
    }

    /**
     * Fills the panel white. Then, during the first 10 ticks of every 20 of statusInts[0], it
     * draws a ring and frame packedValue(4) of itemList at the view centre, so both blink on a
     * 20-tick period. The ring's outer diameter is 76 and its inner diameter 66, which makes it 5
     * pixels wide.
     */
    protected void drawCursor(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(panelBounds[0] + mainGame.viewBounds[0], panelBounds[1] + mainGame.viewBounds[1], panelBounds[2], panelBounds[3]);
        if (statusInts[0] % 20 < 10) {
            graphics.setColor(0);
            graphics.fillArc(viewBounds[2] / 2 + viewBounds[0] - 38, viewBounds[3] / 2 + viewBounds[1] - 38, 76, 76, 0, 360);
            graphics.setColor(16777215);
            graphics.fillArc(viewBounds[2] / 2 + viewBounds[0] - 33, viewBounds[3] / 2 + viewBounds[1] - 33, 66, 66, 0, 360);
            mainGame.drawSpriteFromVector(graphics, itemList, viewBounds[2] / 2 + viewBounds[0], viewBounds[3] / 2 + viewBounds[1], packedValue(4, 0, false), -1, null);
        }
    }

    /**
     * Resets the tick counter and packed field 4 and loads set 8 into itemList. tickTimer and
     * drawCursor work from this state, so call it before either.
     */
    protected void startPuzzle() {
        statusInts[0] = 0;
        mainGame.loadAnimationSet(8, itemList, true);
        // Field 4, the grid selection in state 2, is reused here as the frame counter that
        // tickTimer advances.
        packedValue(4, 0, true);
    }

    /**
     * Returns cos(angle) times 10000: cosScaled(0) reads sineTable[90] = 10000 and cosScaled(90)
     * reads sineTable[0] = 0. Angles of 360 and above wrap. angle must not be negative, since
     * 90 - angle would then index past the 91-entry table.
     */
    public int cosScaled(int angle) {
        if (angle >= 360) {
            angle %= 360;
        }
        int negative;
        // From 180 degrees on, cos(angle) = -cos(angle - 180), so the sign flag is set and the
        // angle is folded into 0..179.
        if (angle >= 180) {
            negative = 1;
            angle %= 180;
        }
        else {
            negative = 0;
        }
        int index;
        if (angle > 90) {
            // In the second quadrant cos(angle) = -sin(angle - 90). For 120 degrees this reads
            // sineTable[30] = 5000, and the return negates it to -5000.
            index = 90 - (180 - angle);
        }
        else {
            // In the first quadrant cos(angle) = sin(90 - angle), so 60 degrees reads
            // sineTable[30] = 5000.
            index = 90 - angle;
        }
        return ((negative != 0) ? -1 : 1) * ((angle > 90) ? (-sineTable[index]) : sineTable[index]);
    }

    /**
     * Returns a new point distance units away from point along angle, subtracting distance *
     * cosScaled from x and distance * sinScaled from y. Example: angle 90 and distance 10 from
     * (50, 50) gives (50, 40). The product distance * 10000 must fit an int, so distance has to
     * stay below about 214000.
     */
    short[] offsetPoint(final short[] point, final int distance, final int angle) {
        final short[] next = new short[2];
        // Integer division truncates toward zero: distance 3 at 45 degrees gives 3 * 7071 / 10000
        // = 2, so x drops by 2.
        next[0] = (short)(point[0] - distance * cosScaled(angle) / 10000);
        next[1] = (short)(point[1] - distance * sinScaled(angle) / 10000);
        return next;
    }

    /**
     * For n above 0, returns the absolute value of a random int reduced modulo n, which is 0..n-1.
     * For n of 0 or less, the absolute value is returned unreduced.
     */
    protected int randomInt(int n) {
        int abs = Math.abs(rng.nextInt());
        if (n > 0) {
            abs %= n;
        }
        return abs;
    }

    /**
     * Reads entry index of level row row, or writes value there when write is set; a negative row
     * uses the open screen id. A missing row or an index outside it reads as 7, and a write
     * returns 0. Written values are cast to byte, so 200 is stored as -56.
     */
    byte tileValue(int row, final int index, final int value, final boolean write) {
        if (row < 0) {
            row = packedValue(2, 0, false);
        }
        // row must be below the levelRows count given to the constructor. Only the row's content
        // is checked, not its position in levelData.
        final byte[] levelRow = levelData[row];
        if (levelRow == null) {
            return 7;
        }
        if (index < 0 || index >= levelRow.length) {
            return 7;
        }
        if (levelRow == null) {
            return 0;
        }
        if (write) {
            levelRow[index] = (byte)value;
            return 0;
        }
        return levelRow[index];
    }

    // Reads or writes a byte (index below 4) or a 16-bit field packed into statusInts.
    int packedValue(final int index, final int value, final boolean write) {
        int result = 0;
        if (write) {
            if (index < 4) {
                // Bytes 0..3 sit at bits 0, 8, 16 and 24 of statusInts[1]. value is not masked, so
                // it must stay within 0..255 or it spills into the next byte.
                final int shift = index * 8;
                // Clearing the old byte before the OR keeps the other three bytes intact.
                statusInts[1] &= ~(255 << shift);
                statusInts[1] |= value << shift;
            }
            else {
                // Java uses only the low five bits of an int shift count. Index 4 therefore shifts
                // by 64 & 31 = 0 and index 5 by 80 & 31 = 16, so field 4 is the low half of
                // statusInts[2] and field 5 the high half.
                final int shift = index * 16;
                statusInts[2] &= ~(65535 << shift);
                // value must stay within 0..65535 for the same reason as the byte case.
                statusInts[2] |= value << shift;
            }
        }
        else if (index < 4) {
            // Precedence makes this (statusInts[1] >> shift) & 0xFF, so a read is never negative
            // even for byte 3.
            result = (statusInts[1] >> index * 8 & 0xFF);
        }
        else {
            result = (statusInts[2] >> index * 16 & 0xFFFF);
        }
        return result;
    }

    /**
     * Returns sin(angle) times 10000: sinScaled(90) is 10000, sinScaled(30) is 5000 and
     * sinScaled(210) is -5000. The range rules match cosScaled, and a negative angle gives a
     * negative table index.
     */
    public int sinScaled(int angle) {
        if (angle >= 360) {
            angle %= 360;
        }
        int negative;
        if (angle >= 180) {
            negative = 1;
            angle %= 180;
        }
        else {
            negative = 0;
        }
        // sin(angle) = sin(180 - angle) mirrors the second quadrant onto the 0..90 table.
        final int index = (angle > 90) ? (180 - angle) : angle;
        return ((negative != 0) ? -1 : 1) * sineTable[index];
    }

    /**
     * Returns false only in state 4, while a mini-game panel is open, and true in every other
     * state.
     */
    protected boolean isRunning() {
        return packedValue(0, 0, false) != 4;
    }

    /**
     * Maps from to a pair of bytes through bands chosen by to. A higher from gives a higher first
     * entry, while the second entry falls from 43 toward 32. A from above the top band, or below
     * 0, gets the top pair. A to with no case, such as 6, 7, 8 or 15..17, returns {-1, -1}.
     */
    protected byte[] digitTiles(final int to, final int from) {
        final byte[] array = { -1, -1 };
        switch (to) {
            case 3: {
                // Bands here are four wide: 59..62 gives {2, 42}, 95..98 gives {11, 33}, 58 and
                // below gives {1, 43}, and 99 or more gives {12, 32}.
                if (from > 98 || from < 0) {
                    array[0] = 12;
                    array[1] = 32;
                    break;
                }
                if (from > 94) {
                    array[0] = 11;
                    array[1] = 33;
                    break;
                }
                if (from > 90) {
                    array[0] = 10;
                    array[1] = 34;
                    break;
                }
                if (from > 86) {
                    array[0] = 9;
                    array[1] = 35;
                    break;
                }
                if (from > 82) {
                    array[0] = 8;
                    array[1] = 36;
                    break;
                }
                if (from > 78) {
                    array[0] = 7;
                    array[1] = 37;
                    break;
                }
                if (from > 74) {
                    array[0] = 6;
                    array[1] = 38;
                    break;
                }
                if (from > 70) {
                    array[0] = 5;
                    array[1] = 39;
                    break;
                }
                if (from > 66) {
                    array[0] = 4;
                    array[1] = 40;
                    break;
                }
                if (from > 62) {
                    array[0] = 3;
                    array[1] = 41;
                    break;
                }
                if (from > 58) {
                    array[0] = 2;
                    array[1] = 42;
                    break;
                }
                array[0] = 1;
                array[1] = 43;
                break;
            }
            case 2:
            case 0: {
                // Bands here are uneven: for example, 51..56 give {9, 35} and 31..32 give {2, 42}.
                // Anything above 60 gives {12, 32}.
                if (from > 60 || from < 0) {
                    array[0] = 12;
                    array[1] = 32;
                    break;
                }
                if (from > 58) {
                    array[0] = 11;
                    array[1] = 33;
                    break;
                }
                if (from > 56) {
                    array[0] = 10;
                    array[1] = 34;
                    break;
                }
                if (from > 50) {
                    array[0] = 9;
                    array[1] = 35;
                    break;
                }
                if (from > 48) {
                    array[0] = 8;
                    array[1] = 36;
                    break;
                }
                if (from > 46) {
                    array[0] = 7;
                    array[1] = 37;
                    break;
                }
                if (from > 42) {
                    array[0] = 6;
                    array[1] = 38;
                    break;
                }
                if (from > 40) {
                    array[0] = 5;
                    array[1] = 39;
                    break;
                }
                if (from > 36) {
                    array[0] = 4;
                    array[1] = 40;
                    break;
                }
                if (from > 32) {
                    array[0] = 3;
                    array[1] = 41;
                    break;
                }
                if (from > 30) {
                    array[0] = 2;
                    array[1] = 42;
                    break;
                }
                array[0] = 1;
                array[1] = 43;
                break;
            }
            case 1:
            case 5: {
                // Nine bands with a top first entry of 9. The second entry skips 35, 39 and 41, so
                // 49..52 give {6, 36}.
                if (from > 60 || from < 0) {
                    array[0] = 9;
                    array[1] = 32;
                    break;
                }
                if (from > 56) {
                    array[0] = 8;
                    array[1] = 33;
                    break;
                }
                if (from > 52) {
                    array[0] = 7;
                    array[1] = 34;
                    break;
                }
                if (from > 48) {
                    array[0] = 6;
                    array[1] = 36;
                    break;
                }
                if (from > 44) {
                    array[0] = 5;
                    array[1] = 37;
                    break;
                }
                if (from > 40) {
                    array[0] = 4;
                    array[1] = 38;
                    break;
                }
                if (from > 36) {
                    array[0] = 3;
                    array[1] = 40;
                    break;
                }
                if (from > 32) {
                    array[0] = 2;
                    array[1] = 42;
                    break;
                }
                array[0] = 1;
                array[1] = 43;
                break;
            }
            case 9: {
                // Uses the same pairs as case 1 shifted up by 28: 61..64 give {2, 42} and 89 or
                // more give {9, 32}.
                if (from > 88 || from < 0) {
                    array[0] = 9;
                    array[1] = 32;
                    break;
                }
                if (from > 84) {
                    array[0] = 8;
                    array[1] = 33;
                    break;
                }
                if (from > 80) {
                    array[0] = 7;
                    array[1] = 34;
                    break;
                }
                if (from > 76) {
                    array[0] = 6;
                    array[1] = 36;
                    break;
                }
                if (from > 72) {
                    array[0] = 5;
                    array[1] = 37;
                    break;
                }
                if (from > 68) {
                    array[0] = 4;
                    array[1] = 38;
                    break;
                }
                if (from > 64) {
                    array[0] = 3;
                    array[1] = 40;
                    break;
                }
                if (from > 60) {
                    array[0] = 2;
                    array[1] = 42;
                    break;
                }
                array[0] = 1;
                array[1] = 43;
                break;
            }
            case 10: {
                // Shifted up by 20 from case 9: 81..84 give {2, 42} and 109 or more give {9, 32}.
                if (from > 108 || from < 0) {
                    array[0] = 9;
                    array[1] = 32;
                    break;
                }
                if (from > 104) {
                    array[0] = 8;
                    array[1] = 33;
                    break;
                }
                if (from > 100) {
                    array[0] = 7;
                    array[1] = 34;
                    break;
                }
                if (from > 96) {
                    array[0] = 6;
                    array[1] = 36;
                    break;
                }
                if (from > 92) {
                    array[0] = 5;
                    array[1] = 37;
                    break;
                }
                if (from > 88) {
                    array[0] = 4;
                    array[1] = 38;
                    break;
                }
                if (from > 84) {
                    array[0] = 3;
                    array[1] = 40;
                    break;
                }
                if (from > 80) {
                    array[0] = 2;
                    array[1] = 42;
                    break;
                }
                array[0] = 1;
                array[1] = 43;
                break;
            }
            case 4: {
                // Ten-wide bands: 121..130 give {2, 42}, 120 and below give {1, 43}, and 191 or
                // more give {9, 32}.
                if (from > 190 || from < 0) {
                    array[0] = 9;
                    array[1] = 32;
                    break;
                }
                if (from > 180) {
                    array[0] = 8;
                    array[1] = 33;
                    break;
                }
                if (from > 170) {
                    array[0] = 7;
                    array[1] = 34;
                    break;
                }
                if (from > 160) {
                    array[0] = 6;
                    array[1] = 36;
                    break;
                }
                if (from > 150) {
                    array[0] = 5;
                    array[1] = 37;
                    break;
                }
                if (from > 140) {
                    array[0] = 4;
                    array[1] = 38;
                    break;
                }
                if (from > 130) {
                    array[0] = 3;
                    array[1] = 40;
                    break;
                }
                if (from > 120) {
                    array[0] = 2;
                    array[1] = 42;
                    break;
                }
                array[0] = 1;
                array[1] = 43;
                break;
            }
            case 11: {
                // Four-wide bands starting at 191: 191..194 give {2, 42}, and 219 or more give {9,
                // 32}.
                if (from > 218 || from < 0) {
                    array[0] = 9;
                    array[1] = 32;
                    break;
                }
                if (from > 214) {
                    array[0] = 8;
                    array[1] = 33;
                    break;
                }
                if (from > 210) {
                    array[0] = 7;
                    array[1] = 34;
                    break;
                }
                if (from > 206) {
                    array[0] = 6;
                    array[1] = 36;
                    break;
                }
                if (from > 202) {
                    array[0] = 5;
                    array[1] = 37;
                    break;
                }
                if (from > 198) {
                    array[0] = 4;
                    array[1] = 38;
                    break;
                }
                if (from > 194) {
                    array[0] = 3;
                    array[1] = 40;
                    break;
                }
                if (from > 190) {
                    array[0] = 2;
                    array[1] = 42;
                    break;
                }
                array[0] = 1;
                array[1] = 43;
                break;
            }
            case 12:
            case 13:
            case 14: {
                // These ids compare from with 3 exactly: 3 gives {1, 43} and any other value gives
                // {2, 32}.
                if (from == 3) {
                    array[0] = 1;
                    array[1] = 43;
                    break;
                }
                array[0] = 2;
                array[1] = 32;
                break;
            }
        }
        return array;
    }

    /**
     * Reads the record whose id readSavedId loaded into savedRecordId. It fills the player fields,
     * tileOrder, levelScores and savedFlags in the order saveState writes them. Returns true once
     * the fields through the 16-bit flags are read, and false with no id or no record. It sets
     * loadingFlag in every case that reaches the store, which keeps paint idle until the next
     * runState.
     */
    boolean loadState(final boolean b) {
        boolean loaded = false;
        DataInputStream dataInputStream = null;
        try {
            loadingFlag = true;
            final RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            if (savedRecordId < 0) {
                recordStore.closeRecordStore();
                return loaded;
            }
            final byte[] record = recordStore.getRecord(savedRecordId);
            if (record == null) {
                recordStore.closeRecordStore();
                return loaded;
            }
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            try {
                mainGame.playerName = dataInputStream.readUTF();
                mainGame.year = dataInputStream.readShort();
                mainGame.monthValue = dataInputStream.readByte();
                mainGame.dayValue = dataInputStream.readByte();
                mainGame.avatarIndex = dataInputStream.readByte();
                mainGame.playerAge = dataInputStream.readByte();
                // The arrays that readArray returns replace tileOrder and levelScores outright.
                tileOrder = (byte[])mainGame.readArray(dataInputStream, 0, GameCanvas.TYPE_BYTES);
                levelScores = (short[])mainGame.readArray(dataInputStream, 0, GameCanvas.TYPE_SHORTS);
                // The & 0xffff undoes sign extension, so flag bit 15 does not spread into bits
                // 16..31.
                savedFlags = dataInputStream.readShort() & 0xffff;
                // loaded and firstRun are set before the last read, so a failure on the trailing
                // byte still leaves the load counted as done.
                loaded = true;
                firstRun = false;
                // The flags of screens 16 and 17 follow in a byte of their own, which a record
                // saved before them lacks.
                savedFlags |= dataInputStream.readByte() << 16;
            }
            catch (Exception ex) {}
            dataInputStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {}
        return loaded;
    }

    /**
     * Loads savedRecordId from record 1, the id record that saveRecordId keeps. On an empty store
     * it writes the current id, -1 on a fresh start, so that record 1 exists before saveState adds
     * the save record. loadState depends on the id read here, so this runs first.
     */
    void readSavedId() {
        try {
            loadingFlag = true;
            final RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                saveRecordId();
                return;
            }
            // Record 1 is the first record added to a new store, and the empty-store branch above
            // makes it the id record.
            final byte[] record = recordStore.getRecord(1);
            if (record != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                try {
                    savedRecordId = dataInputStream.readInt();
                }
                catch (Exception ex) {}
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Limits value to min..max. When min exceeds max the upper bound wins, so clamp(5, 10, 3) is 3.
     */
    int clamp(int value, final int min, final int max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Accepts only 1 and 2. It clears the level rows, the timers and all three status ints. It
     * then stores 40 + level in packed byte 1 and the level itself as the state, so level 1 starts
     * the two-choice menu and level 2 the tile grid. For any other value it returns false and
     * changes nothing.
     */
    boolean setLevel(final int level) {
        if (level < 1 || level > 2) {
            return false;
        }
        for (int i = 0; i < levelData.length; ++i) {
            levelData[i] = null;
        }
        for (int j = 0; j < timerInts.length; ++j) {
            timerInts[j] = 0;
        }
        for (int k = 0; k < statusInts.length; ++k) {
            statusInts[k] = 0;
        }
        // runState reads packed byte 1 back: a value of 41 (level 1) with no save record sends
        // screens 0 and 1 to state 3 instead of saving.
        packedValue(1, 40 + level, true);
        firstRun = false;
        packedValue(0, level, true);
        return true;
    }

    /**
     * Writes the screen id of the tile that a finished screen unlocks into the first empty slot of
     * tileOrder. Screens 0..5 map to 9..14, 9..11 to 6..8, and 12..14 to 15..17.
     */
    protected void addTile(final int screen) {
        int tile = -1;
        switch (screen) {
            case 0: {
                tile = 9;
                break;
            }
            case 1: {
                tile = 10;
                break;
            }
            case 2: {
                tile = 11;
                break;
            }
            case 3: {
                tile = 12;
                break;
            }
            case 4: {
                tile = 13;
                break;
            }
            case 5: {
                tile = 14;
                break;
            }
            case 9: {
                tile = 6;
                break;
            }
            case 10: {
                tile = 7;
                break;
            }
            case 11: {
                tile = 8;
                break;
            }
            case 12: {
                tile = 15;
                break;
            }
            case 13: {
                tile = 16;
                break;
            }
            case 14: {
                tile = 17;
                break;
            }
        }
        // The loop stops early when the id already sits before the first empty slot. With
        // tileOrder {0..5, 18, ...}, addTile(9) finds 18 at slot 6 and stores 6 there, and a
        // second addTile(9) stops at slot 6 without a duplicate.
        for (int i = 0; i < tileOrder.length && tileOrder[i] != tile; ++i) {
            if (tileOrder[i] == 18) {
                tileOrder[i] = (byte)tile;
                break;
            }
        }
    }

    /**
     * Opens the screen whose id is in the low byte of id. All panel fields are cleared first, so
     * only the new one is non-null. When that id's bit in savedFlags is clear, the intro text from
     * texts[9] is rolled first, wrapped at 122 / charWidth characters and centred. The state
     * becomes 4 with the id in packed byte 2. An id with no case still sets state 4 but gets no
     * panel.
     */
    protected boolean openScreen(final int id) {
        // Only the low byte of id is used.
        final byte screen = (byte)(id & 0xFF);
        blocksGame = null;
        chainGame = null;
        duelGame = null;
        climbGame = null;
        fallingNumbersGame = null;
        bubbleGame = null;
        changeGame = null;
        guessGame = null;
        sumsGame = null;
        catchGame = null;
        paddleGame = null;
        arrowGame = null;
        digitGame = null;
        clockGame = null;
        memoryGame = null;
        soundGame = null;
        pairGame = null;
        operatorGame = null;
        // The screen's bit in savedFlags marks its intro as shown, so the intro appears only while
        // that bit is clear. saveState stores the bit later.
        if ((savedFlags >> screen & 0x1) == 0x0) {
            mainGame.refreshScreen();
            // rollWidth is a character count. With charWidth 6 it is 20, so the roll is 120 pixels
            // wide and starts (viewBounds[2] - 120) / 2 from the view's left edge.
            final int rollWidth = 122 / mainGame.charWidth;
            mainGame.showRoll(mainGame.getLine(mainGame.texts[9], screen), rollWidth, 4, viewBounds[0] + (viewBounds[2] - rollWidth * mainGame.charWidth) / 2, viewBounds[1] + 60 - 2 * mainGame.lineHeight, false, null);
            // The shared sprite set is released once the roll has finished.
            mainGame.releaseImages(mainGame.sprites);
            savedFlags |= 1 << screen;
        }
        switch (screen) {
            case 15: {
                catchGame = new Stage(this, (byte)15);
                break;
            }
            case 2: {
                operatorGame = new MathPuzzleScreen(this, (byte)2);
                break;
            }
            case 4: {
                changeGame = new PuzzleScreen2(this, (byte)4);
                break;
            }
            case 13: {
                climbGame = new BattleScene(this, (byte)13);
                break;
            }
            case 0: {
                sumsGame = new MathPuzzleScreen(this, (byte)0);
                break;
            }
            case 9: {
                pairGame = new PuzzleScreen3(this, (byte)9);
                break;
            }
            case 8: {
                chainGame = new RouteGame(this, (byte)8);
                break;
            }
            case 16: {
                paddleGame = new Stage(this, (byte)16);
                break;
            }
            case 5: {
                fallingNumbersGame = new PuzzleScreen2(this, (byte)5);
                break;
            }
            case 17: {
                digitGame = new Stage(this, (byte)17);
                break;
            }
            case 12: {
                arrowGame = new ArrowPuzzle(this, (byte)12);
                break;
            }
            case 10: {
                memoryGame = new PuzzleScreen3(this, (byte)10);
                break;
            }
            case 3: {
                clockGame = new LevelScreen(this, (byte)3);
                break;
            }
            case 1: {
                guessGame = new GuessScreen(this, (byte)1);
                break;
            }
            case 7: {
                bubbleGame = new BubbleScreen(this, (byte)7);
                break;
            }
            case 6: {
                blocksGame = new ResultPanel(this, (byte)6);
                break;
            }
            case 14: {
                duelGame = new DuelPanel(this, (byte)14);
                break;
            }
            case 11: {
                soundGame = new PuzzleScreen3(this, (byte)11);
                break;
            }
        }
        // Sets the screen id first, then state 4. paint and runState read both on the next frame
        // to reach the new panel.
        packedValue(2, screen, true);
        packedValue(0, 4, true);
        return true;
    }

    /**
     * Plays /<id>.mid at volume 25 after stopping any WAV, or with -1 stops and closes the MIDI
     * player. Does nothing while sound is off, and every media exception is swallowed.
     */
    void playMidi(final int id) {
        if (!mainGame.soundOn) {
            return;
        }
        try {
            if (id != -1) {
                // Stops the WAV first so only one player sounds. The -1 path of playWav does not
                // call back into playMidi.
                playWav(-1);
                // A new player is built only when none exists or the id has changed; otherwise the
                // current one is started again.
                if (midiPlayer == null || id != currentMidi) {
                    if (midiPlayer != null) {
                        midiPlayer.stop();
                        midiPlayer.close();
                        midiPlayer = null;
                    }
                    // The resource name is the id in decimal, so id 0 loads /0.mid.
                    midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
                    currentMidi = id;
                }
                midiPlayer.start();
                (musicVolume = (VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(25);
            }
            else {
                // Only a started player is stopped before being closed.
                if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                midiPlayer.close();
                midiPlayer = null;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Plays /<id>.wav at volume 25 after stopping the MIDI player, or with -1 stops and closes the
     * WAV player. The sound-off and exception rules match playMidi.
     */
    void playWav(final int id) {
        if (!mainGame.soundOn) {
            return;
        }
        try {
            if (id != -1) {
                // Stops MIDI the same way; playMidi(-1) does not call back into playWav.
                playMidi(-1);
                if (wavPlayer == null || id != currentWav) {
                    if (wavPlayer != null) {
                        wavPlayer.stop();
                        wavPlayer.close();
                        wavPlayer = null;
                    }
                    // Same naming rule as MIDI: id 3 loads /3.wav.
                    wavPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                    currentWav = id;
                }
                wavPlayer.start();
                (sfxVolume = (VolumeControl)wavPlayer.getControl("VolumeControl")).setLevel(25);
            }
            else {
                if (wavPlayer != null && wavPlayer.getState() == Player.STARTED) {
                    wavPlayer.stop();
                }
                wavPlayer.close();
                wavPlayer = null;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Advances one step for the state in packed byte 0 and returns true when the caller should
     * leave this screen. States 1 and 2 each build a snapshot and loop on keys until a choice
     * opens a screen. State 3 hands over to startSession, and state 4 forwards key to the open
     * panel. A normal step returns false.
     */
    boolean runState(final int key) {
        if (firstRun) {
            return true;
        }
        // This counter drives drawCursor's blink and tickTimer's 20-tick period.
        ++statusInts[0];
        int state = packedValue(0, 0, false);
        // The first step after a load plays a scroll out and back in, then clears any pending
        // keys.
        if (loadingFlag) {
            mainGame.animateScroll(-1);
            loadingFlag = false;
            mainGame.animateScroll(1);
            mainGame.clearKeys();
        }
        switch (state) {
            case 1: {
                // Builds the menu background: a grey frame, a white interior inset by 4 pixels and
                // a header band of height viewBounds[3] - 177 in a third colour.
                mainGame.snapshot = Image.createImage(viewBounds[2], viewBounds[3]);
                final Graphics graphics = mainGame.snapshot.getGraphics();
                graphics.setClip(0, 0, viewBounds[2], viewBounds[3]);
                graphics.setColor(7565683);
                graphics.fillRect(0, 0, viewBounds[2], viewBounds[3]);
                graphics.setColor(16777215);
                graphics.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 8);
                graphics.setColor(16240606);
                graphics.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 169 - 8);
                drawMask |= 0x1;
                mainGame.backImage = null;
                mainGame.loadAnimationSet(7, mainGame.sprites, true);
                drawMask |= 0x9;
                // Choice 0 is selected first. UP sets 0 and DOWN sets 1, with no wrap.
                packedValue(3, 0, true);
                mainGame.clearKeys();
                statusInts[0] = 0;
                mainGame.refreshScreen();
                boolean choosing = true;
                while (choosing) {
                    // Called on every pass. With the same id, the existing MIDI player is started
                    // again rather than rebuilt.
                    playMidi(0);
                    mainGame.pollTouch();
                    switch (mainGame.pollKey()) {
                        case GameCanvas.KEY_DOWN: {
                            packedValue(3, 1, true);
                            drawMask |= 0x9;
                            break;
                        }
                        case GameCanvas.KEY_SOFT_LEFT:
                        case GameCanvas.KEY_FIRE:
                        case Canvas.KEY_POUND: {
                            // The choice, 0 or 1, is passed as the screen id, so it opens screen 0
                            // or screen 1.
                            openScreen(packedValue(3, 0, false));
                            choosing = false;
                            break;
                        }
                        case Canvas.KEY_STAR: {
                            // With mainGame.running set, star leaves by returning true. Otherwise
                            // it sets exitRequested and calls CatMID.quit().
                            if (mainGame.running) {
                                return true;
                            }
                            mainGame.exitRequested = true;
                            CatMID.quit();
                            break;
                        }
                        case GameCanvas.KEY_UP: {
                            packedValue(3, 0, true);
                            drawMask |= 0x9;
                            break;
                        }
                    }
                    mainGame.clearKeys();
                    // The 50 ms sleep happens only while still choosing, so a choice moves
                    // straight on to the release below.
                    if (choosing) {
                        mainGame.refreshScreen();
                        mainGame.sleepFor(50);
                    }
                }
                mainGame.clearKeys();
                drawMask |= 0x9;
                mainGame.refreshScreen();
                // Set 7 is released once the choice is made.
                mainGame.releaseImages(mainGame.sprites);
                break;
            }
            case 2: {
                // Builds the grid snapshot: the menu background, the panel with two insets, and
                // nine cell frames. Each frame is an outer 36-pixel square and an inner 32-pixel
                // square around the 28-pixel cell.
                mainGame.snapshot = Image.createImage(viewBounds[2], viewBounds[3]);
                final Graphics graphics = mainGame.snapshot.getGraphics();
                graphics.setColor(7565683);
                graphics.fillRect(0, 0, viewBounds[2], viewBounds[3]);
                graphics.setColor(16777215);
                graphics.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 8);
                graphics.setColor(16240606);
                graphics.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 169 - 8);
                graphics.setColor(13024957);
                graphics.fillRect(panelBounds[0] + 5, panelBounds[1] + 1, panelBounds[2] - 10, panelBounds[3] - 8);
                graphics.setColor(15196126);
                graphics.fillRect(panelBounds[0] + 8, panelBounds[1] + 4, panelBounds[2] - 16, panelBounds[3] - 14);
                final int innerWidth = panelBounds[2] - 16;
                final int innerHeight = panelBounds[3] - 16;
                final int cell = 28;
                final int gapX = (innerWidth - cell * 3) / 8;
                final int gapY = (innerHeight - cell * 3) / 8;
                // Snapshot-relative, so there is no view offset: 20 and 45 with the default
                // panelBounds.
                final int gridX = panelBounds[0] + 8 + gapX;
                final int gridY = panelBounds[1] + 8 + 2;
                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        graphics.setColor(6511962);
                        graphics.fillRect(gridX + (gapX * 3 + cell) * i - 4, gridY + (gapY * 3 + cell) * j - 4, cell + 8, cell + 8);
                        graphics.setColor(13024949);
                        graphics.fillRect(gridX + (gapX * 3 + cell) * i - 2, gridY + (gapY * 3 + cell) * j - 2, cell + 4, cell + 4);
                    }
                }
                drawMask |= 0x1;
                mainGame.backImage = null;
                mainGame.loadAnimationSet(44, mainGame.sprites, true);
                // Frame 0 of set 44 is drawn centred before the tiles, so the tiles land on top of
                // it.
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, viewBounds[2] / 2, viewBounds[3] / 2, 0, -1, null);
                // Selection starts at cell 0, and every cell shows its front face.
                packedValue(4, 0, true);
                tileIndices = new byte[9];
                for (int k = 0; k < tileIndices.length; ++k) {
                    tileIndices[k] = (byte)k;
                }
                drawTileGrid(graphics, mainGame.sprites, tileIndices, gridX, gridY, gapX * 3 + cell, gapY * 3 + cell);
                drawMask |= 0x9;
                mainGame.clearKeys();
                statusInts[0] = 0;
                mainGame.refreshScreen();
                boolean browsing = true;
                while (browsing) {
                    playMidi(0);
                    mainGame.pollTouch();
                    final int pressed = mainGame.pollKey();
                    int selected = packedValue(4, 0, false);
                    switch (pressed) {
                        case Canvas.KEY_NUM5: {
                            // Key 5 flips the selected cell between its front tile (tileOrder
                            // index 0..8) and its back tile (index + 9). cellRect holds the cell's
                            // left, top, right and bottom.
                            short[] cellRect = { (short)(selected % 3 * (cell + gapX * 3) + gridX), (short)(selected / 3 * (cell + gapY * 3) + gridY), (short)(selected % 3 * (cell + gapX * 3) + gridX + cell), (short)(selected / 3 * (cell + gapY * 3) + gridY + cell) };
                            // Fronts are slots 0..8 and backs 9..17, so tileIndices / 9 tells
                            // which face is shown. Cell 4 showing slot 4 flips to 13, and showing
                            // 13 flips back to 4.
                            final byte offset = (byte)((tileIndices[selected] / 9 == 0) ? 9 : -9);
                            final int flipped = tileIndices[selected] + offset;
                            // The tile starts one cell height above the cell and falls with speeds
                            // 2, 4, 6, 8, 10. Its offsets are -26, -22, -16, -8 and then +2, so
                            // the drop ends on the fifth frame.
                            short dropY = (short)(cellRect[1] - cell);
                            short dropSpeed = 2;
                            drawMask |= 9;
                            mainGame.refreshScreen();
                            // An empty target slot (18) cancels the flip; the break leaves the
                            // switch after the refresh above.
                            if (tileOrder[flipped] >= 18) {
                                break;
                            }
                            // Drops the flipped tile into its cell.
                            boolean dropping = true;
                            while (dropping) {
                                dropY += dropSpeed;
                                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, cellRect[0], dropY, 1, tileOrder[flipped], cellRect);
                                dropSpeed += 2;
                                if (dropY > cellRect[1]) {
                                    dropping = false;
                                    tileIndices[selected] = (byte)flipped;
                                    // After landing, the full grid is drawn again into the
                                    // snapshot at the exact cell positions, over the last falling
                                    // frame.
                                    drawTileGrid(graphics, mainGame.sprites, tileIndices, gridX, gridY, gapX * 3 + cell, gapY * 3 + cell);
                                }
                                if (dropping) {
                                    drawMask |= 0x9;
                                    mainGame.refreshScreen();
                                    mainGame.sleepFor(50);
                                }
                            }
                            drawMask |= 0x9;
                            break;
                        }
                        case Canvas.KEY_STAR: {
                            mainGame.refreshState();
                            return true;
                        }
                        case GameCanvas.KEY_SOFT_LEFT:
                        case GameCanvas.KEY_FIRE:
                        case Canvas.KEY_POUND: {
                            // tileOrder[tileIndices[selected]] is the screen id of the selected
                            // cell's visible face.
                            openScreen(tileOrder[tileIndices[selected]]);
                            browsing = false;
                            break;
                        }
                        case GameCanvas.KEY_RIGHT: {
                            // Moves along the row and wraps: from cell 2 the step gives 3, which %
                            // 3 == 0 turns into 0. Empty cells are skipped. If the starting cell
                            // is non-empty, the loop at worst returns to it after three steps.
                            do {
                                ++selected;
                                if (selected % 3 == 0) {
                                    selected -= 3;
                                }
                            } while (tileOrder[tileIndices[selected]] >= 18);
                            packedValue(4, selected, true);
                            drawMask |= 0x9;
                            break;
                        }
                        case GameCanvas.KEY_LEFT: {
                            do {
                                --selected;
                                // In Java -1 % 3 is -1, so the selected < 0 test catches the step
                                // left from cell 0, which becomes 2. From cell 3 the step gives 2,
                                // whose remainder of 2 turns it into 5.
                                if (selected % 3 == 2 || selected < 0) {
                                    selected += 3;
                                }
                            } while (tileOrder[tileIndices[selected]] >= 18);
                            packedValue(4, selected, true);
                            drawMask |= 0x9;
                            break;
                        }
                        case GameCanvas.KEY_DOWN: {
                            do {
                                // Walks down the column and wraps past the bottom: 7 + 3 = 10
                                // becomes 1.
                                selected += 3;
                                if (selected > 8) {
                                    selected -= 9;
                                }
                            } while (tileOrder[tileIndices[selected]] >= 18);
                            packedValue(4, selected, true);
                            drawMask |= 0x9;
                            break;
                        }
                        case GameCanvas.KEY_UP: {
                            do {
                                // Wraps past the top: 1 - 3 = -2 becomes 7.
                                selected -= 3;
                                if (selected < 0) {
                                    selected += 9;
                                }
                            } while (tileOrder[tileIndices[selected]] >= 18);
                            packedValue(4, selected, true);
                            drawMask |= 0x9;
                            break;
                        }
                    }
                    mainGame.clearKeys();
                    if (browsing) {
                        mainGame.refreshScreen();
                        mainGame.sleepFor(50);
                    }
                }
                mainGame.clearKeys();
                drawMask |= 0x9;
                mainGame.refreshScreen();
                mainGame.releaseImages(mainGame.sprites);
                break;
            }
            case 3: {
                // State 3 is reached from screens 0 and 1 on level 1 with no save record.
                // startSession takes over and true is returned.
                mainGame.startSession();
                return true;
            }
            case 4: {
                // Every case below follows one pattern. When handleKey reports the screen
                // finished, saveState runs before saveRecordId, so a newly added record's id
                // exists when record 1 is written. Then the state returns to 2 (the grid),
                // drawMask is cleared and the panel field is set to null.
                switch (packedValue(2, 0, false)) {
                    case 15: {
                        if (catchGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            catchGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 2: {
                        if (operatorGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            operatorGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 13: {
                        if (climbGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            climbGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 0: {
                        if (sumsGame.handleKey(key)) {
                            // On level 1 (packed byte 1 = 41) with no save record, saving is
                            // skipped and the state moves to 3. Otherwise the usual save and
                            // return to the grid follow.
                            if (packedValue(1, 0, false) == 41 && savedRecordId == -1) {
                                packedValue(0, 3, true);
                            }
                            else {
                                saveState(0);
                                saveRecordId();
                                packedValue(0, 2, true);
                            }
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            sumsGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 9: {
                        if (pairGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            pairGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 8: {
                        if (chainGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            chainGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 16: {
                        if (paddleGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            paddleGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 5: {
                        if (fallingNumbersGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            fallingNumbersGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 17: {
                        if (digitGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            digitGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 12: {
                        if (arrowGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            arrowGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 10: {
                        if (memoryGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            memoryGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 3: {
                        if (clockGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            clockGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 1: {
                        if (guessGame.handleKey(key)) {
                            // Same level-1 check as screen 0.
                            if (packedValue(1, 0, false) == 41 && savedRecordId == -1) {
                                packedValue(0, 3, true);
                            }
                            else {
                                saveState(0);
                                saveRecordId();
                                packedValue(0, 2, true);
                            }
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            guessGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 7: {
                        if (bubbleGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            bubbleGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 6: {
                        if (blocksGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            blocksGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    case 14: {
                        if (duelGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            duelGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                    // Unlike the other cases, screen 11 does not call playMidi(0) after its key.
                    case 11: {
                        if (soundGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            soundGame = null;
                        }
                        break;
                    }
                    case 4: {
                        if (changeGame.handleKey(key)) {
                            saveState(0);
                            saveRecordId();
                            packedValue(0, 2, true);
                            drawMask = 0;
                            mainGame.showScreen(mainGame);
                            changeGame = null;
                        }
                        playMidi(0);
                        break;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Each tick where statusInts[0] is a multiple of 20, including tick 0, advances packed field
     * 4. Once the field would pass 2, the method returns true without writing. Otherwise it marks
     * the overlay for drawing and returns false. After startPuzzle the field steps 0, 1, 2, and
     * the next due tick returns true.
     */
    protected boolean tickTimer() {
        if (statusInts[0] % 20 == 0) {
            final int next = packedValue(4, 0, false) + 1;
            if (next > 2) {
                return true;
            }
            packedValue(4, next, true);
        }
        drawMask |= 0x8;
        return false;
    }

    /**
     * Writes the player name, year, month, day, avatar, age, tileOrder, levelScores and savedFlags
     * in the order loadState reads them. It adds a new record or overwrites the one at
     * savedRecordId. Returns true once the store write completes. A failed field write is
     * swallowed, and the bytes written up to that point are still stored.
     */
    boolean saveState(final int a) {
        boolean saved = false;
        DataOutputStream dataOutputStream = null;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        dataOutputStream = new DataOutputStream(out);
        try {
            try {
                dataOutputStream.writeUTF(mainGame.playerName);
                dataOutputStream.writeShort(mainGame.year);
                dataOutputStream.writeByte(mainGame.monthValue);
                dataOutputStream.writeByte(mainGame.dayValue);
                dataOutputStream.writeByte(mainGame.avatarIndex);
                dataOutputStream.writeByte(mainGame.playerAge);
                mainGame.writeArray(dataOutputStream, tileOrder, GameCanvas.TYPE_BYTES);
                mainGame.writeArray(dataOutputStream, levelScores, GameCanvas.TYPE_SHORTS);
                dataOutputStream.writeShort(savedFlags);
                // Bits 16..23 of savedFlags go into one byte, matching the << 16 read in
                // loadState.
                dataOutputStream.writeByte(savedFlags >> 16);
            }
            catch (Exception ex) {}
            dataOutputStream.close();
            final byte[] byteArray = out.toByteArray();
            final RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            // A new record's id is kept in savedRecordId; saveRecordId must run afterwards to
            // store it in record 1.
            if (savedRecordId < 0) {
                savedRecordId = recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                recordStore.setRecord(savedRecordId, byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
            saved = true;
        }
        catch (Exception ex2) {}
        return saved;
    }

    /**
     * Writes savedRecordId as a 4-byte int into record 1, or adds it when the store is empty. In a
     * new store that first record gets id 1, which is where readSavedId looks. Exceptions are
     * swallowed.
     */
    void saveRecordId() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            try {
                dataOutputStream.writeInt(savedRecordId);
            }
            catch (Exception ex) {}
            dataOutputStream.close();
            final byte[] byteArray = out.toByteArray();
            final RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {}
    }

    /**
     * Builds the cached snapshot for a screen: the frame, a header band in the screen's colour,
     * per-screen decorations, the score and frame 0 of the set centred. Set 10 + screen is loaded
     * first and released at the end. For ids 0..11 and 15..17, screen indexes levelScores, so it
     * must be below 18.
     */
    protected void drawPanel(final int screen) {
        // The set index follows the screen id: screen 7 loads set 17.
        mainGame.loadAnimationSet(10 + screen, mainGame.sprites, true);
        mainGame.snapshot = Image.createImage(viewBounds[2], viewBounds[3]);
        final Graphics graphics = mainGame.snapshot.getGraphics();
        graphics.setColor(7565683);
        graphics.fillRect(0, 0, viewBounds[2], viewBounds[3]);
        graphics.setColor(16777215);
        graphics.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 8);
        // Every id from 0 to 17 has a header colour here, and screens 0 and 2 share one.
        switch (screen) {
            case 0: {
                graphics.setColor(16765696);
                break;
            }
            case 10: {
                graphics.setColor(12882681);
                break;
            }
            case 1: {
                graphics.setColor(16751186);
                break;
            }
            case 9: {
                graphics.setColor(15724494);
                break;
            }
            case 13: {
                graphics.setColor(3257988);
                break;
            }
            case 3: {
                graphics.setColor(13027270);
                break;
            }
            case 4: {
                graphics.setColor(16243695);
                break;
            }
            case 17: {
                graphics.setColor(16711803);
                break;
            }
            case 2: {
                graphics.setColor(16765696);
                break;
            }
            case 12: {
                graphics.setColor(11400167);
                break;
            }
            case 8: {
                graphics.setColor(13937550);
                break;
            }
            case 11: {
                graphics.setColor(13549237);
                break;
            }
            case 7: {
                graphics.setColor(12508791);
                break;
            }
            case 16: {
                graphics.setColor(16245702);
                break;
            }
            case 6: {
                graphics.setColor(3250943);
                break;
            }
            case 14: {
                graphics.setColor(13017682);
                break;
            }
            case 5: {
                graphics.setColor(13553564);
                break;
            }
            case 15: {
                graphics.setColor(14052715);
                break;
            }
        }
        // The header band starts at y 4 with height viewBounds[3] - 177, the same as in runState's
        // menu snapshots.
        graphics.fillRect(4, 4, viewBounds[2] - 8, viewBounds[3] - 177);
        switch (screen) {
            case 7: {
                graphics.setColor(15198183);
                graphics.fillRect(panelBounds[0] + 1, panelBounds[1] + 1, 121, 148);
                graphics.setColor(13027270);
                graphics.drawRect(panelBounds[0] + 2, panelBounds[1] + 2, 118, 145);
                graphics.setColor(16315384);
                graphics.fillRect(panelBounds[0] + 4, panelBounds[1] + 4, 115, 142);
                final int columnX = panelBounds[0] + 115 + 8;
                int boxY = panelBounds[1] + 1;
                // With the default panelBounds, third is (169 - 2) / 3 = 55. The first box spans y
                // + 1 to y + 55, and the middle sprite sits 73 lower. The second box starts 36
                // further down, at y + 110, and ends at y + 164.
                final int third = (panelBounds[3] - 2) / 3;
                graphics.setColor(9736852);
                // The column width is panelBounds[2] - 125, which is 43 pixels with the default
                // 168.
                graphics.drawRect(columnX, boxY, panelBounds[2] - 115 - 10, third - 1);
                graphics.setColor(11908789);
                graphics.fillRect(columnX + 2, boxY + 2, panelBounds[2] - 115 - 13, third - 4);
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (panelBounds[2] - 115 - 13) / 2 + columnX + 2, boxY + 13, 2, 2, null);
                boxY += third + third / 3;
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (panelBounds[2] - 115 - 13) / 2 + columnX + 2, boxY, 2, 1, null);
                boxY += third / 3 + third / 3;
                graphics.setColor(9736852);
                graphics.drawRect(columnX, boxY, panelBounds[2] - 115 - 10, third - 1);
                graphics.setColor(11908789);
                graphics.fillRect(columnX + 2, boxY + 2, panelBounds[2] - 115 - 13, third - 4);
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (panelBounds[2] - 115 - 13) / 2 + columnX + 2, boxY + 10, 2, 0, null);
                break;
            }
            case 11: {
                graphics.setColor(15195102);
                graphics.fillRect(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);
                graphics.setColor(13026237);
                graphics.fillRect(boardBounds[0] - 2, boardBounds[1] - 2, boardBounds[2] - boardBounds[0] + 4, boardBounds[3] - boardBounds[1] + 4);
                graphics.setColor(16777215);
                // Two lanes of equal height are separated by a 2-pixel gap of the grey backing. A
                // board height of 62 gives two 30-pixel lanes at the top and at top + 32.
                final int laneHeight = (boardBounds[3] - boardBounds[1] - 2) / 2;
                int laneY = boardBounds[1];
                for (int i = 0; i < 2; ++i) {
                    graphics.fillRect(boardBounds[0], laneY, boardBounds[2] - boardBounds[0], laneHeight);
                    laneY += laneHeight + 2;
                }
                break;
            }
            case 12: {
                graphics.setColor(13027270);
                graphics.fillRect(panelBounds[0], boardBounds[3], panelBounds[2], 21);
                graphics.setColor(14052712);
                // Two 1-pixel lines centred on the view, at centre - 46 and centre + 45.
                graphics.fillRect(viewBounds[2] / 2 - 46, panelBounds[1], 1, boardBounds[3] - boardBounds[1]);
                graphics.fillRect(viewBounds[2] / 2 + 46 - 1, panelBounds[1], 1, boardBounds[3] - boardBounds[1]);
                // gap spreads three 28-pixel groups over the board height. Each group holds three
                // 6-pixel ticks at 8-pixel steps, and the groups start gap + 28 apart.
                final int gap = (boardBounds[3] - boardBounds[1] - 14 * 6) / 2;
                int rowY = panelBounds[1];
                graphics.setColor(8487809);
                final int leftX = viewBounds[2] / 2 - 24;
                final int rightX = viewBounds[2] / 2 + 24 - 1;
                final int tickHeight = 6;
                for (int j = 0; j < 3; ++j) {
                    for (int k = 0; k < 3; ++k) {
                        graphics.fillRect(leftX, rowY + 2 + k * (2 + tickHeight), 1, tickHeight);
                        graphics.fillRect(rightX, rowY + 2 + k * (2 + tickHeight), 1, tickHeight);
                    }
                    rowY += gap + 14 * 2;
                }
                break;
            }
            case 3: {
                graphics.setColor(5460562);
                // A 6-pixel dark ring (132 outer and 120 inner diameter) centred on the view, with
                // two 42 x 2 bars near the bottom beneath the two texts[16] labels.
                graphics.fillArc(viewBounds[2] / 2 - 66, viewBounds[3] / 2 - 66, 132, 132, 0, 360);
                graphics.fillRect(viewBounds[2] / 2 - mainGame.charWidth - 4 - 42, viewBounds[3] - 8, 42, 2);
                graphics.fillRect(viewBounds[2] / 2 - 2, viewBounds[3] - 8, 42, 2);
                graphics.setColor(16777215);
                graphics.fillArc(viewBounds[2] / 2 - 60, viewBounds[3] / 2 - 60, 120, 120, 0, 360);
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, viewBounds[2] / 2, viewBounds[3] / 2, 1, -1, null);
                GameCanvas.drawStringAt(mainGame.getLine(mainGame.texts[16], 0), viewBounds[2] / 2 - mainGame.charWidth - 4, viewBounds[3] - mainGame.lineHeight - 8, graphics, 5460562, 5460562);
                GameCanvas.drawStringAt(mainGame.getLine(mainGame.texts[16], 1), viewBounds[2] / 2 + 40, viewBounds[3] - mainGame.lineHeight - 8, graphics, 5460562, 5460562);
                break;
            }
            case 4: {
                graphics.setColor(13027270);
                graphics.drawRect(panelBounds[0], panelBounds[1] + 37, panelBounds[2] - 1, panelBounds[3] - 38);
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (viewBounds[2] / 2 - 57) / 2 + 57, panelBounds[1] + 5, 2, -1, null);
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, viewBounds[2] / 2, panelBounds[1] + panelBounds[3], 1, 0, null);
                break;
            }
            case 1: {
                graphics.setColor(13027270);
                // A 43-pixel band along the bottom, then a horizontally centred 135 x 107 box
                // drawn as a light fill, a border 2 pixels in and a white interior 5 pixels in.
                graphics.fillRect(4, viewBounds[3] - 47, viewBounds[2] - 8, 43);
                graphics.setColor(15198183);
                graphics.fillRect((viewBounds[2] - 135) / 2, viewBounds[3] - 173 + 9, 135, 107);
                graphics.setColor(13027270);
                graphics.drawRect((viewBounds[2] - 135) / 2 + 2, viewBounds[3] - 173 + 11, 130, 102);
                graphics.setColor(16777215);
                graphics.fillRect((viewBounds[2] - 135) / 2 + 5, viewBounds[3] - 173 + 14, 125, 97);
                break;
            }
            case 9: {
                graphics.setColor(15198183);
                // A fixed 119 x 119 square at the board's top-left, surrounded by a 3-pixel
                // border.
                graphics.fillRect(boardBounds[0] - 3, boardBounds[1] - 3, 125, 125);
                graphics.setColor(13027270);
                graphics.drawRect(boardBounds[0] - 2, boardBounds[1] - 2, 122, 122);
                graphics.setColor(16315384);
                graphics.fillRect(boardBounds[0], boardBounds[1], 119, 119);
                break;
            }
            case 10: {
                graphics.setColor(15198183);
                // Same surround as screen 9 but sized from boardBounds, plus a 29-pixel strip 9
                // pixels below the board.
                graphics.fillRect(boardBounds[0] - 3, boardBounds[1] - 3, boardBounds[2] - boardBounds[0] + 6, boardBounds[3] - boardBounds[1] + 6);
                graphics.setColor(13027270);
                graphics.drawRect(boardBounds[0] - 2, boardBounds[1] - 2, boardBounds[2] - boardBounds[0] + 3, boardBounds[3] - boardBounds[1] + 3);
                graphics.setColor(16315384);
                graphics.fillRect(boardBounds[0], boardBounds[1], boardBounds[2] - boardBounds[0], boardBounds[3] - boardBounds[1]);
                graphics.setColor(13027270);
                graphics.fillRect(panelBounds[0], boardBounds[3] + 9, panelBounds[2], 29);
                break;
            }
            case 6: {
                graphics.setColor(15198183);
                graphics.fillRect(panelBounds[0] + 1, panelBounds[1] + 1, 119, panelBounds[3] - 2);
                graphics.setColor(13027270);
                graphics.drawRect(panelBounds[0] + 2, panelBounds[1] + 2, 116, panelBounds[3] - 5);
                graphics.setColor(16315384);
                graphics.fillRect(panelBounds[0] + 4, panelBounds[1] + 4, 113, panelBounds[3] - 8);
                // Same column layout as screen 7 but with a 113-pixel play box. Frame 0 goes in
                // the top box and frames 1 and 2 at y + 74 and y + 92. The bottom box starts at y
                // + 110 and holds frame 3.
                int columnX = panelBounds[0] + 113 + 8;
                int boxY = panelBounds[1] + 1;
                final int third = (panelBounds[3] - 2) / 3;
                graphics.setColor(9736852);
                graphics.drawRect(columnX, boxY, panelBounds[2] - 113 - 10, third - 1);
                graphics.setColor(11908789);
                graphics.fillRect(columnX + 2, boxY + 2, panelBounds[2] - 113 - 13, third - 4);
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (panelBounds[2] - 113 - 13) / 2 + columnX + 2, boxY + 10, 1, 0, null);
                boxY += third + third / 3;
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (panelBounds[2] - 113 - 13) / 2 + columnX + 2, boxY, 1, 1, null);
                boxY += third / 3;
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (panelBounds[2] - 113 - 13) / 2 + columnX + 2, boxY, 1, 2, null);
                boxY += third / 3;
                graphics.setColor(9736852);
                graphics.drawRect(columnX, boxY, panelBounds[2] - 113 - 10, third - 1);
                graphics.setColor(11908789);
                graphics.fillRect(columnX + 2, boxY + 2, panelBounds[2] - 113 - 13, third - 4);
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, (panelBounds[2] - 113 - 13) / 2 + columnX + 2, boxY + 13, 1, 3, null);
                break;
            }
            case 8: {
                mainGame.drawSpriteFromVector(graphics, mainGame.sprites, panelBounds[2] / 2 + panelBounds[0], panelBounds[3] / 2 + panelBounds[1], 1, -1, panelBounds);
                final int stripHeight = 20;
                final int stripY = panelBounds[1] + panelBounds[3] - stripHeight;
                final short stripX = panelBounds[0];
                final short stripWidth = panelBounds[2];
                graphics.setColor(14464666);
                graphics.fillRect(stripX, stripY, stripWidth, stripHeight);
                // Three icons sit across the bottom strip. With width 168, quarter is 42, so they
                // are placed at x + 21, x + 77 and x + 133.
                final int quarter = stripWidth / 4;
                int iconX = stripX + quarter / 2;
                final int iconY = stripY + stripHeight / 2;
                for (int icon = 0; icon < 3; ++icon) {
                    mainGame.drawSpriteFromVector(graphics, mainGame.sprites, iconX, iconY, 3, icon, null);
                    iconX += quarter + quarter / 3;
                }
                break;
            }
            case 13: {
                graphics.setColor(13027270);
                // A 21-pixel strip at y = boardBounds[3] + boardBounds[1] - panelBounds[1], and a
                // 3-pixel divider down the view's centre with a lighter 1-pixel line in its
                // middle.
                graphics.fillRect(panelBounds[0], boardBounds[3] + boardBounds[1] - panelBounds[1], panelBounds[2], 21);
                graphics.setColor(7565683);
                graphics.fillRect(viewBounds[2] / 2 - 1, boardBounds[1], 3, panelBounds[3] - 21);
                graphics.setColor(12631999);
                graphics.fillRect(viewBounds[2] / 2, boardBounds[1], 1, panelBounds[3] - 21);
                break;
            }
            case 14: {
                graphics.setColor(15198183);
                // The board x is shifted left by viewBounds[0], and the 128-wide interior is split
                // into two 63-pixel halves with a 2-pixel gap.
                graphics.fillRect(boardBounds[0] - 3 - viewBounds[0], boardBounds[1] - 3, 134, 134);
                graphics.setColor(13027270);
                graphics.drawRect(boardBounds[0] - 2 - viewBounds[0], boardBounds[1] - 2, 131, 131);
                graphics.setColor(16777215);
                graphics.fillRect(boardBounds[0] - viewBounds[0], boardBounds[1], 128, 63);
                graphics.fillRect(boardBounds[0] - viewBounds[0], boardBounds[1] + 63 + 2, 128, 63);
                graphics.setColor(13027270);
                graphics.fillRect(panelBounds[0], boardBounds[3] + boardBounds[1] - panelBounds[1], panelBounds[2], 21);
                break;
            }
        }
        switch (screen) {
            case 6:
            case 7:
            case 8:
            case 15:
            case 16:
            case 17: {
                mainGame.loadAnimationSet(30, smallDigitSprites, true);
                // Example: a score of 125 draws 5 at centre + 57, 2 at centre + 49 and 1 at centre
                // + 41. A score of 105 still draws its 0 tens digit because tens is 10, and a
                // score of 7 draws only the 7.
                final short score = levelScores[screen];
                final int ones = score % 10;
                final int onesX = viewBounds[2] / 2 + 57;
                final int digitY = viewBounds[3] / 2 - 75;
                drawSmallCounter(graphics, onesX, digitY, ones, false);
                final int tens = score / 10;
                if (tens != 0) {
                    final int tensDigit = tens % 10;
                    final int tensX = viewBounds[2] / 2 + 57 - 8;
                    drawSmallCounter(graphics, tensX, digitY, tensDigit, false);
                    final int hundreds = tens / 10;
                    if (hundreds != 0) {
                        final int hundredsDigit = hundreds % 10;
                        final int hundredsX = tensX - 8;
                        drawSmallCounter(graphics, hundredsX, digitY, hundredsDigit, false);
                    }
                    break;
                }
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11: {
                final int x = viewBounds[2] / 2 + 43;
                final int y = viewBounds[3] / 2 - 85;
                // These screens show the score as uiSprites frame levelScores[screen] + 21 instead
                // of as digits.
                mainGame.drawSpriteFromVector(graphics, mainGame.uiSprites, x, y, levelScores[screen] + 21, -1, null);
                break;
            }
        }
        // Frame 0 of the screen's set goes on last, over the decorations and the score, before the
        // set is released.
        mainGame.drawSpriteFromVector(graphics, mainGame.sprites, viewBounds[2] / 2, viewBounds[3] / 2, 0, -1, null);
        mainGame.releaseImages(mainGame.sprites);
    }
}

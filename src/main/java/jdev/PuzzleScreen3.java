/*
 * Runs three tile-memory minigames, chosen by mode 9, 10 or 11, on top of a shared PuzzleScreen
 * that holds the bounds, counters and drawing and sound helpers, and the slots read and written
 * through packedValue. The constructor sizes the board and builds all ten levels up front.
 * handleKey drives the screen state from idle to an active level to results, and calls playLevel
 * to lay out each level. playLevel runs its timed previews and sound playback itself, with sleeps
 * and forced redraws. paint reads the same state slot, level slot, phase and cursor bytes to draw
 * tiles, markers and feedback. Mode 9 asks for the one repeated pair on a 4x4 grid, mode 10 for
 * the values of hidden tiles after a three-second preview, and mode 11 for a repeat of a
 * played-back sound sequence; each scores elapsed seconds plus a penalty per mistake.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Per-level data sits in parallel Vectors indexed by the level number that packedValue slot 4
 * holds, so each Vector must get exactly one entry per level in the same order.
 */
public class PuzzleScreen3 {
    /**
     * Side in pixels of the square mode 9 board: four cells at a 28-pixel pitch, the first centre
     * 17 in and the last at 101, leaving 18 on the far side.
     */
    static final short BOARD_SIZE = 119;
    static final byte MODE_MEMORY = 9;
    /**
     * Value 2: in the screen state slot it means the results screen; as a phase it marks mode 10's
     * preview and mode 11's playback.
     */
    static final byte STATE_PLAY = 2;
    /**
     * Height of the strip under the mode 10 board where the choice tiles sit; the board bottom is
     * raised by it, and the choices are centred 9 + 14 pixels below the board.
     */
    static final byte BAR_HEIGHT = 29;
    /**
     * Value 1: screen state for an active level; as a phase, the stage where modes 10 and 11
     * accept keys and mode 9 draws its board.
     */
    static final byte STATE_SHOW = 1;
    static final byte MARGIN = 6;
    /**
     * Tile side in pixels, matching the 21-pixel box Tile draws; each spacing formula subtracts n
     * tiles of this size and shares the rest out as equal gaps.
     */
    static final byte CELL_SIZE = 21;
    static final byte ROUND_LIMIT = 7;
    /**
     * Value 0: screen state before the game starts; as a phase, modes 10 and 11 draw every tile
     * face down and mode 9 draws no board.
     */
    static final byte STATE_IDLE = 0;

    protected PuzzleScreen game;
    /**
     * One Tile array per level, appended in level order by the constructor, so the level number
     * from slot 4 indexes it directly.
     */
    private Vector levelCells = new Vector();
    /**
     * In mode 10, one Tile array of answer choices per level; in mode 11, five single Tile buttons
     * for the lower row; mode 9 leaves it empty.
     */
    private Vector extraTiles;
    /**
     * Mode 10 keeps the Tile guesses placed on the current level here, cleared at each level start
     * and on reset; mode 11 keeps one byte[n][1] answer array per level, so the element type
     * depends on the mode.
     */
    private Vector placedItems;
    /**
     * Mode 11 only: per level, the sequence of tile indexes that is played back and must be
     * repeated.
     */
    private Vector answerOrders;
    /**
     * Selection state read differently by each mode: mode 9 holds two cell indexes and the count
     * of cells chosen; mode 10 uses a cell, a choice, a step number and a count of placed guesses;
     * mode 11 holds the highlighted button, the position in the sequence and a bounce flag.
     */
    private byte[] cursor;
    private byte mode;
    /**
     * Maps each board cell to its tile index plus one, so 0 marks an empty cell; playLevel
     * rebuilds it for each level.
     */
    private byte[] placement;
    /**
     * Millisecond timestamp from the first level until the last answer, after which it is
     * overwritten with the elapsed whole seconds used in the score.
     */
    private long startTime;
    /**
     * Counts levels answered wrongly, at most one per level, over the whole game.
     */
    private byte mistakes;
    /**
     * Sub-stage of the current level, compared with the STATE_ constants; paint and handleKey
     * branch on it per mode.
     */
    private byte phase;
    /**
     * -1 hides the verdict; 0 or 1 selects ui sprite 19 or 20 for a right or wrong answer during
     * the 200 ms pause after each level.
     */
    private byte feedbackType;
    private final byte phaseHidden;
    private final byte phaseInput;
    private final byte phasePreview;

    /**
     * Row lengths for mode 10 boards, indexed by tile count minus 3: 3 tiles make one row of 3, 5
     * tiles rows of 3 and 2, and 8 tiles two rows of 4. The mode 9 and mode 11 branches of the
     * constructor replace it.
     */
    byte[][] layout;

    /**
     * Sets the shared board bounds for the mode, then builds all ten levels up front so that
     * playLevel only has to place them. It ends by putting 0 in state slot 3 and starting the
     * puzzle, so the screen begins idle.
     */
    public PuzzleScreen3(PuzzleScreen puzzleScreen, byte mode) {
        this.extraTiles = new Vector();
        this.mistakes = 0;
        this.phaseHidden = 0;
        this.phaseInput = 1;
        this.phasePreview = 2;
        this.phase = STATE_IDLE;
        this.cursor = new byte[3];
        this.placedItems = new Vector();
        this.answerOrders = new Vector();
        this.feedbackType = -1;
        this.layout = new byte[][]{{3}, {2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 4}};
        this.game = puzzleScreen;
        this.mode = mode;
        switch (this.mode) {
            case (byte) 9:
                // Mode 9 centres a fixed 119-pixel square in the panel: for a panel at x 0 and 176
                // wide, the board runs from 28 to 147.
                this.game.boardBounds[0] = (short) (this.game.panelBounds[0] + (this.game.panelBounds[2] - BOARD_SIZE) / 2);
                this.game.boardBounds[1] = (short) (this.game.panelBounds[1] + (this.game.panelBounds[3] - BOARD_SIZE) / 2);
                this.game.boardBounds[2] = (short) (this.game.boardBounds[0] + BOARD_SIZE);
                this.game.boardBounds[3] = (short) (this.game.boardBounds[1] + BOARD_SIZE);
                break;
            case (byte) 10:
                // Mode 10 insets the board 9 pixels on every side and also lifts its bottom by
                // BAR_HEIGHT, leaving the strip where playLevel lines up the choices.
                this.game.boardBounds[0] = (short) (this.game.panelBounds[0] + 9);
                this.game.boardBounds[1] = (short) (this.game.panelBounds[1] + 9);
                this.game.boardBounds[2] = (short) (this.game.panelBounds[0] + this.game.panelBounds[2] - 9);
                this.game.boardBounds[3] = (short) (this.game.panelBounds[1] + this.game.panelBounds[3] - 9 - BAR_HEIGHT);
                break;
            case (byte) 11:
                // Mode 11 insets the board 6 pixels on each side; cellPosition later splits it
                // into two rows.
                this.game.boardBounds[0] = (short) (this.game.panelBounds[0] + 6);
                this.game.boardBounds[1] = (short) (this.game.panelBounds[1] + 6);
                this.game.boardBounds[2] = (short) (this.game.panelBounds[0] + this.game.panelBounds[2] - 6);
                this.game.boardBounds[3] = (short) (this.game.panelBounds[1] + this.game.panelBounds[3] - 6);
                break;
            default:
                break;
        }
        this.game.drawPanel(this.mode);
        switch (this.mode) {
            case (byte) 9:
                // Mode 9 never reads the row table, so it is dropped.
                this.layout = null;
                // Levels grow from 7 to 16 tiles, and 16 is the cell count of the 4x4 grid, so the
                // last level fills every cell.
                for (int i = 0; i < 10; i++) {
                    Tile[] levelTiles = new Tile[i + 7];
                    for (int j = 0; j < levelTiles.length - 1; j++) {
                        levelTiles[j] = new Tile();
                        levelTiles[j].value = (byte) j;
                    }
                    // the last tile repeats one of the others
                    levelTiles[levelTiles.length - 1] = new Tile();
                    // The bound passed is the number of other tiles, which is also the size of
                    // their value range 0 to n-2.
                    levelTiles[levelTiles.length - 1].value = (byte) this.game.randomInt(levelTiles.length - 1);
                    this.levelCells.addElement(levelTiles);
                }
                break;
            case (byte) 10: {
                // Per-level tables for mode 10: the total tiles on the board, how many of them are
                // hidden and must be guessed, and how many choice tiles are offered. handleKey
                // repeats the last two tables, so they must change together.
                byte[] freeNumbers = {3, 3, 3, 4, 4, 5, 5, 6, 7, 8};
                byte[] flaggedNumbers = {1, 2, 2, 2, 2, 2, 3, 2, 2, 2};
                byte[] nCourse = {3, 4, 5, 4, 5, 4, 5, 4, 5, 5};
                for (int i = 0; i < 10; i++) {
                    Tile[] levelTiles = new Tile[freeNumbers[i]];
                    int flagged = flaggedNumbers[i];
                    byte[] courseNums = new byte[nCourse[i]];
                    for (int j = 0; j < levelTiles.length; j++) {
                        levelTiles[j] = new Tile();
                        boolean duplicate;
                        // Redraws until the value differs from every earlier tile on this level,
                        // so each board tile has its own value among 16.
                        do {
                            levelTiles[j].value = (byte) this.game.randomInt(16);
                            duplicate = false;
                            for (int n = 0; n < j; n++) {
                                if (levelTiles[j].value == levelTiles[n].value) {
                                    duplicate = true;
                                    break;
                                }
                            }
                        } while (duplicate);
                        // The first flaggedNumbers[i] tiles built become the hidden ones;
                        // playLevel shuffles positions later, so this order does not show on
                        // screen.
                        if (flagged > 0) {
                            levelTiles[j].flagged = true;
                            boolean present = false;
                            // courseNums stores values plus one so that 0 can mean an empty slot.
                            // Each hidden value goes once into the first empty slot, and each
                            // level's choice count is at least its hidden count, so the choices
                            // always include every hidden tile's value.
                            for (int n = 0; n < courseNums.length; n++) {
                                if (courseNums[n] - 1 == levelTiles[j].value) {
                                    present = true;
                                    break;
                                }
                            }
                            if (!present) {
                                for (int n = 0; n < courseNums.length; n++) {
                                    if (courseNums[n] == 0) {
                                        courseNums[n] = (byte) (levelTiles[j].value + 1);
                                        break;
                                    }
                                }
                            }
                            flagged--;
                        }
                    }
                    this.levelCells.addElement(levelTiles);
                    // fill the remaining slots with distinct random values
                    for (int j = 0; j < courseNums.length; j++) {
                        boolean taken = false;
                        // Hidden values fill the array from slot 0 onward, so checking only
                        // earlier slots also keeps the decoys from repeating a hidden value.
                        if (courseNums[j] <= 0) {
                            boolean duplicate;
                            do {
                                courseNums[j] = (byte) (this.game.randomInt(16) + 1);
                                duplicate = false;
                                for (int n = 0; n < j; n++) {
                                    if (courseNums[j] == courseNums[n]) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                            } while (duplicate);
                        }
                    }
                    // Shuffles the choices: each slot takes a random source index not used yet and
                    // converts it back to a zero-based value. The retry loop ends because one
                    // unused index remains for each slot.
                    Tile[] choices = new Tile[courseNums.length];
                    byte[] used = new byte[courseNums.length];
                    for (int j = 0; j < courseNums.length; j++) {
                        choices[j] = new Tile();
                        int index = this.game.randomInt(courseNums.length);
                        while (used[index] == 1) {
                            index = this.game.randomInt(courseNums.length);
                        }
                        used[index] = 1;
                        choices[j].value = (byte) (courseNums[index] - 1);
                    }
                    this.extraTiles.addElement(choices);
                }
                break;
            }
            case (byte) 11: {
                // In mode 11 the game is played by sound: if sound is off and askConfirm returns
                // false for this prompt, sound is switched on.
                if (!this.game.mainGame.soundOn && !this.game.mainGame.askConfirm("\u662f\u5426\u4e0d\u64ad\u653e\u58f0\u97f3?")) {
                    this.game.mainGame.soundOn = true;
                }
                // Length of the sequence to repeat on each of the ten levels.
                byte[] orderLengths = {3, 3, 3, 4, 4, 4, 5, 5, 5, 5};
                for (int i = 0; i < 10; i++) {
                    // Every level has the same five tiles, with values 0 to 4; only their board
                    // order, set in playLevel, and the sequence change.
                    Tile[] levelTiles = new Tile[5];
                    for (int j = 0; j < levelTiles.length; j++) {
                        levelTiles[j] = new Tile();
                        levelTiles[j].value = (byte) j;
                    }
                    int remaining = orderLengths[i];
                    byte[] order = new byte[remaining];
                    // Fills order from index 0 upward while remaining counts down; the entries are
                    // tile indexes and may repeat.
                    for (; remaining > 0; remaining--) {
                        order[orderLengths[i] - remaining] = (byte) this.game.randomInt(levelTiles.length);
                    }
                    this.answerOrders.addElement(order);
                    this.levelCells.addElement(levelTiles);
                    // Makes one empty answer slot per sequence step, filled by handleKey; layout
                    // is reused here to build it, so after the loop it holds the last level's
                    // array.
                    this.layout = new byte[orderLengths[i]][1];
                    this.placedItems.addElement(this.layout);
                }
                // The five answer buttons sit on row 1, one per column, with values 0 to 4 like
                // the tiles, so a button and the tile of the same value play the same sound.
                for (int j = 0; j < 5; j++) {
                    Tile tile = new Tile();
                    tile.value = (byte) j;
                    tile.position = cellPosition(j, 1, 0);
                    this.extraTiles.addElement(tile);
                }
                break;
            }
            default:
                break;
        }
        this.game.mainGame.loadAnimationSet(30, this.game.smallDigitSprites, true);
        // State slot 3 starts at 0, so paint shows the cursor screen and handleKey waits on
        // tickTimer.
        this.game.packedValue(3, 0, true);
        this.game.startPuzzle();
    }

    /**
     * Lays out one level and runs its intro before returning. It sleeps and forces redraws itself,
     * so it returns only when the level is ready for input, with phase at STATE_SHOW. The Tile
     * objects from the constructor are kept; only their positions and placement change.
     */
    private void playLevel(int level) {
        Tile[] tiles = (Tile[]) this.levelCells.elementAt(level);
        switch (this.mode) {
            case (byte) 9:
                // Phase 0 makes paint skip mode 9's board, so this redraw clears the previous
                // level before the new layout exists.
                this.phase = STATE_IDLE;
                this.game.drawMask |= 9;
                this.game.mainGame.refreshScreen();
                // cursor[0] and cursor[1] are the two chosen cells and cursor[2] how many are
                // chosen. The -1 keeps the second from equalling cell 0, so the first selection is
                // allowed on any cell.
                this.cursor = new byte[3];
                this.cursor[1] = -1;
                this.placement = new byte[16];
                for (int i = 0; i < tiles.length; i++) {
                    // Picks a random free cell for each tile; the retry loop ends because the 16
                    // cells are never fewer than the tiles.
                    int cell = this.game.randomInt(this.placement.length);
                    while (this.placement[cell] > 0) {
                        cell = this.game.randomInt(this.placement.length);
                    }
                    this.placement[cell] = (byte) (i + 1);
                    // The cell index splits into column cell % 4 and row cell / 4: cell 6 gives
                    // column 2, row 1.
                    tiles[i].position = cellPosition(cell % 4, cell / 4, 0);
                }
                this.game.mainGame.sleepFor(200);
                this.phase = STATE_SHOW;
                break;
            case (byte) 10: {
                // Phase STATE_PLAY is the preview: paint shows every board value and hides the
                // choices.
                this.phase = STATE_PLAY;
                // The board has exactly as many cells as tiles, so every cell is filled.
                this.placement = new byte[tiles.length];
                for (int i = 0; i < tiles.length; i++) {
                    int cell = this.game.randomInt(this.placement.length);
                    while (this.placement[cell] > 0) {
                        cell = this.game.randomInt(this.placement.length);
                    }
                    this.placement[cell] = (byte) (i + 1);
                    // The tile count passed as the third argument selects the row table inside
                    // cellPosition.
                    tiles[i].position = cellPosition(cell, 0, this.placement.length);
                }
                Tile[] choices = (Tile[]) this.extraTiles.elementAt(level);
                // Spreads the choices with equal gaps across the panel width: for a 176-wide panel
                // and 4 choices, gap = (176 - 84) / 5 = 18, giving centres at 28, 67, 106 and 145
                // from the panel's left edge.
                short gap = (short) ((this.game.panelBounds[2] - choices.length * CELL_SIZE) / (choices.length + 1));
                for (int i = 0; i < choices.length; i++) {
                    // Centre of the strip below the board: 9 pixels of board inset, then half of
                    // the 29-pixel bar.
                    choices[i].position[1] = (short) (this.game.boardBounds[3] + 9 + 29 / 2);
                    // The 10 turns the left edge of each slot into a tile centre, since tiles are
                    // drawn 10 pixels either side of their position.
                    choices[i].position[0] = (short) (this.game.panelBounds[0] + gap + 10 + i * (CELL_SIZE + gap));
                }
                this.game.drawMask |= 9;
                this.game.mainGame.refreshScreen();
                // Three-second preview, then a short all-hidden frame before play starts.
                this.game.mainGame.sleepFor(3000);
                this.phase = STATE_IDLE;
                this.game.drawMask |= 9;
                this.game.mainGame.refreshScreen();
                this.game.mainGame.sleepFor(200);
                this.phase = STATE_SHOW;
                // cursor[0] is the board cell, cursor[1] the highlighted choice (-1 for none),
                // cursor[2] the step (0 pick a cell, 1 pick a choice, 2 confirm) and cursor[3] the
                // number of guesses placed.
                this.cursor = new byte[4];
                this.cursor[1] = -1;
                // Guesses from the previous level are dropped here, before any input on this
                // level.
                this.placedItems.removeAllElements();
                break;
            }
            case (byte) 11: {
                this.phase = STATE_IDLE;
                this.game.drawMask |= 9;
                this.game.mainGame.refreshScreen();
                // cursor[0] first serves as the playback frame counter and cursor[1] as the
                // sequence step; both come back as 0 for input, where cursor[0] is the highlighted
                // button.
                this.cursor = new byte[3];
                // Five cells for the five tiles, all on row 0.
                this.placement = new byte[5];
                for (int i = 0; i < tiles.length; i++) {
                    int cell = this.game.randomInt(this.placement.length);
                    while (this.placement[cell] > 0) {
                        cell = this.game.randomInt(this.placement.length);
                    }
                    this.placement[cell] = (byte) (i + 1);
                    tiles[i].position = cellPosition(cell, 0, 0);
                }
                this.game.drawMask |= 9;
                this.game.mainGame.refreshScreen();
                this.game.mainGame.sleepFor(200);
                this.phase = STATE_PLAY;
                // Answer slots for this level; their length equals the sequence length.
                byte[][] order = (byte[][]) this.placedItems.elementAt(level);
                this.game.statusInts[0] = 0;
                // Plays the first step at once; the loop below plays the later steps.
                showAnswer(this.cursor[1], level);
                // play back the sequence, one step every few frames
                boolean flag = true;
                while (flag) {
                    // cursor[0] advances on every third frame, and each seventh advance moves on
                    // to the next step, so a step lasts about 20 frames of 50 ms, roughly a second
                    // plus redraw time.
                    if (this.game.statusInts[0] % 3 == 2) {
                        this.cursor[0]++;
                        if (this.cursor[0] > 6) {
                            this.cursor[1]++;
                            this.game.statusInts[0] = 1;
                            // showAnswer ignores the step past the end, so the final increment
                            // plays nothing.
                            showAnswer(this.cursor[1], level);
                            this.game.statusInts[0] = 0;
                            this.cursor[0] = 0;
                            // Setting cursor[1] back to 0 makes the player's answers fill from the
                            // first slot.
                            if (this.cursor[1] > order.length - 1) {
                                flag = false;
                                this.cursor[1] = 0;
                            }
                        }
                    }
                    if (flag) {
                        this.game.drawMask |= 0xb;
                        this.game.mainGame.refreshScreen();
                        this.game.mainGame.sleepFor(50);
                    }
                    this.game.statusInts[0]++;
                }
                // Playback is over; phase STATE_SHOW opens input.
                this.phase = STATE_SHOW;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Plays the sound of the tile at one sequence step of a level, and does nothing for a step
     * past the last one. The check uses the length of the answer-slot array, which the constructor
     * made equal to the sequence length. playWav gets -1 first, as handleKey also does before each
     * sound.
     */
    private void showAnswer(int cursorCount, int levelIndex) {
        if (cursorCount > ((byte[][]) this.placedItems.elementAt(levelIndex)).length - 1) {
            return;
        }
        this.game.playWav(-1);
        Tile[] tiles = (Tile[]) this.levelCells.elementAt(levelIndex);
        byte[] order = (byte[]) this.answerOrders.elementAt(levelIndex);
        this.game.playWav(tiles[order[cursorCount]].value);
    }

    /**
     * Draws from the screen state in slot 3: the idle cursor, the active level for the current
     * mode, or the results sprite. Positions from cellPosition and Tile are board coordinates, so
     * each draw adds viewBounds[0] and viewBounds[1].
     */
    protected void paint(Graphics g) {
        switch (this.game.packedValue(3, 0, false)) {
            case STATE_IDLE:
                this.game.drawCursor(g);
                break;
            case STATE_SHOW: {
                // The level number kept in slot 4, shown one-based by the counter at the panel's
                // top left.
                int pd = this.game.packedValue(4, 0, false);
                Tile[] tiles = (Tile[]) this.levelCells.elementAt(pd);
                this.game.drawSmallCounter(g, this.game.panelBounds[0] + 2 + this.game.viewBounds[0], this.game.viewBounds[1] + this.game.panelBounds[1] + 12, pd + 1, false);
                switch (this.mode) {
                    case (byte) 9:
                        // Every cell is drawn: empty ones as sprite frame 2, filled ones face up
                        // with their value, so all 16 positions show.
                        if (this.phase == STATE_SHOW) {
                            for (int i = 0; i < this.placement.length; i++) {
                                if (this.placement[i] == 0) {
                                    short[] pos = cellPosition(i % 4, i / 4, 0);
                                    this.game.mainGame.drawSpriteFromVector(g, this.game.mainGame.sprites, pos[0] + this.game.viewBounds[0], this.game.viewBounds[1] + pos[1], 2, -1, null);
                                } else {
                                    tiles[this.placement[i] - 1].draw(g);
                                }
                            }
                            // One marker is drawn while choosing the first cell, two after that.
                            // The marker at index cursor[2] is the one being moved and blinks,
                            // shown when statusInts[0] % 4 is 2 or 3; with cursor[2] at 2, both
                            // markers are steady.
                            byte drawCount = (byte) (this.cursor[2] + 1);
                            if (drawCount > 2) {
                                drawCount = 2;
                            }
                            for (int i = 0; i < drawCount; i++) {
                                short[] pos = cellPosition(this.cursor[i] % 4, this.cursor[i] / 4, 0);
                                if (i != this.cursor[2] || this.game.statusInts[0] % 4 >= 2) {
                                    // Markers are nudged 5 pixels left and 5 down from the cell
                                    // centre.
                                    this.game.mainGame.drawSpriteFromVector(g, this.game.mainGame.sprites, pos[0] - 5 + this.game.viewBounds[0], this.game.viewBounds[1] + pos[1] + 5, 1, -1, null);
                                }
                            }
                        }
                        break;
                    case (byte) 10: {
                        Tile[] fitems = (Tile[]) this.extraTiles.elementAt(pd);
                        switch (this.phase) {
                            // Phase 0: board and choices all face down.
                            case STATE_IDLE:
                                for (int i = 0; i < tiles.length; i++) {
                                    tiles[i].drawSelected(g);
                                }
                                for (int i = 0; i < fitems.length; i++) {
                                    fitems[i].drawSelected(g);
                                }
                                break;
                            // During input the hidden tiles stay face down, and the placed
                            // guesses, drawn last, sit 2 pixels off over them.
                            case STATE_SHOW:
                                for (int i = 0; i < tiles.length; i++) {
                                    if (tiles[i].flagged) {
                                        tiles[i].drawSelected(g);
                                    } else {
                                        tiles[i].draw(g);
                                    }
                                }
                                for (int i = 0; i < fitems.length; i++) {
                                    fitems[i].draw(g);
                                }
                                for (int i = 0; i < this.placedItems.size(); i++) {
                                    ((Tile) this.placedItems.elementAt(i)).draw(g);
                                }
                                // The board marker blinks while a cell is being picked (step 0)
                                // and holds still in steps 1 and 2.
                                if (0 != this.cursor[2] || this.game.statusInts[0] % 4 < 2) {
                                    short[] pos = cellPosition(this.cursor[0], 0, tiles.length);
                                    pos[0] -= 5;
                                    pos[1] += 5;
                                    this.game.mainGame.drawSpriteFromVector(g, this.game.mainGame.sprites, pos[0] + this.game.viewBounds[0], this.game.viewBounds[1] + pos[1], 1, -1, null);
                                }
                                // The choice marker appears from step 1 on, blinking in step 1 and
                                // steady in step 2; its x repeats the spacing formula from
                                // playLevel, shifted 5 left and 5 down like the board marker.
                                if (this.cursor[2] > 0 && (1 < this.cursor[2] || this.game.statusInts[0] % 4 < 2)) {
                                    short gap = (short) ((this.game.panelBounds[2] - fitems.length * CELL_SIZE) / (fitems.length + 1));
                                    short[] pos2 = new short[2];
                                    pos2[1] = (short) (this.game.boardBounds[3] + 9 + 29 / 2 + 5);
                                    pos2[0] = (short) (this.game.panelBounds[0] + gap + 10 + this.cursor[1] * (CELL_SIZE + gap) - 5);
                                    this.game.mainGame.drawSpriteFromVector(g, this.game.mainGame.sprites, pos2[0] + this.game.viewBounds[0], this.game.viewBounds[1] + pos2[1], 1, -1, null);
                                }
                                break;
                            // Preview: board values visible, choices face down.
                            case STATE_PLAY:
                                for (int i = 0; i < tiles.length; i++) {
                                    tiles[i].draw(g);
                                }
                                for (int i = 0; i < fitems.length; i++) {
                                    fitems[i].drawSelected(g);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case (byte) 11:
                        // The buttons sit on row 1; the highlighted one bounces while handleKey
                        // runs its short animation with cursor[2] set to 1.
                        for (int i = 0; i < this.extraTiles.size(); i++) {
                            Tile tile = (Tile) this.extraTiles.elementAt(i);
                            if (this.cursor[2] == 1 && i == this.cursor[0]) {
                                tile.drawBouncing(g);
                            } else {
                                tile.draw(g);
                            }
                        }
                        switch (this.phase) {
                            case STATE_IDLE:
                                for (int i = 0; i < tiles.length; i++) {
                                    tiles[i].drawSelected(g);
                                }
                                break;
                            case STATE_SHOW:
                                for (int i = 0; i < tiles.length; i++) {
                                    tiles[i].draw(g);
                                }
                                // Blinking marker over the highlighted button on row 1.
                                if (this.game.statusInts[0] % 4 < 2) {
                                    short[] pos = cellPosition(this.cursor[0], 1, 0);
                                    pos[0] -= 5;
                                    pos[1] += 5;
                                    this.game.mainGame.drawSpriteFromVector(g, this.game.mainGame.sprites, pos[0] + this.game.viewBounds[0], this.game.viewBounds[1] + pos[1], 1, -1, null);
                                }
                                break;
                            case STATE_PLAY: {
                                byte[] order = (byte[]) this.answerOrders.elementAt(pd);
                                for (int i = 0; i < tiles.length; i++) {
                                    // During playback the tile at the current sequence step
                                    // bounces; the tiles have value equal to index, so this is the
                                    // tile whose sound showAnswer plays.
                                    if (order[this.cursor[1]] == i) {
                                        tiles[i].drawBouncing(g);
                                    } else {
                                        tiles[i].draw(g);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The verdict sprite is drawn last, over the horizontal centre of the screen and
                // the vertical centre of the view: 19 for right, 20 for wrong.
                if (this.feedbackType > -1) {
                    this.game.mainGame.drawSpriteFromVector(g, this.game.mainGame.uiSprites, GameCanvas.screenWidth / 2, this.game.viewBounds[1] + this.game.viewBounds[3] / 2, 19 + this.feedbackType, -1, null);
                }
                break;
            }
            case STATE_PLAY:
                // Results: the frame index is statusInts[0] divided by the rating plus one,
                // activeMask holding the rating from the final score; with a rating of 2, the
                // frame advances every 3 counts.
                this.game.mainGame.drawSpriteFromVector(g, this.game.mainGame.sprites, this.game.viewBounds[2] / 2 + this.game.viewBounds[0], this.game.viewBounds[1] + this.game.panelBounds[1] + this.game.panelBounds[3] - 10, this.game.statusInts[0] / (this.game.activeMask + 1), -1, null);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the centre of a board cell in board coordinates as a new two-element array, which
     * callers may change. Mode 9 takes a column and a row, mode 10 a linear index and the tile
     * count, and mode 11 a column and a row.
     */
    private short[] cellPosition(int tileInRow, int tileInColumn, int armorIndex) {
        short[] p = new short[2];
        switch (this.mode) {
            case (byte) 9:
                // Mode 9 uses a 28-pixel pitch (a 21-pixel tile plus a 7-pixel gap) with the first
                // centre 17 in; column 2, row 1 lands at (73, 45) from the board corner.
                p[0] = (short) (17 + tileInRow * 28 + this.game.boardBounds[0]);
                p[1] = (short) (17 + tileInColumn * 28 + this.game.boardBounds[1]);
                break;
            case (byte) 10: {
                // A tile count of 3 to 8 becomes layout row 0 to 5.
                armorIndex -= 3;
                short[] columnWidth = new short[this.layout[armorIndex].length];
                for (int i = 0; i < columnWidth.length; i++) {
                    // A per-row gap spreads the row's tiles evenly: a board 158 wide with 3 tiles
                    // gives (158 - 63) / 4 = 23.
                    columnWidth[i] = (short) ((this.game.boardBounds[2] - this.game.boardBounds[0] - this.layout[armorIndex][i] * CELL_SIZE) / (this.layout[armorIndex][i] + 1));
                }
                short rowHeight = (short) ((this.game.boardBounds[3] - this.game.boardBounds[1] - this.layout[armorIndex].length * CELL_SIZE) / (this.layout[armorIndex].length + 1));
                int row;
                // The linear index counts through row 0 first, then row 1; with 5 tiles (rows of 3
                // and 2), index 3 becomes row 1, column 0.
                if (tileInRow < this.layout[armorIndex][0]) {
                    row = 0;
                } else {
                    row = 1;
                    tileInRow -= this.layout[armorIndex][0];
                }
                // The centre x is gap + 10 + column * (gap + 21); in the 158-wide example, column
                // 2 of a 3-tile row sits at 23 + 10 + 88 = 121.
                p[0] = (short) (columnWidth[row] + 10 + tileInRow * (columnWidth[row] + CELL_SIZE) + this.game.boardBounds[0]);
                p[1] = (short) (rowHeight + 10 + row * (rowHeight + CELL_SIZE) + this.game.boardBounds[1]);
                break;
            }
            case (byte) 11: {
                // The five 21-pixel columns take 105 pixels, and the rest is split into six equal
                // gaps.
                int colWidth = (this.game.boardBounds[2] - this.game.boardBounds[0] - 105) / 6;
                // Each of the two rows gets half the height less 2, and the tile is centred
                // vertically within its half.
                int vGap = ((this.game.boardBounds[3] - this.game.boardBounds[1] - 2) / 2 - CELL_SIZE) / 2;
                p[0] = (short) (colWidth + 10 + tileInRow * (colWidth + CELL_SIZE) + this.game.boardBounds[0]);
                // The row pitch is a whole half: two half-gaps, one tile and the 2 pixels taken
                // out above.
                p[1] = (short) (vGap + 10 + tileInColumn * (vGap * 2 + CELL_SIZE + 2) + this.game.boardBounds[1]);
                break;
            }
            default:
                break;
        }
        return p;
    }

    /**
     * Handles one key per call, 0 meaning no key, according to the screen state in slot 3. It
     * returns true only for fire or # on the results screen, and otherwise repaints when drawMask
     * is set. Level ends, previews and playback run inside this call through playLevel, so it may
     * block for seconds.
     */
    protected boolean handleKey(int keyCode) {
        switch (this.game.packedValue(3, 0, false)) {
            case STATE_IDLE:
                // The game starts once tickTimer returns true, whatever the key. State 1 and level
                // 0 are stored before playLevel, so paint sees the new level during playLevel's
                // redraws.
                if (this.game.tickTimer()) {
                    // Shows this mode's intro line from text group 11.
                    this.game.mainGame.showTextPage(this.game.mainGame.getLine(this.game.mainGame.texts[11], this.mode));
                    this.game.packedValue(3, 1, true);
                    this.game.mainGame.loadAnimationSet(10 + this.mode, this.game.mainGame.sprites, true);
                    // The timer starts before the first level's layout and sleeps, so those count
                    // toward the time score.
                    this.startTime = System.currentTimeMillis();
                    this.game.packedValue(4, 0, true);
                    playLevel(0);
                    this.game.drawMask |= 9;
                }
                break;
            case STATE_SHOW: {
                int level = this.game.packedValue(4, 0, false);
                Tile[] tiles = (Tile[]) this.levelCells.elementAt(level);
                switch (this.mode) {
                    case (byte) 9:
                        if (keyCode != 0) {
                            switch (keyCode) {
                                case GameCanvas.KEY_FIRE:
                                case Canvas.KEY_POUND: {
                                    // Fire or # only judges once both cells are chosen.
                                    if (this.cursor[2] < 2) {
                                        break;
                                    }
                                    this.feedbackType = 0;
                                    // placement holds tile index plus one for each chosen cell, so
                                    // the pair is compared by value; different values count one
                                    // mistake.
                                    if (tiles[this.placement[this.cursor[0]] - 1].value != tiles[this.placement[this.cursor[1]] - 1].value) {
                                        this.mistakes++;
                                        this.feedbackType = 1;
                                    }
                                    this.game.drawMask |= 9;
                                    this.game.mainGame.refreshScreen();
                                    this.game.mainGame.sleepFor(200);
                                    // The level number is stored before the end check, so slot 4
                                    // reaches 10 when the game ends.
                                    level++;
                                    this.game.packedValue(4, level, true);
                                    this.feedbackType = -1;
                                    if (level > this.levelCells.size() - 1) {
                                        // Score is seconds taken plus 10 per mistake: 3 mistakes
                                        // in 95 seconds give 30 + 95 = 125.
                                        this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
                                        int base = this.mistakes * 10;
                                        int total = (int) (base + this.startTime);
                                        // digitTiles turns the total into a result: res[1] minus
                                        // 32 is the rating, kept in levelScores when it beats the
                                        // stored one, and res[0] equal to 1 triggers addTile.
                                        byte[] res = this.game.digitTiles(this.mode, total);
                                        if (res[1] - 32 > this.game.levelScores[this.mode]) {
                                            this.game.levelScores[this.mode] = (short) (res[1] - 32);
                                        }
                                        // Arguments for text 12: seconds, mistakes, penalty,
                                        // total, the rating's line from text group 17, and the
                                        // penalty per mistake as text.
                                        String[] arg = {"" + this.startTime, "" + this.mistakes, "" + base, "" + total, "" + this.game.mainGame.getLine(this.game.mainGame.texts[17], res[1] - 32), "10"};
                                        this.game.activeMask = (byte) (res[1] - 32);
                                        String[] lines = this.game.mainGame.splitLines(this.game.mainGame.formatText(this.game.mainGame.texts[12], arg));
                                        int y = this.game.panelBounds[1] + this.game.mainGame.lineHeight / 2;
                                        // The result text goes into the snapshot image over a
                                        // white fill of the panel, one line per lineHeight, each
                                        // line centred in the view width.
                                        Graphics g = this.game.mainGame.snapshot.getGraphics();
                                        g.setColor(16777215);
                                        g.fillRect(this.game.panelBounds[0], this.game.panelBounds[1], this.game.panelBounds[2], this.game.panelBounds[3]);
                                        for (int i = 0; i < lines.length; i++) {
                                            int x = (this.game.viewBounds[2] - this.game.mainGame.font.stringWidth(lines[i])) / 2 - this.game.mainGame.charWidth / 2;
                                            GameCanvas.drawStringAt(lines[i], x, y, g, 0, 0);
                                            y += this.game.mainGame.lineHeight;
                                        }
                                        if (res[0] == 1) {
                                            this.game.addTile(this.mode);
                                        }
                                        this.game.mainGame.loadAnimationSet(res[1], this.game.mainGame.sprites, true);
                                        this.game.statusInts[0] = 0;
                                        // State 2 shows the results; this break skips playLevel
                                        // for the finished game.
                                        this.game.packedValue(3, 2, true);
                                        this.game.drawMask |= 9;
                                        break;
                                    }
                                    playLevel(level);
                                    break;
                                }
                                case GameCanvas.KEY_RIGHT:
                                    if (this.cursor[2] < 2) {
                                        // Arrow keys move whichever cell is being chosen,
                                        // cursor[cursor[2]], and undo the move if it leaves the
                                        // 4x4 grid or wraps to another row: right from cell 7
                                        // gives 8, and since 8 % 4 == 0 it goes back to 7.
                                        this.cursor[this.cursor[2]]++;
                                        if (this.cursor[this.cursor[2]] <= 15 && this.cursor[this.cursor[2]] % 4 != 0) {
                                            break;
                                        }
                                        this.cursor[this.cursor[2]]--;
                                    }
                                    break;
                                case GameCanvas.KEY_LEFT:
                                    if (this.cursor[2] < 2) {
                                        this.cursor[this.cursor[2]]--;
                                        // Java's remainder of -1 by 4 is -1, so the >= 0 test
                                        // catches the left edge at cell 0, and % 4 == 3 catches it
                                        // on the other rows.
                                        if (this.cursor[this.cursor[2]] >= 0 && this.cursor[this.cursor[2]] % 4 != 3) {
                                            break;
                                        }
                                        this.cursor[this.cursor[2]]++;
                                    }
                                    break;
                                case GameCanvas.KEY_DOWN:
                                    if (this.cursor[2] < 2) {
                                        this.cursor[this.cursor[2]] += 4;
                                        // Down and up step a whole row of 4 and back off if the
                                        // result leaves 0 to 15.
                                        if (this.cursor[this.cursor[2]] > 15) {
                                            this.cursor[this.cursor[2]] -= 4;
                                        }
                                    }
                                    break;
                                case GameCanvas.KEY_UP:
                                    if (this.cursor[2] < 2) {
                                        this.cursor[this.cursor[2]] -= 4;
                                        if (this.cursor[this.cursor[2]] < 0) {
                                            this.cursor[this.cursor[2]] += 4;
                                        }
                                    }
                                    break;
                                case Canvas.KEY_NUM5:
                                    // A pick needs a filled cell and, for the second pick, a cell
                                    // other than the first; the first pick passes with cursor[1]
                                    // at -1, and the second cursor then starts on the first cell.
                                    if (this.cursor[2] < 2 && this.placement[this.cursor[this.cursor[2]]] > 0 && this.cursor[1] != this.cursor[0]) {
                                        this.cursor[2]++;
                                        if (this.cursor[2] == 1) {
                                            this.cursor[1] = this.cursor[0];
                                        }
                                    }
                                    break;
                                case Canvas.KEY_NUM6:
                                    // Key 6 drops both picks but leaves cursor[0] where it was.
                                    this.cursor[2] = 0;
                                    this.cursor[1] = -1;
                                    break;
                                default:
                                    break;
                            }
                            this.game.mainGame.clearKeys();
                        }
                        this.game.drawMask |= 0xb;
                        break;
                    case (byte) 10:
                        // Keys are ignored until playLevel's preview has ended.
                        if (this.phase != STATE_SHOW) {
                            break;
                        }
                        if (keyCode != 0) {
                            // Key 6 clears all placed guesses and the cursor, then carries on into
                            // step 0 at cell 0.
                            if (keyCode == Canvas.KEY_NUM6) {
                                this.placedItems.removeAllElements();
                                this.cursor[3] = 0;
                                this.cursor[2] = 0;
                                this.cursor[1] = -1;
                                this.cursor[0] = 0;
                            }
                            switch (this.cursor[2]) {
                                case 0: {
                                    int column = this.cursor[0];
                                    int row;
                                    // cursor[0] is split into a row and a column using the layout
                                    // row for this tile count, edited, and written back as a
                                    // linear index at the end.
                                    if (column < this.layout[tiles.length - 3][0]) {
                                        row = 0;
                                    } else {
                                        row = 1;
                                        column -= this.layout[tiles.length - 3][0];
                                    }
                                    switch (keyCode) {
                                        case GameCanvas.KEY_RIGHT:
                                            column++;
                                            // Right and left stop at the row ends rather than
                                            // wrapping.
                                            if (column > this.layout[tiles.length - 3][row] - 1) {
                                                column = this.layout[tiles.length - 3][row] - 1;
                                            }
                                            break;
                                        case GameCanvas.KEY_LEFT:
                                            column--;
                                            if (column < 0) {
                                                column = 0;
                                            }
                                            break;
                                        case GameCanvas.KEY_DOWN:
                                            switch (tiles.length) {
                                                // 3 tiles form a single row, so up and down do
                                                // nothing.
                                                case 3:
                                                    break;
                                                // Counts 5 and 7 have a shorter second row: down
                                                // from row 0 only moves to row 1 when the column
                                                // exists there, keeping the column, and down from
                                                // row 1 returns to row 0.
                                                case 5:
                                                case 7:
                                                    if (row == 1) {
                                                        row = 0;
                                                        break;
                                                    }
                                                    if (column < this.layout[tiles.length - 3][0] - 1) {
                                                        row = 1;
                                                    }
                                                    break;
                                                default:
                                                    if (row == 0) {
                                                        row = 1;
                                                    }
                                                    break;
                                            }
                                            break;
                                        case GameCanvas.KEY_UP:
                                            switch (tiles.length) {
                                                case 3:
                                                    break;
                                                case 5:
                                                // Up moves diagonally between the rows: row 1 column
                                                // c goes to row 0 column c + 1, and row 0 column c >
                                                // 0 goes to row 1 column c - 1; with 5 tiles, row 1
                                                // column 1 goes to row 0 column 2.
                                                case 7:
                                                    if (row == 1) {
                                                        row = 0;
                                                        column++;
                                                        break;
                                                    }
                                                    if (column > 0) {
                                                        column--;
                                                        row = 1;
                                                    }
                                                    break;
                                                default:
                                                    // Equal rows (4, 6 and 8 tiles) just switch row and
                                                    // keep the column.
                                                    if (row == 1) {
                                                        row = 0;
                                                    }
                                                    break;
                                            }
                                            break;
                                        case Canvas.KEY_NUM5:
                                            // Only a hidden tile with no guess on it yet opens the
                                            // choice step, which starts at choice 0.
                                            if (tiles[this.placement[this.cursor[0]] - 1].flagged) {
                                                boolean free = true;
                                                for (int i = 0; i < this.placedItems.size(); i++) {
                                                    if (((Tile) this.placedItems.elementAt(i)).index == this.cursor[0]) {
                                                        free = false;
                                                        break;
                                                    }
                                                }
                                                if (free) {
                                                    this.cursor[2] = 1;
                                                    this.cursor[1] = 0;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.cursor[0] = (byte) column;
                                    if (row == 1) {
                                        this.cursor[0] += this.layout[tiles.length - 3][0];
                                    }
                                    break;
                                }
                                case 1: {
                                    // Copies of the constructor's nCourse and flaggedNumbers
                                    // tables; they must match it, or the choice cursor and the
                                    // guess count go out of step with the level.
                                    byte[] courseCounts = {3, 4, 5, 4, 5, 4, 5, 4, 5, 5};
                                    byte[] flaggedCounts = {1, 2, 2, 2, 2, 2, 3, 2, 2, 2};
                                    Tile[] fitems = (Tile[]) this.extraTiles.elementAt(level);
                                    switch (keyCode) {
                                        case GameCanvas.KEY_RIGHT:
                                            this.cursor[1]++;
                                            // Left and right wrap around the choices.
                                            if (this.cursor[1] > courseCounts[level] - 1) {
                                                this.cursor[1] = 0;
                                            }
                                            break;
                                        case GameCanvas.KEY_LEFT:
                                            this.cursor[1]--;
                                            if (this.cursor[1] < 0) {
                                                this.cursor[1] = (byte) (courseCounts[level] - 1);
                                            }
                                            break;
                                        case Canvas.KEY_NUM5: {
                                            Tile item = new Tile();
                                            // A guess copies the chosen value and sits 2 pixels
                                            // off the hidden tile's centre, tagged with its cell
                                            // so the check can find the tile under it.
                                            item.value = fitems[this.cursor[1]].value;
                                            item.position[0] = (short) (tiles[this.placement[this.cursor[0]] - 1].position[0] + 2);
                                            item.position[1] = (short) (tiles[this.placement[this.cursor[0]] - 1].position[1] + 2);
                                            item.index = this.cursor[0];
                                            this.placedItems.addElement(item);
                                            this.cursor[2] = 0;
                                            this.cursor[3]++;
                                            // Once the guesses equal the hidden count, step 2
                                            // waits for confirmation; otherwise the choice marker
                                            // is cleared and the player picks the next cell.
                                            if (this.cursor[3] >= flaggedCounts[level]) {
                                                this.cursor[2] = 2;
                                            } else {
                                                this.cursor[1] = -1;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 2:
                                    switch (keyCode) {
                                        case GameCanvas.KEY_FIRE:
                                        case Canvas.KEY_POUND: {
                                            boolean result = false;
                                            // Any guess whose value differs from the tile in its
                                            // cell makes the level count as one mistake.
                                            for (int i = 0; i < this.placedItems.size(); i++) {
                                                Tile item = (Tile) this.placedItems.elementAt(i);
                                                if (item.value != tiles[this.placement[item.index] - 1].value) {
                                                    result = true;
                                                    break;
                                                }
                                            }
                                            this.feedbackType = 0;
                                            if (result) {
                                                this.mistakes++;
                                                this.feedbackType = 1;
                                            }
                                            this.game.drawMask |= 9;
                                            this.game.mainGame.refreshScreen();
                                            this.game.mainGame.sleepFor(200);
                                            level++;
                                            this.game.packedValue(4, level, true);
                                            this.feedbackType = -1;
                                            if (level > this.levelCells.size() - 1) {
                                                // Scored as in mode 9, with the same 10-second
                                                // penalty per mistake.
                                                this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
                                                int base = this.mistakes * 10;
                                                int total = (int) (base + this.startTime);
                                                byte[] res = this.game.digitTiles(this.mode, total);
                                                if (res[1] - 32 > this.game.levelScores[this.mode]) {
                                                    this.game.levelScores[this.mode] = (short) (res[1] - 32);
                                                }
                                                String[] arg = {"" + this.startTime, "" + this.mistakes, "" + base, "" + total, "" + this.game.mainGame.getLine(this.game.mainGame.texts[17], res[1] - 32), "10"};
                                                this.game.activeMask = (byte) (res[1] - 32);
                                                String[] lines = this.game.mainGame.splitLines(this.game.mainGame.formatText(this.game.mainGame.texts[12], arg));
                                                int y = this.game.panelBounds[1] + this.game.mainGame.lineHeight / 2;
                                                Graphics g = this.game.mainGame.snapshot.getGraphics();
                                                g.setColor(16777215);
                                                g.fillRect(this.game.panelBounds[0], this.game.panelBounds[1], this.game.panelBounds[2], this.game.panelBounds[3]);
                                                for (int i = 0; i < lines.length; i++) {
                                                    // Lines are centred on the clip width of the
                                                    // snapshot's graphics.
                                                    int x = (g.getClipWidth() - this.game.mainGame.font.stringWidth(lines[i])) / 2 - this.game.mainGame.charWidth / 2;
                                                    GameCanvas.drawStringAt(lines[i], x, y, g, 0, 0);
                                                    y += this.game.mainGame.lineHeight;
                                                }
                                                if (res[0] == 1) {
                                                    this.game.addTile(this.mode);
                                                }
                                                this.game.mainGame.loadAnimationSet(res[1], this.game.mainGame.sprites, true);
                                                this.game.statusInts[0] = 0;
                                                this.game.packedValue(3, 2, true);
                                                this.game.drawMask |= 9;
                                                break;
                                            }
                                            if (level == 3) {
                                                int marker = 0;
                                            }
                                            playLevel(level);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            this.game.mainGame.clearKeys();
                        }
                        this.game.drawMask |= 0xb;
                        break;
                    case (byte) 11:
                        if (this.phase == STATE_SHOW) {
                            // Answer slots for this level, filled one per button press in
                            // cursor[1] order.
                            byte[][] playerChoice = (byte[][]) this.placedItems.elementAt(level);
                            if (keyCode != 0) {
                                switch (keyCode) {
                                    case GameCanvas.KEY_RIGHT:
                                        // The highlighted button wraps between 0 and 4.
                                        this.cursor[0]++;
                                        if (this.cursor[0] > 4) {
                                            this.cursor[0] = 0;
                                        }
                                        break;
                                    case GameCanvas.KEY_LEFT:
                                        this.cursor[0]--;
                                        if (this.cursor[0] < 0) {
                                            this.cursor[0] = 4;
                                        }
                                        break;
                                    case Canvas.KEY_NUM5: {
                                        // The pressed button plays its own sound at once; its
                                        // index matches the value of the tile with the same sound.
                                        this.game.playWav(-1);
                                        this.game.playWav(this.cursor[0]);
                                        playerChoice[this.cursor[1]][0] = this.cursor[0];
                                        this.cursor[1]++;
                                        this.game.statusInts[0] = 0;
                                        // bounce the chosen tile for a few frames
                                        int remaining = 6;
                                        this.cursor[2] = 1;
                                        // Six counts, taken on every third frame from
                                        // statusInts[0] = 0, run 17 frames of 50 ms; meanwhile
                                        // cursor[2] = 1 makes paint bounce the highlighted button.
                                        while (remaining > 0) {
                                            this.game.statusInts[0]++;
                                            if (this.game.statusInts[0] % 3 == 2) {
                                                remaining--;
                                            }
                                            this.game.drawMask |= 0xb;
                                            this.game.mainGame.refreshScreen();
                                            this.game.mainGame.sleepFor(50);
                                        }
                                        this.cursor[2] = 0;
                                        // When every slot is filled, the whole answer is checked
                                        // against the sequence values; any difference is one
                                        // mistake for the level.
                                        if (this.cursor[1] > playerChoice.length - 1) {
                                            boolean hasMistakes = false;
                                            byte[] order = (byte[]) this.answerOrders.elementAt(level);
                                            for (int i = 0; i < order.length; i++) {
                                                if (tiles[order[i]].value != playerChoice[i][0]) {
                                                    hasMistakes = true;
                                                }
                                            }
                                            this.feedbackType = 0;
                                            if (hasMistakes) {
                                                this.mistakes++;
                                                this.feedbackType = 1;
                                            }
                                            this.game.drawMask |= 9;
                                            this.game.mainGame.refreshScreen();
                                            this.game.mainGame.sleepFor(200);
                                            level++;
                                            this.game.packedValue(4, level, true);
                                            this.feedbackType = -1;
                                            if (level > this.levelCells.size() - 1) {
                                                this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
                                                // Mode 11 charges 22 seconds per mistake: 2 mistakes
                                                // in 80 seconds score 44 + 80 = 124.
                                                int base = this.mistakes * 22;
                                                int total = (int) (base + this.startTime);
                                                byte[] res = this.game.digitTiles(this.mode, total);
                                                if (res[1] - 32 > this.game.levelScores[this.mode]) {
                                                    this.game.levelScores[this.mode] = (short) (res[1] - 32);
                                                }
                                                String[] arg = {"" + this.startTime, "" + this.mistakes, "" + base, "" + total, "" + this.game.mainGame.getLine(this.game.mainGame.texts[17], res[1] - 32), "22"};
                                                this.game.activeMask = (byte) (res[1] - 32);
                                                String[] lines = this.game.mainGame.splitLines(this.game.mainGame.formatText(this.game.mainGame.texts[12], arg));
                                                int y = this.game.panelBounds[1] + this.game.mainGame.lineHeight / 2;
                                                Graphics g = this.game.mainGame.snapshot.getGraphics();
                                                g.setColor(16777215);
                                                g.fillRect(this.game.panelBounds[0], this.game.panelBounds[1], this.game.panelBounds[2], this.game.panelBounds[3]);
                                                for (int i = 0; i < lines.length; i++) {
                                                    int x = (this.game.viewBounds[2] - this.game.mainGame.font.stringWidth(lines[i])) / 2 - this.game.mainGame.charWidth / 2;
                                                    GameCanvas.drawStringAt(lines[i], x, y, g, 0, 0);
                                                    y += this.game.mainGame.lineHeight;
                                                }
                                                if (res[0] == 1) {
                                                    this.game.addTile(this.mode);
                                                }
                                                this.game.mainGame.loadAnimationSet(res[1], this.game.mainGame.sprites, true);
                                                this.game.statusInts[0] = 0;
                                                this.game.packedValue(3, 2, true);
                                                this.game.drawMask |= 9;
                                                break;
                                            }
                                            // The next level's layout and playback run inside this
                                            // call.
                                            playLevel(level);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                this.game.mainGame.clearKeys();
                            }
                        }
                        this.game.drawMask |= 0xb;
                        break;
                    default:
                        break;
                }
                break;
            }
            case STATE_PLAY:
                // On the results screen, fire or # returns true to the caller; any other key only
                // asks for a redraw.
                switch (keyCode) {
                    case GameCanvas.KEY_FIRE:
                    case Canvas.KEY_POUND:
                        return true;
                    default:
                        this.game.drawMask |= 9;
                        break;
                }
                break;
            default:
                break;
        }
        // One repaint covers whatever the branches above marked.
        if (this.game.drawMask != 0) {
            this.game.mainGame.refreshScreen();
        }
        return false;
    }

    /**
     * One board tile, choice, button or placed guess: position is its centre in board coordinates,
     * value picks its sprite and sound, flagged marks a mode 10 tile to be hidden and guessed, and
     * index records the cell a guess sits on. A negative value draws nothing.
     */
    class Tile {
        short[] position;
        byte index;
        boolean flagged;
        byte value = -1;

        Tile() {
            flagged = false;
            position = new short[2];
            index = -1;
        }

        /**
         * Draws a 21-pixel black square holding a 19-pixel white square, centred on x, y in screen
         * coordinates, then the value's ui sprite on top.
         */
        void drawAt(Graphics g, int x, int y, short[] region) {
            if (value < 0) {
                return;
            }
            g.setColor(0);
            g.fillRect(x - 10, y - 10, 21, 21);
            g.setColor(16777215);
            g.fillRect(x - 10 + 1, y - 10 + 1, 19, 19);
            PuzzleScreen3.this.game.mainGame.drawSpriteFromVector(g, PuzzleScreen3.this.game.mainGame.uiSprites, x, y, value, -1, region);
        }

        /**
         * Face up at the tile's position, shifted by the view origin.
         */
        void draw(Graphics g) {
            drawAt(g, position[0] + PuzzleScreen3.this.game.viewBounds[0], PuzzleScreen3.this.game.viewBounds[1] + position[1], null);
        }

        /**
         * Face down: the same box, but with sprite frame 2 from the mode's sprites in place of the
         * value.
         */
        void drawSelected(Graphics g) {
            if (value < 0) {
                return;
            }
            g.setColor(0);
            g.fillRect(position[0] - 10 + PuzzleScreen3.this.game.viewBounds[0], PuzzleScreen3.this.game.viewBounds[1] + position[1] - 10, 21, 21);
            g.setColor(16777215);
            g.fillRect(position[0] - 10 + 1 + PuzzleScreen3.this.game.viewBounds[0], PuzzleScreen3.this.game.viewBounds[1] + position[1] - 10 + 1, 19, 19);
            PuzzleScreen3.this.game.mainGame.drawSpriteFromVector(g, PuzzleScreen3.this.game.mainGame.sprites, position[0] + PuzzleScreen3.this.game.viewBounds[0], PuzzleScreen3.this.game.viewBounds[1] + position[1], 2, -1, null);
        }

        void drawBouncing(Graphics g) {
            // Vertical bounce from the shared frame counter: statusInts[0] % 4 of 0, 1, 2 and 3
            // gives offsets of -5, 0, 5 and 10, since Java division truncates -21 / 4 to -5.
            byte offset = (byte) ((PuzzleScreen3.this.game.statusInts[0] % 4 - 1) * 21 / 4);
            drawAt(g, position[0] + PuzzleScreen3.this.game.viewBounds[0], PuzzleScreen3.this.game.viewBounds[1] + position[1] + offset, null);
        }
    }
}

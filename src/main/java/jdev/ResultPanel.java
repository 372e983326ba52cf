/*
 * Runs the falling-block game on the panel that PuzzleScreen hosts. The constructor frames the
 * well and leaves the game in phase 0. After that, handleKey is called once per tick with the
 * pressed key or 0 and moves the phases forward. Phase 0 waits for tickTimer, shows the
 * instructions line, resets the score and spawns the first piece. Phase 1 moves, turns and drops
 * the piece through fits, and land commits the piece, clears rows and spawns the next one or ends
 * the game. The board, kind, nextKind, turn and piece fields and packedValue slots 3 and 4 are
 * shared by handleKey, land and paint.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 6: the falling-block game. Pieces of four cells fall into a 10 by 14 well; a full row is
 * removed and scores 1. packedValue(3, ...) holds the phase (0 intro, 1 play, 2 end) and
 * packedValue(4, ...) the score.
 */
public class ResultPanel {
    protected PuzzleScreen game;
    /**
     * Indexes levelScores, the line of texts[11] shown at the start, and animation set 10 + level.
     */
    private byte level;
    /**
     * With 10 columns and 14 rows, the well is 110 by 154 px.
     */
    static final byte cellSize = 11;
    static final byte columns = 10;
    static final byte rows = 14;
    /**
     * The seven pieces (I, O, T, S, Z, J, L) as four {column, row} cells in a box of boxSizes[kind]
     * cells; a turn maps (x, y) to (size - 1 - y, x) inside that box.
     */
    static final byte[][][] shapes = {
        {{0, 1}, {1, 1}, {2, 1}, {3, 1}},
        {{0, 0}, {1, 0}, {0, 1}, {1, 1}},
        {{1, 0}, {0, 1}, {1, 1}, {2, 1}},
        {{1, 0}, {2, 0}, {0, 1}, {1, 1}},
        {{0, 0}, {1, 0}, {1, 1}, {2, 1}},
        {{0, 0}, {0, 1}, {1, 1}, {2, 1}},
        {{2, 0}, {0, 1}, {1, 1}, {2, 1}}
    };
    static final byte[] boxSizes = {4, 2, 3, 3, 3, 3, 3};
    /**
     * Indexed by kind; because board stores kind + 1, paint subtracts 1 before using it here.
     */
    static final int[] colors = {0x00C8F0, 0xF0E000, 0xA000F0, 0x00D000, 0xF00000, 0x0050F0, 0xF0A000};
    /**
     * board[row][column] is 0 when empty, otherwise the kind of the piece that landed there plus 1.
     */
    byte[][] board = new byte[rows][columns];
    byte kind;
    byte nextKind;
    /**
     * Stays 0..3 because handleKey wraps it with % 4, while cellOf already reduces any count
     * modulo 4, so fits(kind, turn + 1, ...) at turn 3 tests turn 0.
     */
    byte turn;
    byte[] piece = new byte[2];

    /**
     * The well bounds are set before drawPanel and before any paint reads boardBounds; the phase
     * is set to 0 before startPuzzle.
     */
    public ResultPanel(PuzzleScreen gm, byte lv) {
        game = gm;
        level = lv;
        // The well sits 4 px inside the panel, BOARD_WIDTH wide, as drawPanel(6) frames it.
        game.boardBounds[0] = (short) (game.panelBounds[0] + 4);
        game.boardBounds[1] = (short) (game.panelBounds[1] + 4);
        game.boardBounds[2] = PuzzleScreen.BOARD_WIDTH;
        // The height loses 4 px at the top and 4 px at the bottom.
        game.boardBounds[3] = (short) (game.panelBounds[3] - 8);
        game.drawPanel(lv);
        game.packedValue(3, 0, true);
        game.startPuzzle();
        game.mainGame.loadAnimationSet(29, game.digitSprites, true);
        game.mainGame.loadAnimationSet(30, game.smallDigitSprites, true);
    }

    /**
     * Cell i of the piece of kind k turned t times, as {column, row} inside its box.
     */
    private int[] cellOf(int k, int t, int i) {
        // A copy, so the turns below never change the shared shapes table.
        int[] cell = {shapes[k][i][0], shapes[k][i][1]};
        // A negative t does no turn, since t % 4 is then below 1.
        for (int j = 0; j < t % 4; j++) {
            int tmp = cell[0];
            // Example: the T cell (1, 0) in a box of 3 goes to (3 - 1 - 0, 1) = (2, 1) after one
            // turn.
            cell[0] = boxSizes[k] - 1 - cell[1];
            cell[1] = tmp;
        }
        return cell;
    }

    /**
     * True when the piece of kind k, turned t times, fits with its box at (x, y): every cell
     * inside the well and on an empty board cell.
     */
    boolean fits(int k, int t, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int[] cell = cellOf(k, t, i);
            int cx = cell[0] + x;
            int cy = cell[1] + y;
            // The bounds are tested before board is indexed, so a cell outside the well returns
            // false instead of throwing.
            if (cx < 0 || cx >= columns || cy < 0 || cy >= rows || board[cy][cx] != 0) return false;
        }
        return true;
    }

    /**
     * The waiting piece enters at the top centre and a new one waits. False when it cannot enter.
     */
    private boolean spawn() {
        kind = nextKind;
        // nextKind is replaced only after kind has taken it, so the preview always shows the piece
        // that comes next.
        nextKind = (byte) game.randomInt(shapes.length);
        turn = 0;
        piece[0] = (byte) ((columns - boxSizes[kind]) / 2);
        piece[1] = 0;
        // The piece takes its place even when it does not fit; the caller ends the game on false.
        return fits(kind, turn, piece[0], piece[1]);
    }

    /**
     * The piece joins the board, full rows are removed, each scoring 1 (capped at 999), and the
     * next piece enters. A piece that cannot enter ends the game.
     */
    private void land() {
        // Writes without bounds checks, which relies on the current position having passed fits.
        for (int i = 0; i < 4; i++) {
            int[] cell = cellOf(kind, turn, i);
            board[piece[1] + cell[1]][piece[0] + cell[0]] = (byte) (kind + 1);
        }
        int score = game.packedValue(4, 0, false);
        // Scans from the bottom up so that rows shifted down by a clear are still ahead of the
        // scan.
        for (int r = rows - 1; r >= 0; r--) {
            boolean full = true;
            for (int c = 0; c < columns; c++) {
                if (board[r][c] == 0) full = false;
            }
            if (full) {
                // The rows above move down one; the same row is tested again.
                for (int m = r; m > 0; m--) board[m] = board[m - 1];
                // Row 0 needs a fresh array; without it rows 0 and 1 would share one array after
                // the shift.
                board[0] = new byte[columns];
                // Cancels the loop's r--. Example: with rows 12 and 13 full, row 13 is cleared,
                // the old row 12 drops into 13, is tested again and cleared, and the score rises
                // by 2.
                r++;
                score++;
            }
        }
        if (score > 999) score = 999;
        game.packedValue(4, score, true);
        // The score is written before spawn is tried, so the final score also counts the rows
        // cleared by the last piece.
        if (!spawn()) {
            // The best score for this level is saved only when the game ends, and only when the
            // new score is higher.
            if (score > game.levelScores[level]) {
                game.levelScores[level] = (short) score;
            }
            game.packedValue(3, 2, true);
            // Any nonzero drawMask makes handleKey call refreshScreen at its end.
            game.drawMask |= 11;
            // Drops pending keys, so a key pressed during play is not taken in the end phase.
            game.mainGame.clearKeys();
        }
    }

    /**
     * x and y are the pixel position of the box's top-left corner; each cell is offset by cellSize
     * per column and row.
     */
    private void drawPiece(Graphics g, int k, int t, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int[] cell = cellOf(k, t, i);
            drawCell(g, k, x + cell[0] * cellSize, y + cell[1] * cellSize);
        }
    }

    /**
     * Draws an 11 px black square with a 9 px coloured square inside it, which leaves a 1 px black
     * outline.
     */
    private void drawCell(Graphics g, int k, int x, int y) {
        g.setColor(0x000000);
        g.fillRect(x, y, cellSize, cellSize);
        g.setColor(colors[k]);
        g.fillRect(x + 1, y + 1, cellSize - 2, cellSize - 2);
    }

    void paint(Graphics g) {
        // The same phase value that handleKey steps through chooses what is drawn.
        switch (game.packedValue(3, 0, false)) {
            case 0:
                game.drawCursor(g);
                break;
            case 1: {
                // Centres the 110 px well inside boardBounds' width and shifts it by the view
                // origin; a board 4 px wider than 110 gets 2 px on each side.
                int x0 = game.boardBounds[0] + (game.boardBounds[2] - columns * cellSize) / 2 + game.viewBounds[0];
                int y0 = game.boardBounds[1] + (game.boardBounds[3] - rows * cellSize) / 2 + game.viewBounds[1];
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        if (board[r][c] > 0) drawCell(g, board[r][c] - 1, x0 + c * cellSize, y0 + r * cellSize);
                    }
                }
                // Drawn after the board, so the falling piece covers any cells under it.
                drawPiece(g, kind, turn, x0 + piece[0] * cellSize, y0 + piece[1] * cellSize);
                // The side column: the next piece in the top box, then score and speed level
                // beside the two labels.
                int x = game.panelBounds[0] + PuzzleScreen.BOARD_WIDTH + 8 + game.viewBounds[0];
                int y = game.viewBounds[1] + game.panelBounds[1] + 1;
                int w = game.panelBounds[2] - PuzzleScreen.BOARD_WIDTH - 10;
                // The side column is split into thirds of the panel height: the preview box fills
                // the first third, and the counters follow h / 3 apart.
                int h = (game.panelBounds[3] - 2) / 3;
                // The piece is always drawn unturned, centred in a box boxSizes[nextKind] cells
                // wide and two cells high.
                drawPiece(g, nextKind, 0, x + (w - boxSizes[nextKind] * cellSize) / 2, y + (h - 2 * cellSize) / 2);
                y += h + h / 3;
                game.drawSmallCounter(g, x + w - 2, y + 10, game.packedValue(4, 0, false), true);
                y += h / 3;
                game.drawSmallCounter(g, x + w - 2, y + 10, speedLevel(), true);
                break;
            }
            case 2:
                String s = "游戏结束";
                // Starts the text two character widths left of the screen centre, which centres
                // its four characters.
                int gox = GameCanvas.screenWidth / 2 - 2 * game.mainGame.charWidth;
                g.setColor(0x000000);
                // The black rectangle is 1 px larger on every side than the white one drawn next,
                // which gives a 1 px frame around the text.
                g.fillRect(gox - 3, game.viewBounds[1] + game.viewBounds[3] / 2 - 3, game.mainGame.charWidth * 4 + 6, game.mainGame.font.getHeight() + 6);
                g.setColor(0xffffff);
                g.fillRect(gox - 2, game.viewBounds[1] + game.viewBounds[3] / 2 - 2, game.mainGame.charWidth * 4 + 4, game.mainGame.font.getHeight() + 4);
                GameCanvas.drawStringAt(s, gox, game.viewBounds[1] + game.viewBounds[3] / 2, g, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * One level per ten cleared rows, 0 to 9.
     */
    private int speedLevel() {
        // Example: a score of 37 gives level 3, and any score from 90 up gives 9.
        return Math.min(9, game.packedValue(4, 0, false) / 10);
    }

    /**
     * Called once per tick with the key or 0. It returns true only in the end phase on fire or
     * pound; every other path returns false.
     */
    protected boolean handleKey(int key) {
        switch (game.packedValue(3, 0, false)) {
            case 0:
                if (game.tickTimer()) {
                    game.mainGame.showTextPage(game.mainGame.getLine(game.mainGame.texts[11], level));
                    game.packedValue(3, 1, true);
                    game.mainGame.loadAnimationSet(10 + level, game.mainGame.sprites, true);
                    game.packedValue(4, 0, true);
                    // Seeded before spawn, because spawn takes nextKind as the current piece.
                    nextKind = (byte) game.randomInt(shapes.length);
                    spawn();
                    game.drawMask |= 11;
                }
                break;
            case 1:
                if (key != 0) {
                    switch (key) {
                        case GameCanvas.KEY_LEFT:
                            if (fits(kind, turn, piece[0] - 1, piece[1])) piece[0]--;
                            break;
                        case GameCanvas.KEY_RIGHT:
                            if (fits(kind, turn, piece[0] + 1, piece[1])) piece[0]++;
                            break;
                        case GameCanvas.KEY_UP:
                        case Canvas.KEY_NUM5:
                            // The turn is refused when any turned cell would leave the well or
                            // overlap a filled cell; the piece is never shifted to make room.
                            if (fits(kind, turn + 1, piece[0], piece[1])) turn = (byte) ((turn + 1) % 4);
                            break;
                        case GameCanvas.KEY_DOWN:
                            if (fits(kind, turn, piece[0], piece[1] + 1)) piece[1]++;
                            else land();
                            break;
                        default:
                            break;
                    }
                    // Keys are cleared after each one is handled, so one press acts once.
                    game.mainGame.clearKeys();
                }
                // The piece falls one row every 10 ticks at level 0 and every tick at level 9.
                if (game.packedValue(3, 0, false) == 1 && game.statusInts[0] % (10 - speedLevel()) == 0) {
                    if (fits(kind, turn, piece[0], piece[1] + 1)) piece[1]++;
                    else land();
                }
                game.drawMask |= 11;
                break;
            case 2:
                switch (key) {
                    case GameCanvas.KEY_FIRE:
                    case Canvas.KEY_POUND:
                        return true;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Repaints only when some step above set a drawMask bit.
        if (game.drawMask != 0) game.mainGame.refreshScreen();
        return false;
    }
}

/*
 * Runs a best-of-five charge-and-release duel between the player and a scripted opponent, drawn
 * onto the board area of a shared PuzzleScreen. The constructor lays out the board and rolls a
 * target level and an opponent score for each round ahead of time. handleKey advances the duel one
 * step per call: it reads the match phase from PHASE_SLOT and the round index from slot 4 of the
 * screen's packed values, moves both bars, and settles each round. paint draws whatever state
 * handleKey left behind.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class DuelPanel {

    /**
     * Shared screen that holds the bounds arrays, the packed phase and round slots, drawMask and
     * the random source; every method reads and writes through it.
     */
    protected PuzzleScreen game;
    private byte screenId;
    static final short CELL_SIZE = 128;
    private final byte STATE_IDLE = 0;
    private final byte STATE_ACTIVE = 1;
    private final byte STATE_DONE = 2;
    /**
     * Caps charge[0], so the highest player score is 30 * 3 = 90.
     */
    static final byte MAX_CHARGE = 30;
    /**
     * One slot per possible win: 0 is empty, 1 is a player win and 2 is an opponent win; the value
     * minus one indexes colors.
     */
    byte[] marks = new byte[5];
    /**
     * Per-round level from 0 to 2, used as an index into levelValues.
     */
    byte[] levels = new byte[5];
    /**
     * scores[round][0] is the player's released score and scores[round][1] is the opponent's
     * pre-rolled score.
     */
    byte[][] scores = new byte[5][2];
    /**
     * Target per level: 36, 54 or 72; a score above the target is a bust.
     */
    byte[] levelValues = new byte[]{36, 36 + 18, 36 + 18 * 2};
    /**
     * Pixel height of each side's bar, which rises by one per call toward the scaled score.
     */
    byte[] barPositions = new byte[2];
    byte[] lastPositions = new byte[2];
    /**
     * Player's press counter and opponent's animated counter; each also offsets that side's charge
     * sprite.
     */
    byte[] charge = new byte[2];
    static final byte PANEL_PAD = 21;
    static final byte OFFSET_X = 47;
    static final byte ROW_OFFSET = 64;
    /**
     * A bar taller than this is a bust.
     */
    static final byte BAR_LIMIT = 46;
    static final int[] colors = new int[]{0xFFEA00, 0xFC3131};
    static final byte PHASE_SLOT = 3;
    /**
     * Bar pixels per score point, times 1000, so that the round's target maps to BAR_LIMIT; for
     * level 0 it is 46000 / 36 = 1277.
     */
    int timeScale = 0;
    /**
     * 0 is waiting, 1 is charging, -1 is the bar rising and -2 is a bust with the bar dropping.
     */
    byte[] barStates = new byte[2];
    /**
     * Set to 1 once a side's bar has stopped; this enables its score text and counts toward
     * settling the round.
     */
    byte[] showResult = new byte[2];

    public DuelPanel(PuzzleScreen screen, byte screenId) {
        game = screen;
        this.screenId = screenId;
        // Centers the board horizontally in the panel, shifted by viewBounds[0]; vertically,
        // PANEL_PAD is left below it for the marks row.
        game.boardBounds[0] = (short) (game.panelBounds[0] + (game.panelBounds[2] - CELL_SIZE) / 2 + game.viewBounds[0]);
        game.boardBounds[1] = (short) (game.panelBounds[1] + (game.panelBounds[3] - CELL_SIZE - PANEL_PAD) / 2);
        game.boardBounds[2] = (short) (game.boardBounds[0] + CELL_SIZE);
        game.boardBounds[3] = (short) (game.boardBounds[1] + CELL_SIZE);
        game.drawPanel(screenId);
        byte d;
        // Rolls all five rounds up front: a level, plus an opponent score as a percentage near 100
        // of that level's target. For example, d = 105 at level 1 gives 105 * 54 / 100 = 56, which
        // is a bust.
        for (int a = 0; a < levels.length; a++) {
            levels[a] = (byte) game.randomInt(3);
            d = (byte) (100 + ((game.randomInt(2) == 0) ? 1 : -1) * game.randomInt(10));
            scores[a][1] = (byte) (d * levelValues[levels[a]] / 100);
        }
        // The phase starts idle, and handleKey moves it on.
        game.packedValue(PHASE_SLOT, 0, true);
        game.startPuzzle();
    }

    protected void paint(Graphics g) {
        switch (game.packedValue(PHASE_SLOT, 0, false)) {
            case STATE_IDLE:
                game.drawCursor(g);
                break;
            case STATE_ACTIVE:
                // Round index kept in packed slot 4 by handleKey.
                int p = game.packedValue(4, 0, false);
                short x = (short) (GameCanvas.screenWidth / 2 - OFFSET_X);
                // The player's row; the opponent's row sits ROW_OFFSET lower.
                short y = (short) (game.viewBounds[1] + game.boardBounds[1] + ROW_OFFSET - 1 - 2);
                // Draws a cap sprite at the top of the bar, then fills the column below it down to
                // the base with color 255 (pure blue).
                game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, x, y - barPositions[0], 8, 0, null);
                g.setColor(255);
                g.fillRect(x - 7, y - barPositions[0], 14, barPositions[0]);

                int w = 0;
                // Board rectangle in screen coordinates, so each charge sprite sliding out past a
                // board edge is cut off at that edge.
                short[] clip = {game.boardBounds[0], (short) (game.viewBounds[1] + game.boardBounds[1]), game.boardBounds[2], (short) (game.viewBounds[1] + game.boardBounds[3])};
                game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, x, y, levels[p] + 2, -1, null);
                w = (game.boardBounds[2]);
                // The player's charge sprite moves right from the board's right edge by charge[0];
                // the opponent's moves left from the left edge by charge[1].
                game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, w + charge[0], y, 1, 0, clip);

                x = (short) (GameCanvas.screenWidth / 2 + OFFSET_X);
                y = (short) (game.viewBounds[1] + game.boardBounds[1] + ROW_OFFSET + ROW_OFFSET - 2);
                game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, x, y - barPositions[1], 8, 0, null);
                g.fillRect(x - 7, y - barPositions[1], 14, barPositions[1]);

                game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, x, y, levels[p] + 5, -1, null);
                w = game.boardBounds[0];
                game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, w - charge[1], y, 1, 1, clip);

                // Once a side's bar has stopped, its score is shown above its row, replaced by the
                // bust label when it exceeds the round's target.
                if (showResult[0] == 1) {
                    String tt = (scores[p][0]) + "";
                    if ((scores[p][0]) > levelValues[levels[p]]) {
                        tt = "爆了";
                    }
                    w = (short) (game.mainGame.font.stringWidth(tt));
                    x = (short) (GameCanvas.screenWidth / 2 - w);
                    y = (short) (game.viewBounds[1] + game.boardBounds[1] + ROW_OFFSET - 33);
                    game.mainGame.drawStringAt(tt, x, y, g, 0xFF0000, 255);
                }

                if (showResult[1] == 1) {
                    String tt = (scores[p][1]) + "";
                    if ((scores[p][1]) > levelValues[levels[p]]) {
                        tt = "爆了";
                    }
                    w = (short) (game.mainGame.font.stringWidth(tt));
                    x = (short) (GameCanvas.screenWidth / 2 - w);
                    y = (short) (game.viewBounds[1] + game.boardBounds[1] + ROW_OFFSET + ROW_OFFSET + 2 - 33);
                    game.mainGame.drawStringAt(tt, x, y, g, 0xFF0000, 255);
                }                

                // Marks row: five slots spaced one sixth of the panel width apart, placed below
                // the board.
                w = (short) (game.panelBounds[2] / 6);
                x = (short) (game.panelBounds[0] + w + game.viewBounds[0]);
                y = (short) (game.viewBounds[1] + game.boardBounds[3] + game.boardBounds[1] - game.panelBounds[1] + 10);

                for (int a = 0; a < marks.length; a++) {
                    if (marks[a] > 0) {
                        g.setColor(colors[marks[a] - 1]);
                        g.fillRect(x - 8, y - 8, 16, 17);
                    }
                    int i = a;
                    // Mirrors the sprite frames so the five slots use frames 0, 1, 2, 1, 0.
                    switch (a) {
                        case 3:
                            i = 1;
                            break;
                        case 4:
                            i = 0;
                            break;
                    }
                    game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, x, y, 9, i, null);
                    x += w;
                }
                break;
            case STATE_DONE:
                // The middle slot is only filled by the side that reaches a third win, so a 1
                // there means the player won.
                String msg = marks[2] == 1 ? "你赢了" : "你输了";
                // The box is sized for four characters and centered, with a 1-pixel black border
                // around a white fill.
                w = GameCanvas.screenWidth / 2 - 2 * game.mainGame.charWidth;
                g.setColor(0);
                g.fillRect(w - 3, game.viewBounds[3] / 2 - 3, 4 * game.mainGame.charWidth + 6, game.mainGame.font.getHeight() + 6);
                g.setColor(0xFFFFFF);
                g.fillRect(w - 2, game.viewBounds[3] / 2 - 2, 4 * game.mainGame.charWidth + 4, game.mainGame.font.getHeight() + 4);
                game.mainGame.drawStringAt(msg, w, game.viewBounds[3] / 2, g, 0, 0);
                break;
        }
    }

    protected boolean handleKey(int key) {
        switch (game.packedValue(PHASE_SLOT, 0, false)) {
            case STATE_IDLE:
                // Nothing starts until the screen's timer reports true.
                if (game.tickTimer()) {
                    game.mainGame.showTextPage(game.mainGame.getLine(game.mainGame.texts[0x0b], screenId));
                    game.packedValue(PHASE_SLOT, STATE_ACTIVE, true);
                    game.mainGame.loadAnimationSet(10 + screenId, game.mainGame.sprites, true);
                    game.packedValue(4, 0, true);
                    barPositions[0] = 0;
                    barPositions[1] = 0;
                    lastPositions[0] = barPositions[0];
                    lastPositions[1] = barPositions[1];
                    charge[0] = 0;
                    charge[1] = 0;
                    timeScale = (1000 * BAR_LIMIT) / levelValues[levels[0]];
                    game.drawMask |= 9;
                }
                break;
            case STATE_ACTIVE:
                int p = game.packedValue(4, 0, false);
                switch (key) {
                    // Each call with 5 held, before release, charges by one up to MAX_CHARGE.
                    // After release barStates[0] is negative, so 5 is ignored until the round
                    // resets.
                    case Canvas.KEY_NUM5: //启动
                        if (barStates[0] >= 0) {
                            barStates[0] = 1;
                            charge[0]++;
                            if (charge[0] > MAX_CHARGE) {
                                charge[0] = MAX_CHARGE;
                            }
                        }
                        break;
                    // Any other key while charging releases the charge, for example 18 charges
                    // give a score of 18 * 3 = 54.
                    default:
                        if (barStates[0] == 1) {
                            barStates[0] = -1;
                            scores[p][0] = (byte) (charge[0] * 3);
                            charge[0] = 0;
                        }
                }
                // The bar climbs toward score * timeScale / 1000. At level 1, timeScale is 851: a
                // score of 54 gives 45 pixels and stops under the limit, while 60 gives 51, passes
                // 46 and switches to bust.
                if (barStates[0] == -1) {                    
                    int scoreTarget = scores[p][0] * timeScale / 1000;
                    if (barPositions[0] > BAR_LIMIT) {
                        showResult[0] = 1;
                        barStates[0] = -2;
                    }
                    if (barPositions[0] < scoreTarget) {
                        barPositions[0]++;
                    } else {
                        showResult[0] = 1;
                    }
                }

                // A busted bar falls 2 per call; an odd height overshoots to -1 and is clamped to
                // 0 on the next call.
                if (barStates[0] == -2) {
                    if (barPositions[0] > 0) {
                        barPositions[0] -= 2;
                    } else {
                        barPositions[0] = 0;
                    }
                }

                // The opponent is scripted: it counts up to a third of its pre-rolled score,
                // releases, then rises or busts by the same rules as the player.
                switch (barStates[1]) {
                    case 0:
                        byte top = (byte) (scores[p][1] / 3);
                        if (charge[1] < top) {
                            charge[1]++;
                        } else {
                            barStates[1] = 1;
                        }
                        break;
                    case 1:
                        barStates[1] = -1;
                        charge[1] = 0;
                        break;
                    case -2:
                        if (barPositions[1] > 0) {
                            barPositions[1] -= 2;
                        } else {
                            barPositions[1] = 0;
                        }
                        break;
                    case -1:
                        int scoreTarget = scores[p][1] * timeScale / 1000;
                        if (barPositions[1] > BAR_LIMIT) {
                            showResult[1] = 1;
                            barStates[1] = -2;
                        }
                        if (barPositions[1] < scoreTarget) {
                            barPositions[1]++;
                        } else {
                            showResult[1] = 1;
                        }
                        break;
                }

                // The round settles only when each side has either stopped within the limit or
                // busted with its bar back at 0.
                if (((showResult[0] == 1 && barStates[0] != -2) || (barPositions[0] == 0 && barStates[0] == -2))
                    && ((showResult[1] == 1 && barStates[1] != -2) || (barPositions[1] == 0 && barStates[1] == -2))) {
                    // Distance below the target; a negative value means a bust.
                    int scoreLimit0 = levelValues[levels[p]] - scores[p][0];
                    int scoreLimit1 = levelValues[levels[p]] - scores[p][1];
                    // If both sides bust or their distances are equal, the same round is replayed
                    // with a freshly rolled opponent score; the player's old score is overwritten
                    // at the next release.
                    if((scoreLimit0 < 0 && scoreLimit1 < 0) || scoreLimit0 == scoreLimit1){
                        barPositions[0] = 0;
                        barPositions[1] = 0;
                        lastPositions[0] = barPositions[0];
                        lastPositions[1] = barPositions[1];
                        barStates[0] = 0;
                        barStates[1] = 0;
                        showResult[0] = 0;
                        showResult[1] = 0;
                        scores[p][1] = (byte) (100 + ((game.randomInt(2) == 0) ? 1 : -1) * game.randomInt(10));
                        scores[p][1] = (byte) (scores[p][1] * levelValues[levels[p]] / 100);
                        timeScale = (1000 * BAR_LIMIT) / levelValues[levels[p]];
                    } else {
                        int winner = 0;
                        // The opponent wins if it is not bust and strictly closer, or if the
                        // player busted. For example, with target 54, player 51 (distance 3) and
                        // opponent 56 (distance -2), the player wins.
                        if(scoreLimit1 >= 0 && scoreLimit1 < scoreLimit0 || scoreLimit0 < 0) {
                            winner = 1;
                        }
                        // The player fills slots 0, 1, 2 and the opponent fills 4, 3, 2, each
                        // taking the first empty slot in its own order, so the middle slot goes to
                        // whoever first has three wins.
                        byte[][] bot = new byte[][]{
                            {0, 1, 2}, {4, 3, 2}};
                        for (byte d = 0; d < bot[winner].length; d++) {
                            if (marks[bot[winner][d]] == 0) {
                                marks[bot[winner][d]] = (byte) (winner + 1);
                                break;
                            }
                        }
                        // Redraws and pauses 200 ms so the new mark is visible before play
                        // continues.
                        game.drawMask |= 11;
                        game.mainGame.refreshScreen();
                        game.mainGame.sleepFor(200);
                        // The match is over; a player win calls addTile, and pending keys are
                        // cleared before the result screen.
                        if (marks[2] > 0) {
                            if (marks[2] == 1) {
                                game.addTile(screenId);
                            }
                            game.packedValue(PHASE_SLOT, STATE_DONE, true);
                            game.drawMask |= 11;
                            game.mainGame.clearKeys();
                        } else {
                            // Moves to the next round. p never passes 4, because five decided
                            // rounds always give one side three wins.
                            p++;
                            game.packedValue(4, p, true);

                            barPositions[0] = 0;
                            barPositions[1] = 0;
                            lastPositions[0] = barPositions[0];
                            lastPositions[1] = barPositions[1];
                            barStates[0] = 0;
                            barStates[1] = 0;
                            showResult[0] = 0;
                            showResult[1] = 0;
                            timeScale = (1000 * BAR_LIMIT) / levelValues[levels[p]];
                        }
                    }
                }

                game.drawMask |= 9;
                break;
            case STATE_DONE:
                switch (key) {
                    // Fire or pound are the only keys that make handleKey return true; other keys
                    // just request a redraw.
                    case GameCanvas.KEY_FIRE:
                    case Canvas.KEY_POUND:
                        return true;
                    default:
                        game.drawMask |= 9;
                }
        }
        // Repaints once if any drawing was requested; every path except the one above returns
        // false.
        if (game.drawMask != 0) {
            game.mainGame.refreshScreen();
        }
        return false;
    }             

}

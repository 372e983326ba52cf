/*
 * Runs a number-guessing minigame: after the intro timer a secret from game.randomInt(1000) is
 * stored in packedValue(4), and the player types up to three digits and submits them with fire or
 * pound. handleKey drives the phases kept in packedValue(3), which are 0 for the intro, 1 for
 * input and 2 for the result. submit compares each guess and sets the hint index phase, and on a
 * match it scores the time through digitTiles and draws the result page onto the snapshot. paint
 * reads that phase value, typedNumber, keyPresses and statusInts[0].
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GuessScreen
{
    protected PuzzleScreen game;
    /**
     * Line of texts[14] shown as the hint: 0 initially, 1 after a guess above the secret, 2 after
     * one below, and 3 on a match.
     */
    byte phase = 0;
    private long startTime;
    /**
     * Number of submitted guesses, shown by drawSmallCounter and reset when play starts.
     */
    int keyPresses = 0;
    
    private final byte STATE_INPUT = 0,
                       STATE_PLAY = 1,
                       STATE_RESULT = 2;
    private byte level;
    
    /**
     * Digits typed so far, or -1 when nothing is typed; -1 also makes paint show the blank input
     * sprite.
     */
    short typedNumber = -1;
    
    /**
     * Checks typedNumber against the secret in packedValue(4) and returns whether they match; a
     * miss clears the input and sets the hint.
     */
    private boolean submit()
    {
        boolean correct;
        int guessValue;
        
        guessValue = game.packedValue(4, 0, false);
        correct = guessValue == typedNumber;
        
        if (correct)
        {
            // The refresh just below draws hint 3 while packedValue(3) still reads 1, so the match
            // line shows before the result page replaces it.
            phase = 3;
            game.drawMask |= 9;
            game.mainGame.refreshScreen();
            // Whole seconds since play started, truncated.
            int timeTaken = (int)((System.currentTimeMillis() - startTime) / 1000);
            byte[] result = game.digitTiles(level, timeTaken);
            
            // With a negative savedRecordId the guess only sets playerAge and skips the result
            // page. For result[0] = 3 this gives 20 + 12 = 32.
            if (game.savedRecordId < 0)
            {
                game.mainGame.playerAge = (byte)(20 + 6 * (result[0] - 1));
                return true;
            }

            // result[1] − 32 is the score kept per level. Only a higher score replaces the
            // stored one.
            if (result[1] - 32 > game.levelScores[level])
                game.levelScores[level] = (short)(result[1] - 32);

            String[] args = new String[] {"" + timeTaken, "" + game.mainGame.getLine(game.mainGame.texts[17], result[1] - 32)};
            
            // The score is kept in activeMask, which paint uses to pace the result sprite.
            game.activeMask = (byte)(result[1] - 32);
            
            final String[] details = game.mainGame.splitLines(game.mainGame.formatText(game.mainGame.texts[13], args));
            
            int y = game.panelBounds[1] + game.mainGame.lineHeight / 2;
            
            Graphics g = game.mainGame.snapshot.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect((int)game.panelBounds[0], (int)game.panelBounds[1], (int)game.panelBounds[2], (int)game.panelBounds[3]);
            
            // Each line is centred on the snapshot's clip width and shifted left by half a
            // character, starting half a line below the panel top.
            for (int i = 0; i < details.length; i++)
            {
                int x = (g.getClipWidth() - game.mainGame.font.stringWidth(details[i])) / 2 - game.mainGame.charWidth / 2;
                
                game.mainGame.drawStringAt(details[i], x, y, g, 0, 0);
                
                y += game.mainGame.lineHeight;
            }
            
            // A result[0] of 1 also earns the level's tile.
            if (result[0] == 1)
                game.addTile(level);
            
            game.mainGame.loadAnimationSet(result[1], game.mainGame.sprites, true);
            game.statusInts[0] = 0;
            game.packedValue(3, 2, true);
            // Assigned rather than or-ed, so earlier bits are dropped.
            game.drawMask = 1;
        }
        else
        {
            // A secret smaller than the guess selects hint 1, and a larger one hint 2.
            if (guessValue < typedNumber)
            {
                phase = 1;
                typedNumber = -1;
                game.drawMask |= 9;
            }
            else
            {
                phase = 2;
                typedNumber = -1;
                game.drawMask |= 9;
            }
        }
        
        return correct;
    }
    
    protected void paint(Graphics g)
    {
        switch (game.packedValue(3, 0, false))
        {
            case 0:
                game.drawCursor(g);
                return;
            
            case 1:
                
                if (typedNumber < 0)
                {
                    game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, (game.viewBounds[2]) / 2 + game.viewBounds[0],
                                                     game.viewBounds[1] + game.viewBounds[3] - 173 + 62, 1, -1, null);
                }
                else
                {
                    String text = "" + typedNumber;
                    // Centres the number assuming 20 pixels per digit: "427" starts 3 * 20 / 2 =
                    // 30 pixels left of the view centre.
                    int x = game.viewBounds[2] / 2 - text.length() * 20 / 2  + game.viewBounds[0];
                    int y = game.viewBounds[1] + game.viewBounds[3] - 173 + 62 + 10;
                    
                    game.drawCounter(g, x, y, typedNumber, false);
                }
                game.drawSmallCounter(g, game.panelBounds[0] + 4 + game.viewBounds[0], game.viewBounds[1] + game.panelBounds[1] + 12, keyPresses, false);
                break;
                
            //Correct answer
            case 2:
                // The sprite index rises by one for every activeMask + 1 counts of statusInts[0]:
                // with activeMask 2, counts 0 to 2 give 0 and 3 to 5 give 1.
                game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, game.viewBounds[2] / 2 + game.viewBounds[0], game.viewBounds[1] + game.panelBounds[1] + game.panelBounds[3] - 10, game.statusInts[0] / (game.activeMask + 1), -1, null);
                return;
            default:
                break;
        }
        
        // Phase 1 falls through to here; sprite set 11 is loaded when no sprites are present.
        if (game.mainGame.sprites.size() <= 0)
            game.mainGame.loadAnimationSet(11, game.mainGame.sprites, true);
        
        // Frame 2 or 3, alternating with the parity of statusInts[0].
        game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, 5 + game.viewBounds[0] - 1, game.viewBounds[1] + game.viewBounds[3] - 4, 2 + game.statusInts[0] % 2, -1, null);
        
        int tapeWidth = game.viewBounds[2] - 45;
        
        // The hint line is wrapped to the view width minus 45 and drawn from x 41, one lineHeight
        // per line, starting 45 pixels above the view bottom.
        String[] instr = game.mainGame.wrapText(game.mainGame.getLine(game.mainGame.texts[14], phase), tapeWidth, true);
        int startY = game.viewBounds[1] + game.viewBounds[3] - 45;
        
        for (int i = 0; i < instr.length; i++)
            game.mainGame.drawStringAt(instr[i], 41 + game.viewBounds[0], startY + game.mainGame.lineHeight * i, g, 0, 0);
    }
    
    /**
     * Shows the level panel, enters phase 0, and fills digitSprites and smallDigitSprites with
     * sets 29 and 30.
     */
    public GuessScreen(PuzzleScreen game, byte level)
    {
        this.game = game;
        this.level = level;
        
        game.drawPanel(level);
        
        game.packedValue(3, 0, true);
        
        game.startPuzzle();
        
        game.mainGame.loadAnimationSet(29, game.digitSprites, true);
        game.mainGame.loadAnimationSet(30, game.smallDigitSprites, true);
    }
    
    /**
     * Advances one tick by phase. It returns true when the minigame should end: after a match
     * while savedRecordId is negative, or on fire or pound on the result page.
     */
    protected boolean handleKey(int keyCode)
    {
        //Asks player to unlock correct code for this level
        switch (game.packedValue(3, 0, false))
        {
            case 0:
                
                if (!game.tickTimer())
                    break;
                
                game.mainGame.showTextPage(game.mainGame.getLine(game.mainGame.texts[11], level));
                // A new secret is drawn each time play starts, and the timer and guess count
                // restart with it.
                game.packedValue(4, game.randomInt(1000), true);
                System.out.println(game.packedValue(4, 0, false));
                keyPresses = 0;
                startTime = System.currentTimeMillis();
                game.packedValue(3, 1, true);
                game.drawMask |= 9;
                break;
            
            case 1:
                
                switch (keyCode)
                {
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        
                        // keyCode - 48 turns KEY_NUM0 to KEY_NUM9, codes 48 to 57, into digits. A
                        // digit is appended only while the number is below 100, so keys 4, 2, 7
                        // give 4, 42 and 427, and a fourth digit is ignored; a leading 0 is
                        // replaced by the next digit.
                        if (typedNumber < 0)
                            typedNumber = (short)(keyCode - 48);
                        else if (typedNumber / 100 <= 0)
                        {
                            //input item has not reached max length
                            typedNumber *= 10;
                            typedNumber += (short)(keyCode - 48);
                        }
                        game.drawMask |= 9;
                        break;
                    case Canvas.KEY_POUND:
                    case GameCanvas.KEY_FIRE:
                        
                        // Counts submitted guesses, not keystrokes; nothing typed is no guess.
                        if (typedNumber < 0)
                            break;
                        keyPresses++;
                        if (submit() && game.savedRecordId < 0)
                        {
                            game.mainGame.sleepFor(200);
                            return true;
                        }
                        break;
                    // Clears the typed number and falls through to default.
                    case Canvas.KEY_STAR:
                        typedNumber = -1;
                        game.drawMask |= 9;
                    default:
                        break;
                }
                
                // Every tick in phase 1 requests a redraw.
                game.drawMask |= 9;
                break;
            
            //Correct answer
            case 2:
                
                switch (keyCode)
                {
                    
                    case Canvas.KEY_POUND:
                    case GameCanvas.KEY_FIRE:
                        return true;
                    default:
                        game.drawMask |= 9;
                        break;
                }
                break;
                
            default:
                break;
        }
        
        // Keys are cleared on every path that does not return early.
        game.mainGame.clearKeys();
        
        if (game.drawMask != 0)
            game.mainGame.refreshScreen();
        
        return false;
    }
}

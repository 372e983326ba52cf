/*
 * Runs a two-lane arrow-pushing minigame on a PuzzleScreen in three phases read from
 * game.packedValue(3, …): 0 waits for the intro timer, 1 plays and 2 shows the result. The
 * constructor places three Slot targets down the board centre and two Arrow movers in side
 * columns. On each play tick handleKey steps both arrows, and an arrow that pushes a slot far
 * enough from the centre claims the next cell of slotFilled. The player steers the first arrow
 * with key 5, while the second turns at random. paint reads the same phase value, the shared
 * slotFilled cells, the piece positions and the game bounds.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ArrowPuzzle
{
    protected PuzzleScreen game;
    
    /**
     * Three Slot objects, indexed from top to bottom and created once in the constructor; this
     * index is what Arrow.lastTarget stores.
     */
    private Vector targets = new Vector();
    /**
     * Two Arrow objects: element 0 turns on key 5 and element 1 at random, and each one's index
     * also selects its fill order in slotFilled.
     */
    private Vector arrows = new Vector();
    
    /**
     * Set after the first intro text page, so later returns to phase 0 after a board reset do not
     * show it again.
     */
    boolean initialized = false;
    
    /**
     * Of these, the shown code uses MAX_STEPS as the per-tick step multiplier, ARROW_SIZE as the
     * slot push distance and the board's bottom inset, and SLOT_SPACING as each arrow's column
     * offset from the screen centre.
     */
    static final byte MAX_STEPS = 4,
                      ARROW_SIZE = 24,
                      HIT_RANGE = ARROW_SIZE - 3,
                      MOVE_SPEED = 14,
                      ROW_OFFSET = 13,
                      SLOT_SPACING = 46,
                      START_ROW = 4,
                      FADE_LEVEL = 24;
    
    /**
     * Used as plain numbers in handleKey's fill-order table: rows 0 and 1 belong to arrows 0 and
     * 1, and LANE_RIGHT, 2, is the middle of slotFilled's five cells, whose owner decides the
     * round.
     */
    private final byte LANE_LEFT = 0,
                       LANE_MID = 1,
                       LANE_RIGHT = 2;
    
    static final int BACKGROUND_COLOR = 0xC6C7C6;
    
    /**
     * Indexed by slotFilled value minus one, so cells claimed by arrow 0 use the first colour and
     * those of arrow 1 the second.
     */
    static final int[] WIN_COLORS = {0xFFEA00, 0xFC3131};
    
    /**
     * A moving arrow. position holds x, y, the x where the current horizontal move stops and the y
     * where the current vertical move stops. direction holds the current directionTable row, the
     * arrow's own index and the vertical row to resume after a sideways trip.
     */
    class Arrow
    {
        short[] position = new short[4];
        byte[] direction = new byte[3];
        /**
         * Index of the slot at which this arrow last turned, or -1; it blocks repeated turns at
         * the same slot until a vertical bounce clears it.
         */
        byte lastTarget = -1;
        
        /**
         * The sprite frame is 3 plus the arrow's index; y is board-relative, so viewBounds[1] is
         * added.
         */
        void draw(Graphics g)
        {
            game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, position[0],
                                               game.viewBounds[1] + position[1], 3 + direction[1], -1, null);
        }
        
        /**
         * Starts a sideways trip from a vertical run; rows 1 and 3 are the horizontal ones, so an
         * arrow already moving sideways is left alone.
         */
        void turnIfAligned()
        {
            if (direction[0] % 2 == 1)
                return;
            
            byte hitIndex = -1;
            
            // Finds the first slot whose 28-pixel-tall box overlaps the arrow's 8-pixel-tall box
            // vertically.
            for (int i = 0; i < targets.size(); i++)
            {
                Slot slot = (Slot) targets.elementAt(i);
                
                if ((position[1] - 4 < slot.position[1] + 14)
                        && (position[1] + 4 > slot.position[1] - 14))
                {
                    hitIndex = (byte)i;
                    break;
                }
            }
            
            // A turn level with the same slot as last time is refused; with no slot level the
            // arrow still turns and lastTarget is kept.
            if (hitIndex != -1)
            {
                if (lastTarget == hitIndex)
                    return;
                lastTarget = hitIndex;
            }
            
            direction[2] = direction[0];
            // Arrow 0 turns to row 1 and arrow 1 to row 3; the vertical row saved in direction[2]
            // is what step restores when the arrow gets back.
            direction[0] = (byte)(direction[1] * 2 + 1);
            
            // The outward stop is half a SLOT_SPACING from the centre column, on the side of the
            // new row's x entry; with an entry of 1 that is 46 / 2 = 23 pixels.
            position[2] = (short)((GameCanvas.screenWidth / 2) + (SLOT_SPACING * PuzzleScreen.directionTable[direction[0]][0]) / 2);
        }
        
        /**
         * Advances one tick of arrowStep pixels along the current row. It returns true only when
         * this move pushed a slot out to a scoring distance; otherwise the arrow either moves or
         * bounces off a slot, and then turning points are handled.
         */
        boolean step()
        {
            // The next position is tested before it is taken, so a blocked arrow never moves into
            // the slot.
            short tx = (short)(position[0] + PuzzleScreen.directionTable[direction[0]][0] * arrowStep);
            short ty = (short)(position[1] + PuzzleScreen.directionTable[direction[0]][1] * arrowStep);
            
            // Generate an arrow's hitbox every step to check collision with different objects
            short[] collider = new short[] {(short) (tx - 4), (short) (ty - 4),
                            (short) (tx + 4), (short) (ty + 4)};
            
            // Overlap with slots
            for (int i = 0; i < targets.size(); i++)
            {
                Slot slot = (Slot) targets.elementAt(i);
                
                if (slot.overlaps(collider))
                {
                    // A push that does not score still leaves the slot moved ARROW_SIZE sideways.
                    if (slot.shift(direction[0]))
                        return true;
                    
                    // Slot could not be pushed out: head back toward the arrow's start side
                    direction[0] = (byte)(3 - 2 * direction[1]);
                    // The return stop is the full SLOT_SPACING offset, the same column the arrow
                    // starts in, where step's turning-point code restores the saved vertical row.
                    position[2] = (short)((GameCanvas.screenWidth / 2) + (SLOT_SPACING * PuzzleScreen.directionTable[direction[0]][0]));
                    return false;
                }
            }
                
            // Move arrow if no overlap with anything occured
            position[0] = tx;
            position[1] = ty;
            
            int boardSize = ((game.boardBounds[3] - game.boardBounds[1]) - 84);
            
            int b = boardSize / 4 + 9;
            // Vertical rows bounce between position[3] stops near the board top and bottom.
            // Horizontal rows either reverse at the outward stop or, on the way back, resume the
            // saved vertical row. Each turn snaps the coordinate to the stop, so an overshoot of
            // up to one step never builds up.
            switch (direction[0])
            {
                case 0:
                    if (position[1] >= position[3])
                    {
                        // Row 0 ends at position[3] and reverses to row 2, whose stop is 4 pixels
                        // below the board top; clearing lastTarget lets the arrow turn at any slot
                        // again.
                        direction[0] = 2;
                        position[1] = position[3];
                        position[3] = (short)(game.boardBounds[1] + 4);
                        lastTarget = -1;
                    }
                    break;
                case 1:
                    if (position[0] >= position[2])
                    {
                        // Arrow 0 is at its outward stop and heads back on row 3 to its column;
                        // arrow 1 only reaches a row-1 stop when returning, so it resumes vertical
                        // travel.
                        if (direction[1] == 0)
                        {
                            direction[0] = 3;
                            position[0] = position[2];
                            position[2] = (short) ((GameCanvas.screenWidth / 2) + SLOT_SPACING * PuzzleScreen.directionTable[direction[0]][0]);
                        }
                        else
                        {
                            direction[0] = direction[2];
                            position[0] = position[2];
                        }
                    }
                    break;
                case 2:
                    if (position[1] <= position[3])
                    {
                        // Row 2 ends and reverses to row 0, whose stop is 4 pixels above
                        // boardBounds[3].
                        direction[0] = 0;
                        position[1] = position[3];
                        position[3] = (short)(game.boardBounds[3] - 4);
                        lastTarget = -1;
                    }
                    break;
                case 3:
                    if (position[0] <= position[2])
                    {
                        // Mirror of row 1: arrow 1 turns back at its outward stop, and arrow 0
                        // returns to vertical travel.
                        if (direction[1] == 1)
                        {
                            direction[0] = 1;
                            position[0] = position[2];
                            position[2] = (short) ((GameCanvas.screenWidth / 2) + SLOT_SPACING * PuzzleScreen.directionTable[direction[0]][0]);
                        }
                        else
                        {
                            direction[0] = direction[2];
                            position[0] = position[2];
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }
    
    /**
     * A pushable target. position is its centre, and its box spans 13 pixels to each side
     * horizontally and 14 vertically.
     */
    class Slot
    {
        short[] position = new short[2];
        
        void draw(Graphics g)
        {
            game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, position[0], game.viewBounds[1] + position[1], 2, -1, null);
        }
        
        boolean overlaps(short[] rect)
        {
            short [] rects = new short[4];
            
            // Generate rect from slot pos, to which passed rect will be checked
            rects[0] = (short)(position[0] - 13);
            rects[1] = (short)(position[1] - 14);
            rects[2] = (short)(position[0] + 13);
            rects[3] = (short)(position[1] + 14);
            
            return GameCanvas.intersectRect(rect, rects);
        }
        
        /**
         * Moves the slot ARROW_SIZE times the row's x entry and counts whole ARROW_SIZE steps from
         * the centre column. With an entry of 1, the first push puts it 24 off centre, 24 / 24 =
         * 1, which is false; a second push reaches 48, 48 / 24 = 2, which is true.
         */
        boolean shift(int direction)
        {
            position[0] += ARROW_SIZE * PuzzleScreen.directionTable[direction][0];
            
            // True once the slot is pushed at least two steps away from the centre
            return ((Math.abs((GameCanvas.screenWidth / 2) - position[0]) / ARROW_SIZE) >= 2);
        }
    }
    
    /**
     * Draws according to the phase in packedValue(3): the cursor while waiting, the board and
     * score row while playing, and the result box at the end.
     */
    protected void paint(Graphics g)
    {
        switch (game.packedValue(3, 0, false))
        {
            case 0:
                game.drawCursor(g);
                break;
            //Minigame working
            case 1:
                int screenFrame = 0;
                
                // Arrows are drawn before slots, so a slot covers an arrow passing under it.
                for (int i = 0; i < arrows.size(); i++)
                {
                    ((Arrow) arrows.elementAt(i)).draw(g);
                }
                for (int i = 0; i < targets.size(); i++)
                {
                    ((Slot) targets.elementAt(i)).draw(g);
                }
                
                // Five cells a sixth of the panel width apart, starting one spacing in from the
                // panel's left, on a row 10 pixels below the board.
                int screenWidth = (game.panelBounds[2]) / 6;
                short x = (short)(game.panelBounds[0] + screenWidth + game.viewBounds[0]);
                short y = (short)(game.viewBounds[1] + game.boardBounds[3] + 10);
                for (int i = 0; i < slotFilled.length; i++)
                {
                    if (slotFilled[i] > 0)
                    {
                        g.setColor(WIN_COLORS[slotFilled[i] - 1]);
                        g.fillRect(x - 9, y - 8, 19, 17);
                    }
                    // Frame numbers mirror around the middle cell as 0, 1, 2, 1, 0, so both ends
                    // of the row match.
                    switch (i)
                    {
                        case 3:
                            screenFrame = 1;
                            break;
                        case 4:
                            screenFrame = 0;
                            break;
                        default:
                            screenFrame = i;
                            break;
                    }
                    game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, x, y, 1, screenFrame, null);
                    x += screenWidth;
                }
                break;
            
            case 2:
                String msg;
                // The first message is shown when arrow 0, value 1, took the middle cell; any
                // other outcome gives the second.
                if (slotFilled[2] == 1)
                    msg = "你赢了";
                else
                    msg = "你输了";
                
                // The box is four charWidths wide and centred on the screen; the black fill is one
                // pixel larger on each side, leaving a one-pixel frame around the white fill.
                int offsetX = GameCanvas.screenWidth / 2 - 2 * game.mainGame.charWidth;
                
                g.setColor(0x000000);
                g.fillRect(offsetX - 3,
                        game.viewBounds[1] + game.viewBounds[3] / 2 - 3,
                        4 * game.mainGame.charWidth + 6, game.mainGame.font.getHeight() + 6);
                
                g.setColor(0xFFFFFF);
                g.fillRect(offsetX - 2,
                        game.viewBounds[1] + game.viewBounds[3] / 2 - 2,
                        4 * game.mainGame.charWidth + 4, game.mainGame.font.getHeight() + 4);
                
                game.mainGame.drawStringAt(msg, offsetX, game.viewBounds[1] + game.viewBounds[3] / 2, g, 0, 0);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Five score cells: 0 means empty, otherwise the cell holds the claiming arrow's index plus
     * one. They are not cleared on a board reset, so they carry the round's running score.
     */
    byte[] slotFilled = new byte[5];
    
    /**
     * Advances the minigame by one tick according to the phase in packedValue(3). It returns true
     * only when the result screen is dismissed with fire or pound.
     */
    protected boolean handleKey(int keyCode)
    {
        switch (game.packedValue(3, 0, false))
        {
            // Intro phase
            case 0:
                // Stays in phase 0 until the screen's timer fires.
                if (!game.tickTimer())
                    break;
                
                if (!initialized)
                {
                    game.mainGame.showTextPage(game.mainGame.getLine(game.mainGame.texts[11], level));
                    initialized = true;
                }
                
                game.packedValue(3, 1, true);
                // Sprite set 10 + level supplies the frames paint uses during play.
                game.mainGame.loadAnimationSet(10 + level, game.mainGame.sprites, true);
                game.drawMask |= 9;
                break;
            
            //Minigame working
            case 1:
                
                for (int a = 0; a < arrows.size(); a++)
                {
                    // Both arrows move every tick; a true return means arrow a scored.
                    if (((Arrow) arrows.elementAt(a)).step())
                    {
                        byte[][] slots = new byte[ARROW_SIZE][LANE_RIGHT + 1];
                        // Arrow 0 fills cells 0, 1, 2 in that order and arrow 1 fills 4, 3, 2, so
                        // each needs its third score to reach the middle cell. The first empty
                        // cell in the arrow's list gets a + 1.
                        slots[LANE_LEFT] = new byte[] {LANE_LEFT, LANE_MID, LANE_RIGHT};
                        slots[LANE_MID] = new byte[] {4, 3, LANE_RIGHT};
                        
                        for (int i1 = 0; i1 < slots[a].length; i1++)
                        {
                            if (slotFilled[slots[a][i1]] == 0)
                            {
                                slotFilled[slots[a][i1]] = (byte)(a + 1);
                                break;
                            }
                        }
                        
                        game.drawMask |= 0xb;
                        game.mainGame.refreshScreen();
                        // Redrawn and held for 200 ms so the new cell shows before the board
                        // changes.
                        game.mainGame.sleepFor(200);
                        
                        // Middle slot filled: the round is over
                        if (slotFilled[LANE_RIGHT] > 0)
                        {
                            // The level's tile is added only when arrow 0 took the middle cell.
                            if (slotFilled[LANE_RIGHT] == 1)
                                game.addTile(level);
                            
                            game.packedValue(3, 2, true);
                            game.drawMask |= 0xb;
                            game.mainGame.clearKeys();
                        }
                        // Otherwise reset the board
                        else
                        {
                            // No winner yet: slots return to the centre column and arrows to their
                            // start columns with the constructor's layout, and the phase goes back
                            // to 0, so the intro timer runs again.
                            int x = (GameCanvas.screenWidth) / 2;
                            int vS = (game.boardBounds[3] - game.boardBounds[1] - 84) / 2 + 28;
                            
                            short y;
                            
                            for (int i = 0; i < targets.size(); i++)
                            {
                                Slot slot = (Slot) targets.elementAt(i);
                                slot.position[0] = (short) x;
                                slot.position[1] = (short)(game.boardBounds[1] + 14 + vS * i);
                            }
                            
                            y = (short)(((game.boardBounds[3] - game.boardBounds[1]) / 2) + game.panelBounds[1]);
                            
                            for (int i = 0; i < arrows.size(); i++)
                            {
                                Arrow arrow = (Arrow) arrows.elementAt(i);
                                arrow.direction[0] = 0;
                                arrow.direction[1] = (byte)i;
                                arrow.direction[2] = 0;
                                arrow.position[0] = (short)((GameCanvas.screenWidth / 2) + PuzzleScreen.directionTable[3 - 2 * i][0] * (SLOT_SPACING));
                                arrow.position[1] = y;
                                arrow.position[3] = (short)(game.boardBounds[1] + vS);
                            }
                            
                            game.packedValue(3, 0, true);
                            game.startPuzzle();
                        }
                    }
                }
                
                // Key 5 asks arrow 0 to turn; any key is then cleared.
                if (keyCode != 0)
                {
                    switch (keyCode)
                    {
                        case Canvas.KEY_NUM5:
                            ((Arrow) arrows.elementAt(0)).turnIfAligned();
                            break;
                    }
                    
                    game.mainGame.clearKeys();
                }
                
                // The second arrow turns at random
                Arrow mid = (Arrow) arrows.elementAt(1);
                // Only tried while moving vertically, and only on ticks where randomInt(100)
                // returns below 20.
                if (mid.direction[0] % 2 == 0)
                {
                    if (game.randomInt(100) < 20)
                        mid.turnIfAligned();
                }
                
                game.drawMask |= 0xb;
                break;
            
            case 2:
                
                // Phase 2: fire or pound ends the minigame, and any other key only redraws.
                switch (keyCode)
                {
                    case GameCanvas.KEY_FIRE:
                    case Canvas.KEY_POUND:
                        return true;
                    default:
                        game.drawMask |= 9;
                        break;
                }
                break;
                
            default:
                break;
        }
        
        if (game.drawMask != 0)
            game.mainGame.refreshScreen();
        
        return false;
    }
    
    /**
     * arrowStep multiplies each directionTable entry per step; level picks the intro text line,
     * the sprite set and the tile.
     */
    private byte level, arrowStep = MAX_STEPS;
    
    /**
     * Sets up the board and pieces; boardBounds must be filled before drawPanel and the layout
     * below read it.
     */
    public ArrowPuzzle(PuzzleScreen game, byte level)
    {
        this.game = game;
        this.level = level;
        
        game.boardBounds[0] = game.panelBounds[0];
        game.boardBounds[1] = game.panelBounds[1];
        game.boardBounds[2] = (short)(game.panelBounds[2] + game.panelBounds[0]);
        // boardBounds[2] is a right edge rather than a width, and the bottom is raised by
        // ARROW_SIZE - 3 = 21 pixels, leaving room for the score row drawn 10 pixels below it.
        game.boardBounds[3] = (short)(game.panelBounds[3] + game.panelBounds[1] - ARROW_SIZE + 3);
        game.drawPanel(level);
        
        short x = (short) (GameCanvas.screenWidth / 2);
        // For even board heights h this gives vS = h / 2 - 14, so the third slot's centre lies at
        // top + 14 + 2vS = top + h - 14. The top slot's box then starts at the board top and the
        // bottom slot's box ends at the board bottom; with h = 200, vS = 86 and the centres are at
        // 14, 100 and 186.
        int vS = (game.boardBounds[3] - game.boardBounds[1] - 84) / 2 + 28;
        
        //arrow slots
        for (int i = 0; i < 3; i++)
        {
            Slot slot = new Slot();
            slot.position[0] = x;
            slot.position[1] = (short)(game.boardBounds[1] + 14 + vS * i);
            targets.addElement(slot);
        }
        
        //arrows
        
        short y = (short) (((game.boardBounds[3] - game.boardBounds[1]) / 2) + game.panelBounds[1]);
        
        //2 arrows
        for (int i = 0; i < 2; i++)
        {
            Arrow slide = new Arrow();
            
            //initial movement direction
            slide.direction[0] = 0;
            
            //arrow index
            slide.direction[1] = (byte)i;
            
            //arrow's start position
            slide.position[0] = (short)((GameCanvas.screenWidth / 2) + PuzzleScreen.directionTable[3 - 2 * i][0] * SLOT_SPACING);
            // Both arrows start at the board's vertical middle, which is below position[3] = top +
            // vS. Unless a slot is hit first, the first step in row 0 meets y >= position[3],
            // snaps there and turns to row 2 toward the top.
            slide.position[1] = y;
            
            //vertical turning point
            slide.position[3] = (short)(game.boardBounds[1] + vS);
            // A blocked arrow later returns to this same start column through step's bounce stop.
            arrows.addElement(slide);
        }
        
        game.packedValue(3, 0, true);
        game.startPuzzle();
    }
}

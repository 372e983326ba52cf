/*
 * Runs one bubble-shooter puzzle on a hex grid, driven by repeated calls to handleKey and drawn by
 * paint. A phase value read through game.packedValue(3, ...) selects the intro (0), aiming and
 * flight (1) or game over (2). In phase 1 the front bubble of the queue flies one step per call,
 * snaps to a grid cell when it touches a placed bubble or the ceiling, and then markConnected,
 * removeFloating and the blocking fall animation clear matches and cut-off bubbles. The shared
 * rowParity decides which rows are shifted half a cell, so every grid and pixel conversion depends
 * on it.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BubbleScreen {
	protected PuzzleScreen game;
    /**
     * Indexes game.levelScores, picks the intro text line and offsets the animation set loaded in
     * phase 0.
     */
    private byte level;
    static final byte hexSides = 6;
    /**
     * Also the shift applied to offset rows and the wall and ceiling inset used by updateFlight;
     * cellWidth (23) is the column pitch and the collision distance.
     */
    static final byte cellRadius = 11;
    /**
     * Launch point in flight coordinates: the board's horizontal centre, bottomLimit pixels below
     * its top.
     */
    private short[] origin = new short[2];
    /**
     * One row per entry of angles, each holding an outer point 35 px and an inner point 20 px from
     * origin; it stays null until phase 0 ends, and paint's phase 1 reads it.
     */
    private short[][] aimPaths;
    /**
     * Distance passed to offsetPoint for each flight step, so a shot advances 8 px per handleKey
     * call.
     */
    private byte shotLimit = 8;
    /**
     * Twenty aim angles; selectedIndex is clamped to 0..19 so it indexes both this array and
     * aimPaths.
     */
    private short[] angles;
	/**
	 * Flight direction of the current shot, copied from angles on launch and mirrored to 180 -
	 * angle at each wall.
	 */
	private short aimAngle = 0;
    private byte selectedIndex;
	/**
	 * True while the front queue bubble is flying; handleKey then ignores aiming keys.
	 */
	private boolean launched;

	/**
	 * Either 0 or 1; a row is offset by cellRadius when its parity differs from this value, and
	 * shiftRows flips it each time a row is inserted.
	 */
	private byte rowParity = 1;
	/**
	 * Number of times the board has been cleared, capped at 8; the colour bound given to randomInt
	 * is dropCount + 3, and paint shows dropCount + 1.
	 */
	private byte dropCount = 0;
	/**
	 * Element 0 is the bubble being aimed or flown, element 1 the preview; one leaves and one is
	 * added per landing, so it keeps the three bubbles fillQueue(3) created.
	 */
	private Vector queue = new Vector();
	/**
	 * Bubbles on the board, in board coordinates, each with a gridCell of column and row.
	 */
	private Vector placed = new Vector();
	/**
	 * matched, floating and falling are cleared and refilled after every landing.
	 */
	Vector matched;
    Vector floating;
    Vector falling;
    static final short panelWidth = 115;
    /**
     * Also the y at which moveDown reports a falling bubble as gone.
     */
    static final short bottomLimit = 159;
    static final byte cellWidth = 23;
    static final byte columns = 5;
    private final byte startRow = 0;
	private final byte startState = 1;
    static final byte maxLevels = 9;
    private final byte maxShots = 2;

    public BubbleScreen(PuzzleScreen gm, byte lv) {
    	aimPaths = null;
        angles = new short[]{16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 96, 104, 112, 120, 124, 132, 140, 148, 156, 164};
        selectedIndex = 0;
    	launched = false;
    	matched = new Vector();
        floating = new Vector();
        falling = new Vector();
    	game = gm;
    	level = lv;
        game.drawPanel(lv);
        // The board sits 4 px inside the panel and is 115 by 142 px; the 142 height is the
        // game-over line checked in handleKey.
        game.boardBounds[0] = (short) (game.panelBounds[0] + 4);
        game.boardBounds[1] = (short) (game.panelBounds[1] + 4);
        game.boardBounds[2] = panelWidth;
        game.boardBounds[3] = 142;
        origin[0] = (short) (game.boardBounds[0] + game.boardBounds[2] / 2);
        origin[1] = (short) (game.boardBounds[1] + bottomLimit);
        // Starts in phase 0, the intro.
        game.packedValue(3, 0, true);
        game.startPuzzle();
        game.mainGame.loadAnimationSet(29, game.digitSprites, true);
        game.mainGame.loadAnimationSet(30, game.smallDigitSprites, true);
        game.mainGame.loadAnimationSet(17, game.mainGame.sprites, true);

	}
    
    /**
     * Queued bubbles start at origin so a launched bubble flies from there; colours use the same
     * bound as the rows added by shiftRows.
     */
    private void fillQueue(int count) {
    	launched = false;
        for(int j = 0; j < count; j++) {
            BubbleScreen.Bubble q_bubble = new BubbleScreen.Bubble();
            q_bubble.position[0] = (short) (origin[0]);
            q_bubble.position[1] = (short) (origin[1]);
            q_bubble.colorIndex = (byte) game.randomInt(dropCount + 3);
            queue.addElement(q_bubble);
        }

    }

    /**
     * Flood fill over same-coloured hex neighbours, adding each found bubble to group once and
     * recursing from it. The recursion reaches back to start from any matching neighbour, so start
     * joins the group too; a shot touching two same-coloured bubbles yields a group of three.
     */
    private void markConnected(Vector bubbles, Vector group, BubbleScreen.Bubble start)  {
    	byte neighbors[][] = neighborCells(start);
    	for(int i = 0; i < bubbles.size(); i++) {
            BubbleScreen.Bubble other = (BubbleScreen.Bubble)bubbles.elementAt(i);
            if(other == start || other.colorIndex != start.colorIndex) {
                continue;
            }
            for(int j = 0; j < neighbors.length; j++) {
                if(neighbors[j][0] != other.gridCell[0] || neighbors[j][1] != other.gridCell[1]) {
                    continue;
                }
                boolean found = false;
                for(int k = 0; k < group.size(); k++) {
                    BubbleScreen.Bubble member = (BubbleScreen.Bubble)group.elementAt(k);
                    if(other == member) {
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    group.addElement(other);
                    // Recursion depth grows with the size of the coloured cluster.
                    markConnected(bubbles, group, other);
                }
            }

    	}

    }

    /*
     * Removes the matched bubbles, keeps only the bubbles still connected
     * to the top row and returns how many bubbles were removed in total.
     */
    private int removeFloating(Vector board, Vector matchedList, Vector anchored, Vector fallingList) 
    {
    	// The return value compares this with the rebuilt board size, so it counts matched bubbles
    	// plus those moved to fallingList plus any collapsed by the duplicate-cell check.
    	int startSize = board.size();
    	for(int i = 0; i < matchedList.size(); i++) {
            BubbleScreen.Bubble match = (BubbleScreen.Bubble)matchedList.elementAt(i);
            BubbleScreen.Bubble candidate;
            for(int j = 0; j < board.size(); j++) {
                candidate = (BubbleScreen.Bubble)board.elementAt(j);
                if(candidate != match) {
                    continue;
                }
                // Colour -1 makes drawAt skip this object even if some list still holds it.
                candidate.colorIndex = -1;
                board.removeElement(candidate);
                break;
            }

    	}

    	// Every row-0 bubble seeds a markAdjacent fill; a row-0 bubble already reached from
    	// another is added here again, which is why the rebuild below checks for duplicates.
    	for(int i = 0; i < board.size(); i++) {
            BubbleScreen.Bubble topBubble = (BubbleScreen.Bubble)board.elementAt(i);
            if(topBubble.gridCell[1] == 0) {
                anchored.addElement(topBubble);
                markAdjacent(board, anchored, topBubble);
            }
    	}

    	// The board is rebuilt from scratch with only anchored bubbles; anything cut off from
    	// row 0 goes to the falling list. A bubble is skipped if the same object, or another bubble
    	// in the same cell, is already in.
    	for(int i = 0; i < board.size(); i++) {
            if(!anchored.contains(board.elementAt(i))) {
                fallingList.addElement(board.elementAt(i));
            }
    	}
    	board.removeAllElements();
    	for(int i = 0; i < anchored.size(); i++) {
            BubbleScreen.Bubble kept = (BubbleScreen.Bubble)anchored.elementAt(i);
            // Fresh position arrays from gridCell, so the kept bubbles drop any leftover flight
            // coordinates.
            kept.position = cellToPixel(kept.gridCell[0], kept.gridCell[1]);
            boolean duplicate = false;
            for(int k = 0; k < board.size(); k++) {
                BubbleScreen.Bubble existing = (BubbleScreen.Bubble)board.elementAt(k);
                if(kept == existing || kept.gridCell[0] == existing.gridCell[0] && kept.gridCell[1] == existing.gridCell[1]) {
                    duplicate = true;
                    break;
                }
            }

            if(!duplicate) {
                // copy shares the position and gridCell arrays, so placed holds new Bubble objects
                // over the same arrays while falling keeps the originals.
                board.addElement(kept.copy());
            }
    	}

    	// Clears the caller's scratch lists so the next landing starts empty.
    	matchedList.removeAllElements();
    	anchored.removeAllElements();
    	if(board.size() < startSize) {
            return startSize - board.size();
    	} else {
            return 0;
    	}
    }

    /**
     * Phase 1 draws the aim line, the side panel, the current bubble and any falling bubbles;
     * phase 0 draws only the cursor; phase 2 draws a framed message.
     */
    void paint(Graphics g) {
        switch (game.packedValue(3, 0, false)) {
			case 1:
				g.setColor(0x000000);
				// aimPaths holds flight coordinates, so only viewBounds is added; the sprite sits
				// on the inner end of the line.
				g.drawLine(aimPaths[selectedIndex][0] + game.viewBounds[0],aimPaths[selectedIndex][1] + game.viewBounds[1],
						aimPaths[selectedIndex][2] + game.viewBounds[0],aimPaths[selectedIndex][3] + game.viewBounds[1]);
				game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, aimPaths[selectedIndex][2] + game.viewBounds[0], aimPaths[selectedIndex][3] + game.viewBounds[1], 1, 1, null);
				// The side panel starts 8 px right of the 115 px board area and is split into
				// three bands of height h: level counter, score, and the next bubble.
				int x = game.panelBounds[0] + 115 + 8 + game.viewBounds[0];
				int y = game.viewBounds[1] + game.panelBounds[1] + 1;
				int w = game.panelBounds[2] - 115 - 10;
				int h = (game.panelBounds[3] - 2) / 3;
				game.drawCounter(g, x + w / 2 + 10, y + h / 2 + 19, dropCount + 1, true);
				y += h;
				game.drawSmallCounter(g, x + w / 2 + 18, y + h / 2 + 4, game.packedValue(4, 0, false), true);
				y += h;
				((BubbleScreen.Bubble) queue.elementAt(1)).drawAt(g, (short) (x + w / 2), (short) (y + h / 2), true);
                BubbleScreen.Bubble bubble = (BubbleScreen.Bubble) queue.elementAt(0);
                // In flight the bubble is drawn at its own coordinates; while aiming it waits at
                // the panel's lower left, drawn without the outline.
                if (launched) bubble.drawAt(g, (short) (bubble.position[0] + game.viewBounds[0]), (short) (bubble.position[1] + game.viewBounds[1]), true);
				else bubble.drawAt(g, (short) (x - cellRadius), (short) (game.viewBounds[1] + game.panelBounds[3] - cellRadius + game.panelBounds[1]), false);
				if(falling.size() > 0) {
					for (int m = 0; m < falling.size(); m++) ((BubbleScreen.Bubble) falling.elementAt(m)).draw(g);
				}
				game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, origin[0] + game.viewBounds[0], origin[1] + game.viewBounds[1], 1, 0, null);
				break;
			case 0:
				game.drawCursor(g);
				break;
			case 2:
				String s = "游戏结束";
				// Centres a four-character message on a black 1 px frame over a white box.
				int gox = GameCanvas.screenWidth / 2 - 2 * game.mainGame.charWidth;
				g.setColor(0x000000);
				g.fillRect(gox - 3, game.viewBounds[1] + game.viewBounds[3] / 2 - 3, game.mainGame.charWidth * 4 + 6, game.mainGame.font.getHeight() + 6);
				g.setColor(0xffffff);
				g.fillRect(gox - 2, game.viewBounds[1] + game.viewBounds[3] / 2 - 2, game.mainGame.charWidth * 4 + 4, game.mainGame.font.getHeight() + 4);
				GameCanvas.drawStringAt(s, gox, game.viewBounds[1]  + game.viewBounds[3] / 2, g, 0, 0);
				break;
			default:
				break;
		}
    }

    /**
     * Same flood fill as markConnected but ignoring colour, so it collects everything linked to
     * start; group is scanned from its end for the membership check.
     */
    private void markAdjacent(Vector bubbles, Vector group, BubbleScreen.Bubble start) {
        byte neighbors[][] = neighborCells(start);
        for(int i = 0; i < bubbles.size(); i++) {
            BubbleScreen.Bubble other = (BubbleScreen.Bubble)bubbles.elementAt(i);
            if(other == start)
                continue;
            for(int j = 0; j < neighbors.length; j++) {
                if(neighbors[j][0] != other.gridCell[0] || neighbors[j][1] != other.gridCell[1])
                    continue;
                boolean found = false;
                for(int k = group.size(); k - 1 >= 0; k--) {
                    BubbleScreen.Bubble member = (BubbleScreen.Bubble)group.elementAt(k - 1);
                    if(other != member)
                        continue;
                    found = true;
                    break;
                }

                if(!found) {
                    group.addElement(other);
                    markAdjacent(bubbles, group, other);
                }
            }

        }

    }

    /**
     * Writes into cell the neighbour of bubble in the given direction (0 up-left, 1 up-right, 2
     * right, 3 down-right, 4 down-left, 5 left, as laid out for a row that is not offset) and
     * returns the direction it used. When that column falls off the board it uses the adjacent
     * direction instead, e.g. down-left from column 0 of an unshifted row becomes down-right.
     */
    private int stepToNeighbor(int direction, BubbleScreen.Bubble bubble, byte cell[]) {
        int result = direction;
        byte offsets[][] = {
            {
                -1, -1
            }, {
                0, -1
            }, {
                1, 0
            }, {
                0, 1
            }, {
                -1, 1
            }, {
                -1, 0
            }
        };
        // On an offset row the diagonal neighbours sit one column further right, so the four
        // diagonal column offsets rise by one.
        if(Math.abs(rowParity - bubble.gridCell[1] % 2) == 1) {
            offsets[0][0]++;
            offsets[1][0]++;
            offsets[3][0]++;
            offsets[4][0]++;
        }
        // Other direction values leave cell untouched.
        switch(direction) {
        case 0:
            cell[0] = (byte)(bubble.gridCell[0] + offsets[0][0]);
            cell[1] = (byte)(bubble.gridCell[1] + offsets[0][1]);
            if(cell[0] < 0) {
                cell[0] = (byte)(bubble.gridCell[0] + offsets[1][0]);
                result = 1;
            }
            break;

        case 1:
            cell[0] = (byte)(bubble.gridCell[0] + offsets[1][0]);
            cell[1] = (byte)(bubble.gridCell[1] + offsets[1][1]);
            // The highest column is 4 on full rows and 3 on offset rows, which hold one bubble
            // less; a row is offset when its parity differs from rowParity.
            if(cell[0] > 5 - Math.abs(cell[1] % 2 - rowParity) - 1) {
                cell[0] = (byte)(bubble.gridCell[0] + offsets[0][0]);
                result = 0;
            }
            break;

        case 2:
            cell[0] = (byte)(bubble.gridCell[0] + offsets[2][0]);
            cell[1] = (byte)(bubble.gridCell[1] + offsets[2][1]);
            if(cell[0] > 5 - Math.abs(cell[1] % 2 - rowParity) - 1) {
                cell[0] = (byte)(bubble.gridCell[0] + offsets[3][0]);
                result = 3;
            }
            break;

        case 3:
            cell[0] = (byte)(bubble.gridCell[0] + offsets[3][0]);
            cell[1] = (byte)(bubble.gridCell[1] + offsets[3][1]);
            if(cell[0] > 5 - Math.abs(cell[1] % 2 - rowParity) - 1) {
                cell[0] = (byte)(bubble.gridCell[0] + offsets[4][0]);
                result = 4;
            }
            break;

        case 4:
            cell[0] = (byte)(bubble.gridCell[0] + offsets[4][0]);
            cell[1] = (byte)(bubble.gridCell[1] + offsets[4][1]);
            if(cell[0] < 0) {
                cell[0] = (byte)(bubble.gridCell[0] + offsets[3][0]);
                result = 3;
            }
            break;

        case 5:
            cell[0] = (byte)(bubble.gridCell[0] + offsets[5][0]);
            cell[1] = (byte)(bubble.gridCell[1] + offsets[5][1]);
            if(cell[0] < 0) {
                cell[0] = (byte)(bubble.gridCell[0] + offsets[4][0]);
                result = 4;
            }
            break;

        default:
            break;
        }
        return result;
    }

    /**
     * Returns all six neighbour cells, in stepToNeighbor's direction order, without bounds checks;
     * cells off the grid simply match no bubble.
     */
    private byte[][] neighborCells(BubbleScreen.Bubble bubble) {
        byte cells[][] = {
            {
                -1, -1
            }, {
                0, -1
            }, {
                1, 0
            }, {
                0, 1
            }, {
                -1, 1
            }, {
                -1, 0
            }
        };
        if(Math.abs(rowParity - bubble.gridCell[1] % 2) == 1) {
            cells[0][0]++;
            cells[1][0]++;
            cells[3][0]++;
            cells[4][0]++;
        }
        for(int i = 0; i < cells.length; i++) {
            cells[i][0] += bubble.gridCell[0];
            cells[i][1] += bubble.gridCell[1];
        }

        return cells;
    }

    /**
     * Row pitch is 17 px and row 0's centre y is 11. With rowParity 1, column 2 of row 1 is at
     * (57, 28), while row 0, being offset, puts column 0 at (22, 11).
     */
    short[] cellToPixel(byte column, byte row) {
        short pixel[] = {
            	(short) (column * cellWidth + cellRadius), (short) (row * 17 + 5 + 6)
        };
        if(Math.abs(rowParity - row % 2) == 1)
            pixel[0] += cellRadius;
        return pixel;
    }

    /**
     * Chooses the cell for a shot that hit target by comparing their board positions: the slope of
     * the line from target to shot is measured against 30 degrees, and the matching neighbour of
     * target is returned. offsets is not read; stepToNeighbor builds its own.
     */
    protected byte[] directionTo(BubbleScreen.Bubble target, BubbleScreen.Bubble shot) {
        byte offsets[][] = {
            {
                -1, -1
            }, {
                0, -1
            }, {
                1, 0
            }, {
                0, 1
            }, {
                -1, 1
            }, {
                -1, 0
            }
        };
        if(Math.abs(rowParity - target.gridCell[1] % 2) == 1) {
            offsets[0][0]++;
            offsets[1][0]++;
            offsets[3][0]++;
            offsets[4][0]++;
        }
        // tan(30 degrees) scaled by 10000
        int slopeLimit = 5774;
        byte cell[] = new byte[2];
        // A shot straight above or below the target takes the down-left neighbour.
        if(shot.position[0] == target.position[0]) {
            if(shot.position[1] > target.position[1]) {
            	stepToNeighbor(4, target, cell);
            } else {
            	stepToNeighbor(4, target, cell);
            }
        } else if(shot.position[0] < target.position[0]) {
            // The shot is left of target, so dx is negative. With dx -10 and dy 20 the slope is
            // -20000, giving down-left (4); with dx -20 and dy 5 it is -2500, within the limits,
            // giving left (5).
            int slope = ((shot.position[1] - target.position[1]) * 10000) / (shot.position[0] - target.position[0]);
            if(slope <= -slopeLimit) {
            	stepToNeighbor(4, target, cell);
            } else if(slope >= slopeLimit) {
            	stepToNeighbor(0, target, cell);
            } else {
            	stepToNeighbor(5, target, cell);
            }
        } else {
            // The shot is right of target: dx 10, dy 20 gives 20000, so down-right (3); a shot
            // above it at a steep angle gives up-right (1).
            int slope = ((shot.position[1] - target.position[1]) * 10000) / (shot.position[0] - target.position[0]);
            if(slope >= slopeLimit) {
            	stepToNeighbor(3, target, cell);
            } else if(slope <= -slopeLimit) {
            	stepToNeighbor(1, target, cell);
            } else {
            	stepToNeighbor(2, target, cell);
            }
        }
        return cell;
    }

    /**
     * Pushes every bubble one row down and inserts a fresh row 0. Flipping rowParity first keeps
     * each existing row's offset, since both the row parity and rowParity change.
     */
    private void shiftRows(Vector bubbles, int colorRange) {
        rowParity = (byte) (1 - rowParity);
        int startColumns = columns;
        for(int j = 0; j < bubbles.size(); j++) {
            BubbleScreen.Bubble bubble = (BubbleScreen.Bubble)bubbles.elementAt(j);
            bubble.gridCell[1]++;
            bubble.position = cellToPixel(bubble.gridCell[0], bubble.gridCell[1]);
        }

        // A new row 0 is offset when rowParity is 1, so it gets four bubbles (columns 0..3);
        // otherwise five.
        for(int k = 0; k < startColumns; k++) {
            // shifted rows hold one bubble less
            if(rowParity == 1 && k > startColumns - 2)
                break;
            BubbleScreen.Bubble newBubble = new BubbleScreen.Bubble();
            newBubble.gridCell[0] = (byte)k;
            newBubble.gridCell[1] = 0;
            newBubble.colorIndex = (byte) game.randomInt(colorRange + 3);
            newBubble.position = cellToPixel(newBubble.gridCell[0], newBubble.gridCell[1]);
            bubbles.addElement(newBubble);
        }

    }

    /**
     * Each call inserts count rows, using dropCount as the colour range.
     */
    private void addRows(int count) {
        for(int j = 0; j < count; j++) {
            shiftRows(placed, dropCount);
        }

    }

    /**
     * Redraws every placed bubble into a new board-sized background image and sets bit 2 of
     * drawMask.
     */
    private void renderBoard() {
        game.mainGame.backImage = Image.createImage(game.boardBounds[2], game.boardBounds[3]);
        Graphics g = game.mainGame.backImage.getGraphics();
        g.setColor(0xF8F3F8);
        g.fillRect(0, 0, game.boardBounds[2], game.boardBounds[3]);
        for(int i = 0; i < placed.size(); i++) {
            BubbleScreen.Bubble bubble = (BubbleScreen.Bubble)placed.elementAt(i);
            bubble.drawAt(g, bubble.position[0], bubble.position[1], true);
        }
        game.drawMask |= 2;
    }

    /**
     * Advances the screen by one call per key or tick and returns true only in phase 2 on fire or
     * pound.
     */
    protected boolean handleKey(int key) {
        switch(game.packedValue(3, 0, false)) {
        case 0:
        	// The intro stays until tickTimer reports true; then the level text is shown, the
        	// score reset, aim paths built and the board seeded with three rows and a three-bubble
        	// queue.
        	if (game.tickTimer()) {
        		game.mainGame.showTextPage(game.mainGame.getLine(game.mainGame.texts[11], level));
        		game.packedValue(3, 1, true);

        		game.mainGame.loadAnimationSet(10 + level, game.mainGame.sprites, true);
        		game.packedValue(4, 0, true);

        		aimPaths = new short[angles.length][4];
        		for (int m = 0; m < aimPaths.length; m++) {
        			short[] sp;
        			sp = game.offsetPoint(origin, 35, angles[m]);
        			aimPaths[m][0] = sp[0];
        			aimPaths[m][1] = sp[1];
        			sp = game.offsetPoint(origin, 20, angles[m]);
        			aimPaths[m][2] = sp[0];
        			aimPaths[m][3] = sp[1];
        		}
        		addRows(3);
        		fillQueue(3);
        		renderBoard();
        		game.drawMask |= 11;
        	}
            break;
        case 1:
        	if (launched) {
        		BubbleScreen.Bubble bubble = (BubbleScreen.Bubble) queue.elementAt(0);
        		// One flight step per call; false means the bubble stopped and already has its
        		// grid cell and board position.
        		if (!bubble.updateFlight( -game.boardBounds[0], -game.boardBounds[1])) {
        			// A landed bubble whose centre lies below the 142 px board ends the game: row
        			// 8 lands at y 147, row 7 at 130. The best score for the level is kept and the
        			// bubble is not placed.
        			if (bubble.position[1] > game.boardBounds[3]) {
                    	if (game.packedValue(4, 0, false) > game.levelScores[level]) {
                    		game.levelScores[level] = (short) game.packedValue(4, 0, false);
                    	}
                    	game.packedValue(3, 2, true);
                    	game.drawMask |= 11;
                        game.mainGame.clearKeys();
                        break;
        			}
        			placed.addElement(bubble);
                    queue.removeElement(bubble);
                    matched.removeAllElements();
                    floating.removeAllElements();
                    falling.removeAllElements();
                    // matched stays empty when the bubble touches no same colour, so three means
                    // the shot plus at least two others.
                    markConnected(placed, matched, bubble);
                    renderBoard();
                    if (matched.size() > 2) {
                        int score = removeFloating(placed, matched, floating, falling) + game.packedValue(4, 0, false);
                        // The score is the previous score plus the count returned by
                        // removeFloating, capped at 999.
                        if (score > 999) score = 999;
                        game.packedValue(4, score, true);
                        game.statusInts[0] = 0;
                        // Blocking fall animation: each frame moves every falling bubble down by a
                        // step growing 8, 12, 16 px and so on, removes those past bottomLimit, and
                        // repaints with a 50 ms pause until none are left.
                        int fallStep = 4;
                        boolean animating = true;
                        while(animating)  {
                            fallStep += 4;
                            animating = false;
                            if(falling.size() > 0) {
                                for(int l = 0; l < falling.size(); l++) {
                                    BubbleScreen.Bubble fallingBubble = (BubbleScreen.Bubble)falling.elementAt(l);
                                    // The index is stepped back after removal so the next bubble
                                    // is not skipped.
                                    if(fallingBubble.moveDown(fallStep))
                                        falling.removeElementAt(l--);
                                }
                                animating = true;
                            } else {
                                animating = false;
                            }
                            if(animating) {
                                game.drawMask |= 11;
                                game.mainGame.refreshScreen();
                                game.mainGame.sleepFor(50);
                            }
                        }
                        game.drawMask |= 11;
                        game.mainGame.refreshScreen();
                        // Clearing the whole board raises dropCount, widening the colour range,
                        // and adds three new rows.
                        if (placed.size() <= 0) {
                            dropCount++;
                            if (dropCount > 8) {
                                dropCount = 8;
                            }
                            addRows(3);
                        }
                        renderBoard();
                    }
                    launched = false;
                    // Replaces the bubble that left the queue.
                    fillQueue(1);
        		}
        		
        	} else {
        		switch (key) {
        		case GameCanvas.KEY_RIGHT:
                	selectedIndex++;
                	// Aiming moves through the twenty angles and stops at either end.
                	if (selectedIndex > aimPaths.length -1) selectedIndex = (byte) (aimPaths.length - 1);
            		break;
                case GameCanvas.KEY_LEFT:
                	selectedIndex--;
                	if (selectedIndex < 0) selectedIndex = 0;
            		break;
                case Canvas.KEY_NUM5:
                	aimAngle = (angles[selectedIndex]);
                	launched = true;
            		break;
                default:
                	break;
        		}
        	}
        	// Bits 1, 2 and 8 together request a full repaint on every phase 1 call, so the flight
        	// keeps drawing.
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
        if (game.drawMask != 0) game.mainGame.refreshScreen();
        return false;
    }
    
    class Bubble {

        /**
         * Checks the limit before moving, so the last step can leave the bubble up to i px past
         * bottomLimit; true tells the caller to drop it.
         */
        boolean moveDown(int i) {
        	if (position[1] > BubbleScreen.bottomLimit) return true;
        	position[1] += i;
            return false;
        }

        BubbleScreen.Bubble copy() {
        	BubbleScreen.Bubble bubble = new BubbleScreen.Bubble();
        	bubble.position = position;
        	bubble.gridCell = gridCell;
        	bubble.colorIndex = colorIndex;
            return bubble;
        }
        
        void drawAt(Graphics g, short sx, short sy, boolean isPuzzle) {
        	// Removed or uncoloured bubbles (colour -1) draw nothing.
        	if (colorIndex < 0) return;
        	if (isPuzzle) {
        		g.setColor(0x000000);
        		// Outline circle of diameter 21 around the centre, under the colour sprite chosen
        		// by colorIndex.
        		g.drawArc(sx - cellRadius + 1, sy - cellRadius + 1, 2 * cellRadius - 1, 2 * cellRadius - 1, 0, 360);
        	}
			game.mainGame.drawSpriteFromVector(g, game.mainGame.uiSprites, sx, sy, colorIndex, -1, null);
        }

		void draw(Graphics g) {
			drawAt(g, (short) (position[0] + game.boardBounds[0] + game.viewBounds[0]), (short) (position[1] + game.boardBounds[1] + game.viewBounds[1]), true);
		}

        /**
         * i and j are minus the board origin and convert flight coordinates to board coordinates.
         * Walls and the ceiling are checked before placed bubbles, so a wall hit is resolved first
         * even near other bubbles.
         */
        boolean updateFlight(int i, int j) {
            game.drawMask |= 8;
            // Proposed next point, shotLimit px along aimAngle; position only moves after the
            // checks.
            short next[] = game.offsetPoint(position, shotLimit, aimAngle);
            short hit[] = new short[2];
            // The walls are at board x 11 and 104 (x + i), one radius inside the 115 px panel. The wall
            // contact point is interpolated along the step, and the angle is mirrored, so 40 becomes 140.
            if(next[0] + i < 11) {
                hit[0] = (short)(11 - i);
                hit[1] = (short)(next[1] + ((hit[0] - next[0]) * (position[1] - next[1])) / (position[0] - next[0]));
                position[0] = hit[0];
                position[1] = hit[1];
                aimAngle = (short)(180 - aimAngle);
            } else
            if(next[0] + i > 104) {
                hit[0] = (short)(104 - i);
                hit[1] = (short)(next[1] + ((hit[0] - next[0]) * (position[1] - next[1])) / (position[0] - next[0]));
                position[0] = hit[0];
                position[1] = hit[1];
                aimAngle = (short)(180 - aimAngle);
            } else {
                // A hit is any placed bubble whose centre is within 23 px (529 = 23 squared) of
                // the next point.
                for(int l = 0; l < placed.size(); l++) {
                    BubbleScreen.Bubble bubble = (BubbleScreen.Bubble)placed.elementAt(l);
                    int dx = bubble.position[0] - (short)(next[0] + i);
                    int dy = bubble.position[1] - (short)(next[1] + j);
                    if(dx * dx + dy * dy <= 529) {
                        // directionTo compares board positions
                        position[0] += i;
                        position[1] += j;
                        gridCell = directionTo(bubble, this);
                        position = cellToPixel(gridCell[0], gridCell[1]);
                        return false;
                    }
                }

                // Crossing the ceiling line at board y 11 snaps to row 0. The x where the path
                // crosses that line is interpolated, and with no vertical motion the denominator
                // is the numerator, so the ratio is 1.
                if(next[1] + j < 11) {
                    hit[1] = 11;
                    int numerator = (hit[1] - (next[1] + j)) * (position[0] - next[0]);
                    int denominator = position[1] - next[1] == 0 ? numerator : position[1] - next[1];
                    hit[0] = (short)(numerator / denominator + (next[0] + i));
                    gridCell[1] = 0;
                    // Row 0 is offset by 11 px when rowParity is 1. With rowParity 0, x 60 gives
                    // (60 - 11) / 23 = column 2, whose centre is 57.
                    gridCell[0] = (byte)((hit[0] - 11 - (rowParity == 1 ? 11 : 0)) / 23);
                    position = cellToPixel(gridCell[0], gridCell[1]);
                    return false;
                }
                // No contact, so the bubble takes the step and flight continues.
                position[0] = next[0];
                position[1] = next[1];
            }
            return true;
        }

        /**
         * Flight coordinates while queued or flying; board coordinates from cellToPixel once
         * placed.
         */
        short position[];
        byte gridCell[];
        byte colorIndex;

        /**
         * Colour -1 means not drawn until a colour is assigned.
         */
        public Bubble() {
            position = new short[2];
            gridCell = new byte[2];
            colorIndex = -1;
        }
    }
}

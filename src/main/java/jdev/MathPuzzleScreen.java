/*
 * Runs a 20-question arithmetic drill on a PuzzleScreen. The constructor builds random rows.
 * handleKey moves a phase kept in the screen's packed slot 3 from intro (0) to questions (1) to
 * results (2), and paint draws whatever that phase needs. The current row index lives in packed
 * slot 4 and is read by both methods, so handleKey advances it before paint shows the next row. At
 * the end, elapsed time plus a penalty per wrong answer is scored and either sets the player's age
 * or updates the level score and result text.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MathPuzzleScreen {
	protected PuzzleScreen game;
	private byte mode; //0: type the result, 2: pick the operator
	/**
	 * Each row is one question: [0] left operand, [1] operator (0 +, 1 -, 2 *, 3 /), [2] right
	 * operand, [3] result, and [4] the player's entry, which is -1 while empty.
	 */
	private byte[][] rows = new byte[20][5];
	private byte wrongCount = 0;
	/**
	 * Holds the start time in milliseconds during play, and is overwritten with elapsed whole
	 * seconds after the last answer.
	 */
	private long startTime;
	private final byte kindZero = 0;
	private final byte kindOne = 1;
	private final byte kindTwo = 2;
	/**
	 * Returns true only when the puzzle should close: after the last answer when no record is
	 * saved, or on fire or pound in the results phase.
	 */
	protected boolean handleKey(int keyCode) {
		switch(game.packedValue(3, 0, false)){
		case 0:
			// Once tickTimer reports true, this shows the mode's instructions, enters the question
			// phase, starts the clock and resets the row index to 0.
			if (game.tickTimer()) {
				game.mainGame.showTextPage(game.mainGame.getLine(game.mainGame.texts[11], mode));
				game.packedValue(3, 1, true);
				game.mainGame.loadAnimationSet(10 + mode, game.mainGame.sprites, true);
				startTime = System.currentTimeMillis();
				game.packedValue(4, 0, true); //currentRow
				game.drawMask |= 9;
			}
			break;
		case 1: { //question panels
			int i = game.packedValue(4, 0, false);
		switch(keyCode) {
		case GameCanvas.KEY_FIRE:
		case Canvas.KEY_POUND: {
			switch(mode){
			case kindZero: //typed result
				if (rows[i][4] != rows[i][3]) wrongCount++;
				break;
			case kindTwo: //picked operator
				//another operator giving the same result is accepted too
				switch(rows[i][4]) {
				case 0: //+
					// For example, with the row 2 * 2 = 4, picking + passes this test and rewrites
					// the stored operator to +, so the mismatch check below and the mark drawn in
					// paint both treat it as correct.
					if (rows[i][0] + rows[i][2] == rows[i][3]) rows[i][1] = 0; break;
				case 1: //-
					if (rows[i][0] - rows[i][2] == rows[i][3]) rows[i][1] = 1; break;
				case 2: //*
					if (rows[i][0] * rows[i][2] == rows[i][3]) rows[i][1] = 2; break;
				case 3: // /
					// The divisor must be positive and divide evenly, so 7 / 2 never matches a
					// result of 3.
					if (rows[i][2] > 0 && rows[i][0] % rows[i][2] == 0 && rows[i][0] / rows[i][2] == rows[i][3]) rows[i][1] = 3;
				}
				if (rows[i][4] != rows[i][1]) wrongCount++;
				break;
			}
			i++;
			game.packedValue(4, i, true);
			// After the 20th answer the index equals rows.length, which stops paint from drawing a
			// current or next row.
			if (i >= rows.length) {
				game.packedValue(4, i, true);
				game.drawMask |= 9;
				game.mainGame.refreshScreen();
				startTime = (System.currentTimeMillis() - startTime) / 1000L;
				
				// Each wrong answer adds 4 seconds: 3 wrong answers in 50 s give 62.
				int timeShown = (int) (wrongCount * 4 + startTime);
				game.mainGame.sleepFor(100);
				byte[] result = game.digitTiles(mode, timeShown);
				// With no saved record the result only sets playerAge, so result[0] of 2 gives 24,
				// and the screen closes at once.
				if (game.savedRecordId < 0) {
					game.mainGame.playerAge = (byte) ((result[0] - 1) * 4 + 20);
					return true;
				}
				// result[1] minus 32 is the rating index, used here for the best score and below
				// for the rating text, activeMask and the results animation.
				if (result[1] - 32 > game.levelScores[mode]) game.levelScores[mode] = (short) (result[1] - 32);
				
				// Placeholders for texts[12], in order: seconds, wrong answers, penalty, total,
				// rating text and the per-mistake penalty of 4.
				String[] replace = { 
					startTime + "",
					wrongCount + "",
					(wrongCount * 4) + "",
					timeShown + "",
					game.mainGame.getLine(game.mainGame.texts[17], (result[1] - 32)) + "",
					"4"
				};
				game.activeMask = (byte) (result[1] - 32);
				String[] lines = game.mainGame.splitLines(game.mainGame.formatText(game.mainGame.texts[12], replace));
				int y = game.panelBounds[1] + (game.mainGame.lineHeight / 2);
				Graphics g = game.mainGame.snapshot.getGraphics();
				for (int j = 0; j < lines.length; j++) {
					// Centres each line in the clip width, shifted left by half a character width.
					int left = (g.getClipWidth() - game.mainGame.font.stringWidth(lines[j]))/2 - (game.mainGame.charWidth/2);
					game.mainGame.drawStringAt(lines[j], left, y, g, 0, 0);
					y += game.mainGame.lineHeight;
				}
				if (result[0] == 1) game.addTile(mode);
				game.mainGame.loadAnimationSet(result[1], game.mainGame.sprites, true);
				// Restarts the counter that paint divides by activeMask + 1 in the results phase.
				game.statusInts[0] = 0;
				game.packedValue(3, 2, true);
				game.drawMask |= 9;
			}
			break; }
		case Canvas.KEY_NUM0: switch(mode) {
		// A typed entry that is empty (-1) or above 10 is replaced by the new digit; otherwise the
		// digit is appended. So 1 then 2 gives 12, and a third digit 3 starts over at 3.
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 0; else rows[i][4] *= 10; break;
		// In operator mode the keys 7, 8, star and 0 pick +, -, * and / respectively.
		case kindTwo: rows[i][4] = 3; break; }
		break;
		case Canvas.KEY_NUM1: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 1; else {rows[i][4] *= 10; rows[i][4] += 1;} break; }
		break;
		case Canvas.KEY_NUM2: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 2; else {rows[i][4] *= 10; rows[i][4] += 2;} break; }
		break;
		case Canvas.KEY_NUM3: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 3; else {rows[i][4] *= 10; rows[i][4] += 3;} break; }
		break;
		case Canvas.KEY_NUM4: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 4; else {rows[i][4] *= 10; rows[i][4] += 4;} break; }
		break;
		case Canvas.KEY_NUM5: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 5; else {rows[i][4] *= 10; rows[i][4] += 5;} break; }
		break;
		case Canvas.KEY_NUM6: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 6; else {rows[i][4] *= 10; rows[i][4] += 6;} break; }
		break;
		case Canvas.KEY_NUM7: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 7; else {rows[i][4] *= 10; rows[i][4] += 7;} break;
		case kindTwo: rows[i][4] = 0; break; }
		break;
		case Canvas.KEY_NUM8: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 8; else {rows[i][4] *= 10; rows[i][4] += 8;} break;
		case kindTwo: rows[i][4] = 1; break; }
		break;
		case Canvas.KEY_NUM9: switch(mode) {
		case kindZero: if (rows[i][4] < 0 || rows[i][4] > 10) rows[i][4] = 9; else {rows[i][4] *= 10; rows[i][4] += 9;} break; }
		break;
		case Canvas.KEY_STAR: switch(mode) {
		// Star clears a typed entry back to empty.
		case kindZero: rows[i][4] = -1; break;
		case kindTwo: rows[i][4] = 2; break; }
		break;
		default: break;
		}
		// Every key in the question phase forces a redraw and drops pending keys.
		game.drawMask |= 9;
		game.mainGame.clearKeys();
		break; }
		case 2: //stats/scores
			switch(keyCode) {
			case Canvas.KEY_POUND:
			case GameCanvas.KEY_FIRE: return true;
			default: game.drawMask |= 9;
			}
			break;
		default:
		}
		if (game.drawMask != 0) game.mainGame.refreshScreen();
		return false;
	}

	/**
	 * Fills all 20 rows with empty entries, picking each operator from randomInt(3 + 1) and its
	 * operands to suit that operator, then enters the intro phase.
	 */
	public MathPuzzleScreen(PuzzleScreen puzzleScreen, byte mode) {
		game = puzzleScreen;
		this.mode = mode;
		game.drawPanel(mode);
		for (int i = 0; i < rows.length; i++) {
			rows[i][0] = (byte) game.randomInt(10);
			rows[i][1] = (byte) game.randomInt(3 + 1); 
			rows[i][4] = -1; //usr ans
			switch(rows[i][1]){
			case kindZero:
				rows[i][2] = (byte) (game.randomInt(9 + 1));
				rows[i][3] = (byte) (rows[i][0] + rows[i][2]); //answer
				break;
			case kindOne:
				do {
					rows[i][2] = (byte) (game.randomInt(9 + 1));
				} while (rows[i][0] < rows[i][2]);
				rows[i][3] = (byte) (rows[i][0] - rows[i][2]); 
				break;
			case kindTwo: //mult
				rows[i][2] = (byte) (game.randomInt(9 + 1));
				rows[i][3] = (byte) (rows[i][0] * rows[i][2]);
				break;
			case 3: //div
				do {
					rows[i][2] = (byte) (game.randomInt(9) + 1);
				} while (rows[i][0] % rows[i][2] > 0); //retry until it divides evenly
				rows[i][3] = (byte) (rows[i][0] / rows[i][2]);
			}
		}
		game.packedValue(3, 0, true);
		game.startPuzzle();
		game.mainGame.loadAnimationSet(29, game.digitSprites, true);
	}

	/**
	 * Lays a row out left to right: left operand, operator, right operand, sprite 5, answer. A
	 * counter takes 20 px per digit plus a 2 px gap, and a sprite takes 22 px. For 7 and 12, the
	 * right operand starts at x + 44 and sprite 5 at x + 86.
	 */
	private void drawRow(Graphics g, byte[] row, int x, int y) {
		int xx = x;
		game.drawCounter(g, xx, y, row[0], false);
		xx += ((row[0] / 10 + 1) * 20) + 2;
		// Typed mode shows the real operator, while operator mode shows only the player's pick and
		// nothing while it is -1.
		if (mode == kindZero) {
			game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, xx, y, row[1] + 1, -1, null);
		} else {
			if (row[4] >= 0) game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, xx, y, row[4] + 1, -1, null);
		}
		xx += 22;
		game.drawCounter(g, xx, y, row[2], false);
		xx += ((row[2] / 10 + 1) * 20) + 2;
		game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, xx, y, 5, -1, null);
		xx += 22;
		// Typed mode puts the player's entry in the result slot, and operator mode shows the real
		// result.
		if (mode == kindZero) {
			game.drawCounter(g, xx, y, row[4], false);
		} else {
			game.drawCounter(g, xx, y, row[3], false);
		}
	}

	protected void paint(Graphics graphics) {
		switch(game.packedValue(3, 0, false)){
		case 0:
			game.drawCursor(graphics);
			break;
		case 1: { //question panels
			int i = game.packedValue(4, 0, false);
			int x = 20 + game.mainGame.viewBounds[0];
			// The previous, current and next rows are drawn 56 px apart.
			int y = game.viewBounds[1] + (game.mainGame.viewBounds[3] - 169) + 33;
			// The previous row gets sprite 7 when its answer is wrong and sprite 6 when right,
			// placed just after its last counter.
			if (i - 1 >= 0) {
				drawRow(graphics, rows[i - 1], x, y);
				if (mode == kindZero) {
					if (rows[i - 1][4] != rows[i - 1][3]) {
						// This x repeats drawRow's layout past the result counter, whose width
						// depends on its digits.
						game.mainGame.drawSpriteFromVector(graphics, game.mainGame.sprites, x + ((rows[i - 1][0] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][2] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][4] / 10 + 1) * 20) + 2, y, 7, -1, null);
					} else {
						game.mainGame.drawSpriteFromVector(graphics, game.mainGame.sprites, x + ((rows[i - 1][0] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][2] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][4] / 10 + 1) * 20) + 2, y, 6, -1, null);
					}
				} else {
					// Compares with row[1], which a submit may have rewritten to an equivalent
					// operator.
					if (rows[i - 1][4] != rows[i - 1][1]) {
						game.mainGame.drawSpriteFromVector(graphics, game.mainGame.sprites, x + ((rows[i - 1][0] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][2] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][3] / 10 + 1) * 20) + 2, y, 7, -1, null);
					} else {
						game.mainGame.drawSpriteFromVector(graphics, game.mainGame.sprites, x + ((rows[i - 1][0] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][2] / 10 + 1) * 20) + 2 + 22 + ((rows[i - 1][3] / 10 + 1) * 20) + 2, y, 6, -1, null);
					}
				}
			}
			y += 56;
			if (i < rows.length) {
				drawRow(graphics, rows[i], x, y);
				graphics.setColor(0);
				
				// Frames the current row in black, spanning the panel width less 4 px on each
				// side.
				graphics.drawRect(game.panelBounds[0] + 4 + game.mainGame.viewBounds[0], y - 30, game.panelBounds[2] - 8, 35);
			}
			
			y += 56;
			if (i < rows.length - 1) 
				drawRow(graphics, rows[i + 1], x, y);
			break; }
		case 2: //stats/scores
			// The frame index is statusInts[0] divided by activeMask + 1, so a higher rating index
			// steps frames more slowly for the same counter.
			game.mainGame.drawSpriteFromVector(graphics, game.mainGame.sprites, game.viewBounds[2] / 2 + game.viewBounds[0], game.viewBounds[1] + game.panelBounds[1] + game.panelBounds[3] - 10, game.statusInts[0] / (game.activeMask + 1), -1, null);
			
			break;
		default:
		}
		
	}

}

/*
 * Runs one timed quiz level of twenty questions on top of a PuzzleScreen, which holds the shared
 * state: packed slot 3 stores the mode (idle, edit or result) and slot 4 stores the current
 * question index. The constructor generates the target values and enters idle. handleKey then
 * waits in idle until the game's timer fires, collects two typed numbers per question in edit
 * mode, and after the last question scores the level and switches to result. paint reads the same
 * mode and index to draw the question, the typed entry, a blinking cursor and feedback.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LevelScreen {
	/**
	 * Which field digits go to: 0 is answers[p][2], 1 is answers[p][3]; paint also uses it to
	 * place the blinking cursor.
	 */
	private byte inputPart;
	/**
	 * -1 draws no feedback, 0 after a correct submission, 1 after a wrong one; paint draws
	 * uiSprites index 19 + feedback.
	 */
	private byte feedback;
	/**
	 * Holds the start time in milliseconds while answering, then is overwritten with the elapsed
	 * seconds when the level ends.
	 */
	private long startTime;
	/**
	 * These mode values are stored through game.packedValue(3, ...), and handleKey also writes the
	 * literals 1 and 2 for edit and result.
	 */
	private final byte modeIdle = 0;
	private final byte modeEdit = 1;
	private final byte modeResult = 2;
	private byte lev;
	/**
	 * Per question: [0] and [1] are the targets, [2] and [3] are the player's two typed fields,
	 * where -1 means empty.
	 */
	private byte[][] answers = new byte[20][4];
	private byte mistakes = 0;
	protected PuzzleScreen game;

	/**
	 * Draws the level panel, fills all twenty questions, and sets idle mode before startPuzzle and
	 * the digit sprite loads.
	 */
	public LevelScreen(PuzzleScreen base, byte lev) {
		inputPart = 0;
		feedback = -1;
		game = base;
		this.lev = lev;
		game.drawPanel(lev);
		for (int i = 0; i < answers.length; ++i) {
			answers[i][0] = (byte) (1 + game.randomInt(12));
			// The second target is a multiple of 5, matching drawEntry's second switch, which only
			// draws for 0, 5, …, 55.
			answers[i][1] = (byte) (5 * game.randomInt(12));
			answers[i][2] = -1;
			answers[i][3] = -1;
		}
		game.packedValue(3, modeIdle, true);
		game.startPuzzle();
		game.mainGame.loadAnimationSet(29, game.digitSprites, true);
		game.mainGame.loadAnimationSet(30, game.smallDigitSprites, true);
	}

	private void drawSprite(Graphics g, short[] screenPoint, int key, int index,
			int param) {
		game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites,
				screenPoint[0], screenPoint[1], index, -1, null);
	}

	/**
	 * Draws the question at the centre of the view as two sprites. imgSet 1..11 selects sprite
	 * 27..37 when frame > 0, otherwise 15..25, and 12 selects 26 or 14. frame then selects sprite
	 * frame / 5 + 2. For example, imgSet 3 and frame 20 draw sprites 29 and 6, and other values
	 * draw nothing.
	 */
	private void drawEntry(Graphics g, int imgSet, int frame) {
		short screenPoint[] = {
				(short) (game.viewBounds[2] / 2 + game.viewBounds[0]),
				(short) (game.viewBounds[1] + game.viewBounds[3] / 2) };
		switch (imgSet) {
		case 1:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 27, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 15, 0x535252);
			break;
		case 2:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 28, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 16, 0x535252);
			break;
		case 3:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 29, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 17, 0x535252);
			break;
		case 4:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 30, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 18, 0x535252);
			break;
		case 5:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 31, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 19, 0x535252);
			break;
		case 6:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 32, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 20, 0x535252);
			break;
		case 7:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 33, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 21, 0x535252);
			break;
		case 8:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 34, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 22, 0x535252);
			break;
		case 9:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 35, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 23, 0x535252);
			break;
		case 10:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 36, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 24, 0x535252);
			break;
		case 11:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 37, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 25, 0x535252);
			break;
		case 12:
			if (frame > 0)
				drawSprite(g, screenPoint, 30, 26, 0x535252);
			else
				drawSprite(g, screenPoint, 30, 14, 0x535252);
			break;
		default:
		}
		switch (frame) {
		case 0:
			drawSprite(g, screenPoint, 40, 2, 0x535252);
			break;
		case 5:
			drawSprite(g, screenPoint, 40, 3, 0x535252);
			break;
		case 10:
			drawSprite(g, screenPoint, 40, 4, 0x535252);
			break;
		case 15:
			drawSprite(g, screenPoint, 40, 5, 0x535252);
			break;
		case 20:
			drawSprite(g, screenPoint, 40, 6, 0x535252);
			break;
		case 25:
			drawSprite(g, screenPoint, 40, 7, 0x535252);
			break;
		case 30:
			drawSprite(g, screenPoint, 40, 8, 0x535252);
			break;
		case 35:
			drawSprite(g, screenPoint, 40, 9, 0x535252);
			break;
		case 40:
			drawSprite(g, screenPoint, 40, 10, 0x535252);
			break;
		case 45:
			drawSprite(g, screenPoint, 40, 11, 0x535252);
			break;
		case 50:
			drawSprite(g, screenPoint, 40, 12, 0x535252);
			break;
		case 55:
			drawSprite(g, screenPoint, 40, 13, 0x535252);
			break;
		default:
		}
	}

	/**
	 * Draws according to the mode in packed slot 3, using the question index in slot 4 while in
	 * edit mode.
	 */
	protected void paint(Graphics g) {
		int state = game.packedValue(3, 0, false);
		switch (state) {
		case modeEdit:
			int p = game.packedValue(4, 0, false);
			// Shows the question number as 1-based: index 0 shows 1.
			game.drawSmallCounter(g, game.panelBounds[0] + 4
					+ game.viewBounds[0], game.viewBounds[1]
					+ game.panelBounds[1] + 12, p + 1, false);
			drawEntry(g, answers[p][0], answers[p][1]);
			if (answers[p][2] > 0) {
				game.drawCounter(g, game.viewBounds[2] / 2 - 4
						- game.mainGame.lineHeight + game.viewBounds[0],
						game.viewBounds[1] + game.viewBounds[3] - 8,
						answers[p][2], true);
			}
			// The second field is drawn at 0 as well, since 0 is a valid typed value there, while
			// the first field needs a value above 0.
			if (answers[p][3] >= 0) {
				game.drawCounter(g, game.viewBounds[2] / 2 + 40
						+ game.viewBounds[0], game.viewBounds[1]
						+ game.viewBounds[3] - 8, answers[p][3], true);
			}
			g.setColor(0x535252);
			// Draws the cursor only while statusInts[0] % 4 is 0 or 1, so it blinks. It sits left
			// of the first field or right of the second.
			if (game.statusInts[0] % 4 < 2) {
				if (inputPart == 0)
					g.drawLine(game.viewBounds[2] / 2 - 4
							- game.mainGame.lineHeight - 1
							+ game.viewBounds[0], game.viewBounds[1]
							+ game.viewBounds[3] - 8
							- game.mainGame.lineHeight, game.viewBounds[2] / 2
							- 4 - game.mainGame.lineHeight - 1
							+ game.viewBounds[0], game.viewBounds[1]
							+ game.viewBounds[3] - 8);
				else
					g.drawLine(game.viewBounds[2] / 2 + 41 + game.viewBounds[0],
							game.viewBounds[1] + game.viewBounds[3] - 8
									- game.mainGame.lineHeight,
							game.viewBounds[2] / 2 + 41 + game.viewBounds[0],
							game.viewBounds[1] + game.viewBounds[3] - 8);
			}
			if (feedback > -1) {
				game.mainGame.drawSpriteFromVector(g, game.mainGame.uiSprites,
						game.viewBounds[2] / 2 + game.viewBounds[0],
						game.viewBounds[1] + game.viewBounds[3] / 2,
						19 + feedback, -1, null);
			}
			break;
		case modeResult:
			game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites,
					game.viewBounds[2] / 2 + game.viewBounds[0], game.viewBounds[1]
							+ game.panelBounds[1] + game.panelBounds[3] - 10,
					game.statusInts[0] / (game.activeMask + 1), -1, null);
			break;
		case modeIdle:
			game.drawCursor(g);
		default:
		}
	}

	/**
	 * Returns true only when fire or pound is pressed on the result screen; every other path
	 * returns false.
	 */
	protected boolean handleKey(int kc) {
		int state = game.packedValue(3, 0, false);
		switch (state) {
		case modeIdle:
			// Idle stays put until tickTimer reports true. Then it shows this level's text page,
			// enters edit mode, loads animation set 10 + lev, starts the clock and resets to
			// question 0.
			if (game.tickTimer()) {
				game.mainGame.showTextPage(game.mainGame.getLine(
						game.mainGame.texts[11], lev));
				game.packedValue(3, 1, true);
				game.mainGame.loadAnimationSet(10 + lev, game.mainGame.sprites,
						true);
				startTime = System.currentTimeMillis();
				inputPart = 0;
				game.packedValue(4, 0, true);
				game.drawMask |= 9; //8 | 1;
			}
			break;
		case modeEdit:
			int p = game.packedValue(4, 0, false);
			// A zero key code changes no input and only requests a redraw.
			if (kc != 0) {
				switch (kc) {
				case GameCanvas.KEY_LEFT:// left
					// Moving left goes back to the first field and clears it; moving right clears
					// the second field.
					if (inputPart == 1) {
						inputPart = 0;
						answers[p][2] = -1;
					}
					break;
				case GameCanvas.KEY_RIGHT:// right
					if (inputPart == 0) {
						inputPart = 1;
						answers[p][3] = -1;
					}
					break;
				case GameCanvas.KEY_FIRE:
				case Canvas.KEY_POUND:
					// Fire submits when on the second field or when the first field is still
					// empty. Otherwise, as in the else branch, it only moves to the second field.
					if (inputPart != 0 || answers[p][2] <= 0) {
						feedback = 0;
						if ((answers[p][2] != answers[p][0])
								|| (answers[p][3] != answers[p][1])) {
							System.out.println(answers[p][0] + ":"
									+ answers[p][1]);
							System.out.println(answers[p][2] + ":"
									+ answers[p][3]);
							mistakes += 1;
							feedback = 1;
						}
						inputPart = 0;
						// Redraws and waits 200 ms so the feedback sprite is visible before the
						// next question replaces it.
						game.drawMask |= 9; //8 | 1;
						game.mainGame.refreshScreen();
						game.mainGame.sleepFor(200);
						if (p < answers.length - 1) {
							game.packedValue(4, ++p, true);
							feedback = -1;
							break;
						} // level completion
						// Level score is elapsed seconds plus 5 per mistake: 42 s with 3 mistakes
						// gives 42 + 15 = 57.
						startTime = (System.currentTimeMillis() - startTime) / 1000;
						int bonusTime = mistakes * 5;
						int levResult = (int) (bonusTime + startTime);
						// digitTiles returns a pair: [0] == 1 triggers addTile for this level, and
						// [1] is both the animation set to load and 0x20 plus the rating.
						byte result[] = game.digitTiles(lev,
								levResult);
						// result[1] minus 0x20 is the rating; levelScores keeps the largest one
						// seen for this level.
						if (result[1] - 0x020 > game.levelScores[lev]) {
							game.levelScores[lev] = (short) (result[1] - 0x020);
						}
						// Values for the texts[12] template: seconds, mistakes, penalty, total,
						// the rating's text line, and 5, the per-mistake penalty multiplier.
						String[] tmp = { (startTime + ""),
								mistakes + "", bonusTime + "", levResult + "",
								game.mainGame.getLine(game.mainGame.texts[17],
										(result[1] - 0x020)) + "", 5 + "" };
						// The rating goes into activeMask, which paint uses as the divisor (plus
						// one) for the result sprite index.
						game.activeMask = (byte) (result[1] - 0x020);
						tmp = game.mainGame.splitLines(game.mainGame
								.formatText(game.mainGame.texts[12], tmp));
						int y = game.panelBounds[1] + game.mainGame.lineHeight / 2;
						// The result text is painted into the snapshot image: the panel is filled
						// white, then each line is centred using the clip width and shifted left
						// by half a character width.
						Graphics g = game.mainGame.snapshot.getGraphics();
						g.setColor(0x0ffffff);
						g.fillRect(game.panelBounds[0], game.panelBounds[1], game.panelBounds[2], game.panelBounds[3]);
						for (int l = 0; l < tmp.length; ++l) {
							int xx = (g.getClipWidth() - game.mainGame.font
									.stringWidth(tmp[l])) / 2
									- game.mainGame.charWidth / 2;
							GameCanvas.drawStringAt(tmp[l], xx, y, g, 0, 0);
							y += game.mainGame.lineHeight;
						}
						if (result[0] == 1)
							game.addTile(lev);
						game.mainGame.loadAnimationSet(result[1],
								game.mainGame.sprites, true);
						// Resets the counter that paint divides for the result sprite, then
						// switches to result and drops pending keys.
						game.statusInts[0] = 0;
						game.packedValue(3, 2, true);
						game.drawMask |= 9; //8 | 1;
						game.mainGame.clearKeys();
						break;
					} else {
						inputPart = 1;
						break;
					}
				case Canvas.KEY_STAR:
					answers[p][2] = -1;
					answers[p][3] = -1;
					inputPart = 0;
					break;
				// Zero adds no leading digit to the first field, so 1 then 0 gives 10. In the
				// second field it is appended only below 6, and when the field is empty or 0 it
				// sets 0.
				case Canvas.KEY_NUM0:
					if (inputPart == 0) {
						if (answers[p][2] > 0)
							answers[p][2] *= 10;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6)
							answers[p][3] *= 10;
					} else
						answers[p][3] = 0;
					break;
				case Canvas.KEY_NUM1:
					// Only 1 and 2 can follow a digit in the first field, so 1 then 2 gives 12.
					if (inputPart == 0) {
						if (answers[p][2] > 0) {
							answers[p][2] *= 10;
							answers[p][2] += 1;
						} else
							answers[p][2] = 1;
					} else if (answers[p][3] > 0) {
						// The below-6 guard keeps the second field to two digits with a first
						// digit 0..5: 5 then 5 gives 55, and a third digit is ignored. A leading 0
						// is replaced by the next digit.
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 1;
						}
					} else
						answers[p][3] = 1;
					break;
				case Canvas.KEY_NUM2:
					if (inputPart == 0) {
						if (answers[p][2] > 0) {
							answers[p][2] *= 10;
							answers[p][2] += 2;
						} else
							answers[p][2] = 2;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 2;
						}
					} else
						answers[p][3] = 2;
					break;
				case Canvas.KEY_NUM3:
					if (inputPart == 0) {
						// Digits 3..9 are accepted in the first field only while it is empty,
						// because the check after the switch moves on to the second field at once.
						if (answers[p][2] < 0)
							answers[p][2] = 3;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 3;
						}
					} else
						answers[p][3] = 3;
					break;
				case Canvas.KEY_NUM4:
					if (inputPart == 0) {
						if (answers[p][2] < 0)
							answers[p][2] = 4;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 4;
						}
					} else
						answers[p][3] = 4;
					break;
				case Canvas.KEY_NUM5:
					if (inputPart == 0) {
						if (answers[p][2] < 0)
							answers[p][2] = 5;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 5;
						}
					} else
						answers[p][3] = 5;
					break;
				case Canvas.KEY_NUM6:
					if (inputPart == 0) {
						if (answers[p][2] < 0)
							answers[p][2] = 6;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 6;
						}
					} else
						answers[p][3] = 6;
					break;
				case Canvas.KEY_NUM7:
					if (inputPart == 0) {
						if (answers[p][2] < 0)
							answers[p][2] = 7;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 7;
						}
					} else
						answers[p][3] = 7;
					break;
				case Canvas.KEY_NUM8:
					if (inputPart == 0) {
						if (answers[p][2] < 0)
							answers[p][2] = 8;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 8;
						}
					} else
						answers[p][3] = 8;
					break;
				case Canvas.KEY_NUM9:
					if (inputPart == 0) {
						if (answers[p][2] < 0)
							answers[p][2] = 9;
					} else if (answers[p][3] > 0) {
						if (answers[p][3] < 6) {
							answers[p][3] *= 10;
							answers[p][3] += 9;
						}
					} else
						answers[p][3] = 9;
					break;
				default:
				}
				// Keys are cleared after each handled press so the same press is not processed
				// again.
				game.mainGame.clearKeys();
				if (inputPart == 0) {
					// The first field is complete once it has two digits or a value of 2 or more.
					// A lone 1 waits for a second digit, so 1 then 1 gives 11.
					if ((answers[p][2] / 10 > 0) || (answers[p][2] > 1))
						inputPart = 1;
				} else if (answers[p][3] / 100 > 0)
					answers[p][3] /= 10;
			}
			game.drawMask |= 9; //8 | 1;
			break;
		case modeResult:
			// Fire or pound confirms the result screen; any other key only redraws, then falls
			// through to the refresh check.
			switch (kc) {
			case GameCanvas.KEY_FIRE:
			case Canvas.KEY_POUND:
				return true;
			default:
				game.drawMask |= 9; //8 | 1;
			}
		default:
		}
		// Any bit set in drawMask, such as the 9 set above, triggers a screen refresh before
		// returning.
		if (game.drawMask != 0)
			game.mainGame.refreshScreen();
		return false;
	}
}

/*
 * Runs one of two timed number puzzles inside a panel drawn by the PuzzleScreen engine, selected
 * by mode 4 or mode 5. The constructor builds ten rounds for mode 4 or eleven falling cells for
 * mode 5. The engine's packedValue slot 3 holds the phase: 0 waits for the intro timer, 1 plays, 2
 * shows the result. Slot 4 holds the current round index. handleKey advances the game and paint
 * draws whatever the current phase and mode require. Both modes finish the same way: elapsed
 * seconds plus a per-mistake penalty become a total, which digitTiles turns into a grade.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PuzzleScreen2 {
   /**
    * One falling number in mode 5; only the element at the current index moves, and it is
    * positioned just before it becomes current.
    */
   class Cell {
      /**
       * x and y of the cell; paint adds viewBounds[1] to y, so y is relative to the top of the
       * view.
       */
      short[] position;
      /**
       * values[0] is the number to type and values[1] is what has been typed so far, where 0 means
       * nothing typed.
       */
      int[] values;
      /**
       * 0 while the cell is in play, 1 once it has been solved and is flying off.
       */
      byte status;

      Cell() {
         this.position = new short[2];
         this.values = null;
      }
   }

   protected PuzzleScreen engine;
   /**
    * Only 4 and 5 get set-up, drawing and key handling; any other value leaves the screen without
    * content.
    */
   private byte mode;
   /**
    * -1 draws nothing; 0 or 1 selects uiSprites frame 19 or 20 as the right or wrong flash after a
    * mode 4 answer.
    */
   private byte feedback;
   /**
    * Mode 4 only: row 0 is where the first number of a round is drawn, row 1 is where its count
    * sprites are stacked.
    */
   protected short[][] positions;
   private Vector entries;
   /**
    * Mode 4 rounds: [0] is a three-digit start value, [1] is a value just past the next hundred,
    * and [2] is their difference, which the player must rebuild.
    */
   private int[][] targets;
   /**
    * Counted per wrong answer, or per mode 5 cell that leaves the panel unsolved; each adds 20 or
    * 4 to the total.
    */
   private byte mistakes;
   /**
    * Mode 4: per round, six counts from 0 to 9, one per weight 50, 20, 10, 5, 2, 1.
    */
   private byte[][] digits;
   /**
    * In mode 4 this is the selected column from 0 to 5. In mode 5 the same field is reused as the
    * vertical step of the current cell.
    */
   private byte cursor;
   /**
    * Holds the start timestamp in milliseconds during play; at the end it is overwritten with the
    * elapsed whole seconds.
    */
   private long startTime;
   private final byte stateOne;
   private final byte stateTwo;
   private final byte stateZero;

   /**
    * True when the digits of typed are the leading digits of expected. Trace with expected 12345
    * and typed 123: the loop compares 1 with 1, then 12 with 12, then 123 with 123, so the result
    * is true. With typed 124 the last step compares 123 with 124 and returns false.
    */
   private boolean matchesPrefix(int expected, int typed) {
      String expectedText = "" + expected;
      String typedText = "" + typed;
      int length = expectedText.length();

      // every leading part of the typed number must equal the same leading part of the expected one
      for(int typedPos = typedText.length() - 1; typedPos >= 0; --typedPos) {
         // More typed digits than expected digits can never be a prefix.
         if(--length < 0) {
            return false;
         }

         // Dividing by a power of ten cuts each number down to the same count of leading digits.
         if(expected / this.power(10, length) != typed / this.power(10, typedPos)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Builds a number one decimal digit at a time. The first digit is offset by 1, so when
    * randomInt returns values from 0 up it is non-zero and the result has exactly digitCount
    * digits. A count below 1 gives 0.
    */
   private int randomDigits(int digitCount) {
      if(digitCount < 1) {
         return 0;
      } else {
         int result = this.engine.randomInt(9) + 1;

         for(int i = 1; i < digitCount; ++i) {
            result = result * 10 + this.engine.randomInt(10);
         }

         return result;
      }
   }

   /**
    * Integer power by repeated multiplication; an exponent of 0 or less gives 1. Here it is used
    * only with base 10 and at most eight as the exponent, which stays within int.
    */
   private int power(int base, int exponent) {
      int result = 1;

      for(int i = 0; i < exponent; ++i) {
         result *= base;
      }

      return result;
   }

   /**
    * Asks the engine to draw the panel, builds the puzzle data for the mode, then sets phase 0 and
    * starts the engine's puzzle timing.
    */
   public PuzzleScreen2(PuzzleScreen engine, byte mode) {
      this.entries = new Vector();
      this.targets = null;
      this.mistakes = 0;
      this.cursor = 1;
      this.digits = null;
      this.positions = null;
      this.stateZero = 0;
      this.stateOne = 1;
      this.stateTwo = 2;
      this.feedback = -1;
      this.engine = engine;
      this.mode = mode;
      this.engine.drawPanel(mode);
      switch(mode) {
      case 4:
         this.targets = new int[10][3];
         this.digits = new byte[10][6];

         for(int i = 0; i < this.targets.length; ++i) {
            // Example: a start of 247 gives a second value of 300 plus randomInt(10), say 303, so
            // the difference to rebuild is 56.
            this.targets[i][0] = this.engine.randomInt(299) + 101;
            this.targets[i][1] = (this.targets[i][0] / 100 + 1) * 100 + this.engine.randomInt(10);
            this.targets[i][2] = this.targets[i][1] - this.targets[i][0];
         }

         this.positions = new short[2][2];
         // Both anchors come from viewBounds and panelBounds: x from the view width and left edge,
         // y from the panel top.
         this.positions[0][0] = (short)((this.engine.viewBounds[2] / 2 - 57) / 2 + 57 - 2 + this.engine.viewBounds[0]);
         this.positions[0][1] = (short)(this.engine.panelBounds[1] + 5 + 20);
         this.positions[1][0] = (short)(this.engine.viewBounds[2] * 3 / 4 + this.engine.viewBounds[0]);
         this.positions[1][1] = (short)(this.engine.panelBounds[1] + 37 + (this.engine.viewBounds[3] - 72 - this.engine.panelBounds[1] - 37) / 2);
         this.engine.mainGame.loadAnimationSet(46, this.engine.digitSprites, true);
         this.engine.mainGame.loadAnimationSet(30, this.engine.smallDigitSprites, true);
         break;
      case 5:
         // Eleven cells with 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 and 9 digits. Nine digits still fit an
         // int, and typing never needs more digits than that.
         for(int i = 0; i < 11; ++i) {
            Cell cell = new Cell();
            cell.values = new int[2];
            switch(i) {
            case 0:
            case 1:
               cell.values[0] = this.randomDigits(3);
               break;
            case 2:
            case 3:
               cell.values[0] = this.randomDigits(4);
               break;
            case 4:
            case 5:
               cell.values[0] = this.randomDigits(5);
               break;
            case 6:
            case 7:
               cell.values[0] = this.randomDigits(6);
               break;
            case 8:
            case 9:
               cell.values[0] = this.randomDigits(7);
               break;
            case 10:
               cell.values[0] = this.randomDigits(9);
               break;
            default:
               break;
            }

            this.entries.addElement(cell);
         }

         this.engine.mainGame.loadAnimationSet(28, this.engine.digitSprites, true);
         this.engine.mainGame.loadAnimationSet(30, this.engine.smallDigitSprites, true);
         break;
      default:
         break;
      }

      // Phase 0 makes handleKey wait on the engine's timer before play starts.
      this.engine.packedValue(3, 0, true);
      this.engine.startPuzzle();
   }

   /**
    * Phase 0 draws only the engine cursor, phase 1 draws the round or cell plus any answer flash,
    * and phase 2 draws the grade frame.
    */
   protected void paint(Graphics graphics) {
      switch(this.engine.packedValue(3, 0, false)) {
      case 0:
         this.engine.drawCursor(graphics);
         break;
      case 1:
         // The round index also picks the counter number, the mode 4 target and the mode 5 cell.
         int index = this.engine.packedValue(4, 0, false);
         switch(this.mode) {
         case 4:
            this.engine.drawSmallCounter(graphics, this.engine.panelBounds[0] + 2 + this.engine.viewBounds[0], this.engine.viewBounds[1] + this.engine.panelBounds[1] + 12, index + 1, false);
            this.engine.mainGame.drawDigits(graphics, this.engine.digitSprites, this.positions[0][0], this.engine.viewBounds[1] + this.positions[0][1], "" + this.targets[index][0], true, 12, null);
            // Hundreds and units of the second value; for 303 that is three sprites of set 3 and
            // three of set 4, stacked at the same anchor by frame number.
            int[] counts = new int[]{this.targets[index][1] / 100, this.targets[index][1] % 10};

            int i;
            for(i = 0; i < counts[0]; ++i) {
               this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.sprites, this.positions[1][0], this.engine.viewBounds[1] + this.positions[1][1], 3, i, null);
            }

            for(i = 0; i < counts[1]; ++i) {
               this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.sprites, this.positions[1][0], this.engine.viewBounds[1] + this.positions[1][1], 4, i, null);
            }

            // Positions for the six counts relative to the screen centre and view bottom: entries
            // 0 to 2 form a column, 3 to 5 a row. This layout is why the arrow keys move the
            // cursor the way they do.
            short[][] offsets = new short[][]{{(short)-36, (short)-60}, {(short)-36, (short)-39}, {(short)-36, (short)-19}, {(short)9, (short)-57}, {(short)48, (short)-57}, {(short)74, (short)-57}};

            for(i = 0; i < this.digits[index].length; ++i) {
               this.engine.drawSmallCounter(graphics, offsets[i][0] + GameCanvas.screenWidth / 2, this.engine.viewBounds[1] + this.engine.viewBounds[3] - 4 + offsets[i][1] + 12, this.digits[index][i], false);
            }

            // The highlight frame is the cursor plus 1, so each column has its own frame.
            this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.sprites, GameCanvas.screenWidth / 2, this.engine.viewBounds[1] + this.engine.viewBounds[3] - 4, 1, this.cursor + 1, null);
            break;
         case 5:
            Cell cell = (Cell)this.entries.elementAt(index);
            this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.sprites, GameCanvas.screenWidth / 2, this.engine.viewBounds[1] + this.engine.panelBounds[1] + 30, 1, -1, null);
            String[] texts = new String[]{"" + cell.values[0], "" + cell.values[1]};
            if(cell.status == 1) {
               this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.sprites, cell.position[0], this.engine.viewBounds[1] + cell.position[1], 2, -1, null);
            }

            this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.uiSprites, cell.position[0], this.engine.viewBounds[1] + cell.position[1], index, -1, null);
            if(cell.status == 0) {
               // Each digit advances 9 pixels, so shifting left by 4 per digit roughly centres the
               // number on the cell.
               int x = cell.position[0] - texts[0].length() * 4;
               int y = this.engine.viewBounds[1] + cell.position[1] + 9;
               graphics.setColor(0);
               graphics.drawRect(x - 2, y - 2, texts[0].length() * 9 + 3, 10);
               this.engine.mainGame.drawDigits(graphics, this.engine.digitSprites, x, y + 7, texts[0], false, 9, null);
               // The typed prefix is drawn in the small digit set at the same origin, covering the
               // leading digits of the target.
               if(cell.values[1] != 0) {
                  this.engine.mainGame.drawDigits(graphics, this.engine.smallDigitSprites, x, y + 7, texts[1], false, 9, null);
               }
            }
            break;
         default:
            break;
         }

         // Visible only during the 200 ms pause that handleKey makes after a mode 4 answer.
         if(this.feedback > -1) {
            this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.uiSprites, GameCanvas.screenWidth / 2, this.engine.viewBounds[1] + this.engine.viewBounds[3] / 2, 19 + this.feedback, -1, null);
         }
         break;
      case 2:
         // statusInts[0] is reset to 0 on entering phase 2, and dividing it by activeMask plus 1
         // picks the frame.
         this.engine.mainGame.drawSpriteFromVector(graphics, this.engine.mainGame.sprites, this.engine.viewBounds[2] / 2 + this.engine.viewBounds[0], this.engine.viewBounds[1] + this.engine.panelBounds[1] + this.engine.panelBounds[3] - 10, this.engine.statusInts[0] / (this.engine.activeMask + 1), -1, null);
         break;
      default:
         break;
      }

   }

   /**
    * Returns true only when fire or pound is pressed in phase 2, which means the puzzle is done;
    * every other path returns false. In mode 5 each call also moves the current cell, whatever the
    * key.
    */
   protected boolean handleKey(int key) {
      switch(this.engine.packedValue(3, 0, false)) {
      case 0:
         // Nothing starts until the engine timer reports done. Then the intro text is shown, phase
         // 1 is set, the clock starts and round 0 is prepared.
         if(this.engine.tickTimer()) {
            this.engine.mainGame.showTextPage(this.engine.mainGame.getLine(this.engine.mainGame.texts[11], this.mode));
            this.engine.packedValue(3, 1, true);
            this.engine.mainGame.loadAnimationSet(10 + this.mode, this.engine.mainGame.sprites, true);
            this.startTime = System.currentTimeMillis();
            this.engine.packedValue(4, 0, true);
            switch(this.mode) {
            case 4:
               this.cursor = 0;
               System.out.println(this.targets[0][1]);
               break;
            case 5:
               Cell first = (Cell)this.entries.elementAt(0);
               first.position[0] = (short)(GameCanvas.screenWidth / 2);
               first.position[1] = (short)(this.engine.panelBounds[1] + 30);
               break;
            default:
               break;
            }

            // Setting bits in drawMask makes the check at the end of this method call
            // refreshScreen.
            this.engine.drawMask |= 9;
         }
         break;
      case 1:
         int index = this.engine.packedValue(4, 0, false);
         switch(this.mode) {
         case 4:
            switch(key) {
            case GameCanvas.KEY_FIRE:
            case Canvas.KEY_POUND:
               // The answer is the sum of each weight times its count. For a difference of 56, one
               // 50, one 5 and one 1 is correct.
               byte[] weights = new byte[]{(byte)50, (byte)20, (byte)10, (byte)5, (byte)2, (byte)1};
               int sum = 0;

               for(int i = 0; i < weights.length; ++i) {
                  sum += weights[i] * this.digits[index][i];
               }

               // feedback is set before the refresh and sleep so the flash is painted, then
               // cleared once the round index has moved on.
               this.feedback = 0;
               if(sum != this.targets[index][2]) {
                  ++this.mistakes;
                  this.feedback = 1;
               }

               this.engine.drawMask |= 9;
               this.engine.mainGame.refreshScreen();
               this.engine.mainGame.sleepFor(200);
               ++index;
               this.engine.packedValue(4, index, true);
               this.feedback = -1;
               // After the tenth round the results are computed. For example, 95 seconds with 3
               // mistakes gives a penalty of 60 and a total of 155.
               if(index > this.targets.length - 1) {
                  this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
                  int penalty = this.mistakes * 20;
                  int total = (int)(penalty + this.startTime);
                  byte[] result = this.engine.digitTiles(this.mode, total);
                  // result[1] minus 32 is the grade: it updates the best score for this mode,
                  // picks the grade text and sets activeMask. result[1] itself is also the
                  // animation set loaded for phase 2.
                  if(result[1] - 32 > this.engine.levelScores[this.mode]) {
                     this.engine.levelScores[this.mode] = (short)(result[1] - 32);
                  }

                  // The placeholders in texts[12] receive seconds, mistakes, penalty, total, grade
                  // text and the per-mistake penalty, in that order.
                  String[] values = new String[]{"" + this.startTime, "" + this.mistakes, "" + penalty, "" + total, "" + this.engine.mainGame.getLine(this.engine.mainGame.texts[17], result[1] - 32), "20"};
                  this.engine.activeMask = (byte)(result[1] - 32);
                  String[] lines = this.engine.mainGame.splitLines(this.engine.mainGame.formatText(this.engine.mainGame.texts[12], values));
                  int y = this.engine.panelBounds[1] + this.engine.mainGame.lineHeight / 2;
                  // The summary is drawn directly onto the snapshot image: the panel is filled
                  // white, then each line is centred and drawn one lineHeight below the last.
                  Graphics graphics = this.engine.mainGame.snapshot.getGraphics();
                  graphics.setColor(16777215);
                  graphics.fillRect(this.engine.panelBounds[0], this.engine.panelBounds[1], this.engine.panelBounds[2], this.engine.panelBounds[3]);

                  for(int i = 0; i < lines.length; ++i) {
                     int x = (graphics.getClipWidth() - this.engine.mainGame.font.stringWidth(lines[i])) / 2 - this.engine.mainGame.charWidth / 2;
                     GameCanvas.drawStringAt(lines[i], x, y, graphics, 0, 0);
                     y += this.engine.mainGame.lineHeight;
                  }

                  // digitTiles signals with result[0] equal to 1 that a tile for this mode is to
                  // be added.
                  if(result[0] == 1) {
                     this.engine.addTile(this.mode);
                  }

                  this.engine.mainGame.loadAnimationSet(result[1], this.engine.mainGame.sprites, true);
                  this.engine.statusInts[0] = 0;
                  // Phase 2 from here on only waits for fire or pound.
                  this.engine.packedValue(3, 2, true);
                  this.engine.drawMask |= 9;
               }
               break;
            case GameCanvas.KEY_RIGHT:
               // Any cell of the column jumps right to 3, and 3 to 5 step along the row. Left from
               // 3 returns to 0, and 5 is the right edge.
               switch(this.cursor) {
               case 0:
               case 1:
               case 2:
                  this.cursor = 3;
                  break;
               case 3:
               case 4:
                  ++this.cursor;
                  break;
               default:
                  break;
               }
               break;
            case GameCanvas.KEY_LEFT:
               switch(this.cursor) {
               case 3:
                  this.cursor = 0;
                  break;
               case 4:
               case 5:
                  --this.cursor;
                  break;
               default:
                  break;
               }
               break;
            case GameCanvas.KEY_DOWN:
               switch(this.cursor) {
               case 0:
               case 1:
                  ++this.cursor;
                  break;
               default:
                  break;
               }
               break;
            case GameCanvas.KEY_UP:
               switch(this.cursor) {
               case 1:
               case 2:
                  --this.cursor;
                  break;
               default:
                  break;
               }
               break;
            case Canvas.KEY_STAR:
               for(int i = 0; i < this.digits[index].length; ++i) {
                  this.digits[index][i] = 0;
               }
               break;
            case Canvas.KEY_NUM4:
               // Counts are clamped to 0 to 9 rather than wrapping.
               this.digits[index][this.cursor]--;
               if(this.digits[index][this.cursor] < 0) {
                  this.digits[index][this.cursor] = 0;
               }
               break;
            case Canvas.KEY_NUM6:
               this.digits[index][this.cursor]++;
               if(this.digits[index][this.cursor] > 9) {
                  this.digits[index][this.cursor] = 9;
               }
               break;
            default:
               break;
            }

            this.engine.mainGame.clearKeys();
            break;
         case 5: {
            Cell cell = (Cell)this.entries.elementAt(index);
            // the cursor field doubles as the vertical speed of the current cell
            cell.position[1] += this.cursor;
            // A solved cell ignores keys. Its negative step grows by 4 per call so it rises
            // faster, and it drifts 8 pixels sideways, right for even indexes and left for odd
            // ones.
            if(cell.status == 1) {
               this.cursor -= 4;
               cell.position[0] += (index % 2 == 0 ? 1 : -1) * 8;
            } else {
               switch(key) {
               case Canvas.KEY_STAR:
                  cell.values[1] = 0;
                  break;
               case Canvas.KEY_NUM0:
                  // Each digit key shifts the typed number left one decimal place and appends the
                  // digit; NUM0 only shifts.
                  cell.values[1] *= 10;
                  break;
               case Canvas.KEY_NUM1:
                  cell.values[1] *= 10;
                  cell.values[1] += 1;
                  break;
               case Canvas.KEY_NUM2:
                  cell.values[1] *= 10;
                  cell.values[1] += 2;
                  break;
               case Canvas.KEY_NUM3:
                  cell.values[1] *= 10;
                  cell.values[1] += 3;
                  break;
               case Canvas.KEY_NUM4:
                  cell.values[1] *= 10;
                  cell.values[1] += 4;
                  break;
               case Canvas.KEY_NUM5:
                  cell.values[1] *= 10;
                  cell.values[1] += 5;
                  break;
               case Canvas.KEY_NUM6:
                  cell.values[1] *= 10;
                  cell.values[1] += 6;
                  break;
               case Canvas.KEY_NUM7:
                  cell.values[1] *= 10;
                  cell.values[1] += 7;
                  break;
               case Canvas.KEY_NUM8:
                  cell.values[1] *= 10;
                  cell.values[1] += 8;
                  break;
               case Canvas.KEY_NUM9:
                  cell.values[1] *= 10;
                  cell.values[1] += 9;
                  break;
               default:
                  break;
               }

               // A wrong digit clears the whole entry, so values[1] is always 0 or a correct
               // prefix of the target.
               if(!this.matchesPrefix(cell.values[0], cell.values[1]) && cell.status == 0) {
                  cell.values[1] = 0;
               }
            }

            this.engine.mainGame.clearKeys();
            // Equal numbers solve the cell only while it is in play, so it is not solved twice
            // while flying away.
            if(cell.values[1] == cell.values[0] && cell.status == 0) {
               // solved: reverse the movement so the cell flies away
               cell.status = 1;
               this.cursor *= -1;
               break;
            }

            // keep the current cell while it is still inside the panel
            if(cell.position[1] < this.engine.viewBounds[3] - 8 - this.engine.mainGame.lineHeight && cell.position[1] > this.engine.panelBounds[1]) {
               break;
            }

            // A cell that leaves the panel without a match counts as a mistake; a solved one
            // leaves without penalty.
            if(cell.values[1] != cell.values[0]) {
               ++this.mistakes;
            }

            ++index;
            // The next cell starts falling again at a step of 1 pixel per call.
            this.cursor = 1;
            this.engine.packedValue(4, index, true);
            if(index > this.entries.size() - 1) {
               this.startTime = (System.currentTimeMillis() - this.startTime) / 1000L;
               // Mode 5 ends the same way as mode 4, but with 4 per mistake and "4" in the
               // summary.
               int penalty = this.mistakes * 4;
               int total = (int)(penalty + this.startTime);
               byte[] result = this.engine.digitTiles(this.mode, total);
               if(result[1] - 32 > this.engine.levelScores[this.mode]) {
                  this.engine.levelScores[this.mode] = (short)(result[1] - 32);
               }

               String[] values = new String[]{"" + this.startTime, "" + this.mistakes, "" + penalty, "" + total, "" + this.engine.mainGame.getLine(this.engine.mainGame.texts[17], result[1] - 32), "4"};
               this.engine.activeMask = (byte)(result[1] - 32);
               String[] lines = this.engine.mainGame.splitLines(this.engine.mainGame.formatText(this.engine.mainGame.texts[12], values));
               int y = this.engine.panelBounds[1] + this.engine.mainGame.lineHeight / 2;
               Graphics graphics = this.engine.mainGame.snapshot.getGraphics();
               graphics.setColor(16777215);
               graphics.fillRect(this.engine.panelBounds[0], this.engine.panelBounds[1], this.engine.panelBounds[2], this.engine.panelBounds[3]);

               for(int i = 0; i < lines.length; ++i) {
                  int x = (graphics.getClipWidth() - this.engine.mainGame.font.stringWidth(lines[i])) / 2 - this.engine.mainGame.charWidth / 2;
                  GameCanvas.drawStringAt(lines[i], x, y, graphics, 0, 0);
                  y += this.engine.mainGame.lineHeight;
               }

               if(result[0] == 1) {
                  this.engine.addTile(this.mode);
               }

               this.engine.mainGame.loadAnimationSet(result[1], this.engine.mainGame.sprites, true);
               this.engine.statusInts[0] = 0;
               this.engine.packedValue(3, 2, true);
               this.engine.drawMask |= 9;
               this.engine.mainGame.clearKeys();
               break;
            }

            // The next cell starts at the centre, 30 pixels below the panel top, the same spot as
            // the first.
            Cell next = (Cell)this.entries.elementAt(index);
            next.position[0] = (short)(GameCanvas.screenWidth / 2);
            next.position[1] = (short)(this.engine.panelBounds[1] + 30);
            break;
         }
         default:
            break;
         }

         this.engine.drawMask |= 9;
         break;
      case 2:
         switch(key) {
         // Fire or pound in phase 2 ends the puzzle; any other key only redraws.
         case GameCanvas.KEY_FIRE:
         case Canvas.KEY_POUND:
            return true;
         default:
            this.engine.drawMask |= 9;
            break;
         }
         break;
      default:
         break;
      }

      // Only redraws when some step above has set drawMask bits.
      if(this.engine.drawMask != 0) {
         this.engine.mainGame.refreshScreen();
      }

      return false;
   }
}

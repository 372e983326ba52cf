/*
 * Runs three small arcade games inside a PuzzleScreen panel, chosen by the stage number given to
 * the constructor. The constructor fixes the board rectangle and puts the screen in the idle
 * state, and each call to handleKey advances the game by one step: it moves the state kept in
 * packedValue slot 3 from idle to play to the game-over caption, while paint draws whatever that
 * state shows. All three games share the targets vector, the speed and level values, and the score
 * in packedValue slot 4, which is capped at 999 and copied into levelScores when a round is lost.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Mini-game controller for stages 15 (catch falling tiles), 16 (bounce balls
// with a paddle) and 17 (press the digit shown above each button in time).
public class Stage {
   /**
    * Selects the game; only 15, 16 and 17 have play logic, so any other value shows just the idle
    * screen, the score counter and the game-over caption.
    */
   private byte stage;
   protected PuzzleScreen game;

   /**
    * Values stored in packedValue slot 3. stateStart (2) is the state entered when a round is
    * lost: it draws the game-over caption and waits to finish.
    */
   private final byte stateIdle = 0;
   private final byte stateStart = 2;
   private final byte statePlay = 1;

   static final byte DEFAULT_TIMER = 24;
   static final byte LIMIT = 30;

   // difficulty level, raised every ten catches in stage 15.
   private byte level = 0;

   /**
    * Created in handleKey when play starts: spawner and catcher only for stage 15, pad only for
    * stage 16; they stay null otherwise.
    */
   Spawner spawner = null;
   Catcher catcher = null;
   Paddle pad = null;

   // stage-specific tunables.
   private byte speed = 4;
   static final byte SPAWN_GAP = 12;
   static final byte DROP_DELAY = 20;
   static final byte REFILL_DELAY = 20;
   /**
    * Spawner delay at level 0; each level takes one update off it, so level 9 drops a tile on
    * every update.
    */
   private byte spawnInterval = 10;

   static final byte SHOT_DELAY = DROP_DELAY;
   static final byte LOWER_EDGE = 22;

   /**
    * Holds one element type per stage: Drop objects for 15, Ball objects for 16 and Target buttons
    * for 17. paint and handleKey cast by stage, so the types must not be mixed.
    */
   private Vector targets = new Vector();
   /**
    * Half-size in pixels of a tile, ball or button face; 2 * 7 + 1 gives the 15-pixel squares
    * drawn around each centre.
    */
   static final byte BORDER = 7;
   static final byte RADIUS = BORDER;
   /**
    * Index of the highlighted button in stage 17, kept within 0 to 2 by the arrow keys.
    */
   byte selected = 0;

   public Stage(PuzzleScreen game, byte stage) {
      this.game = game;
      this.stage = stage;
      game.boardBounds[0] = game.panelBounds[0];
      game.boardBounds[1] = game.panelBounds[1];
      // Slots 2 and 3 become the right and bottom edges (left plus width, top plus height), so
      // slot 0 must be set before this line; for example, left 10 and width 100 give a right edge
      // of 110.
      game.boardBounds[2] = (short) (game.panelBounds[2] + game.boardBounds[0]);
      game.boardBounds[3] = (short) (game.panelBounds[3] + game.panelBounds[1]);

      game.drawPanel(stage);

      // Starts idle; handleKey leaves this state only once tickTimer reports true.
      game.packedValue(3, stateIdle, true);
      game.startPuzzle();

      game.mainGame.loadAnimationSet(29, game.digitSprites, true);
      game.mainGame.loadAnimationSet(30, game.smallDigitSprites, true);
   }

   // lay out a row of three buttons and give each a random digit.
   private void resetTargets() {
      // Builds new Target objects each round, so every button starts with colorIndex 0, no answer
      // and kind -1.
      targets.removeAllElements();

      for (int i = 0; i < 3; i++) {
         Target target = new Target();
         target.pos[1] = (short) (game.boardBounds[1] + game.panelBounds[3] / 2);
         // Places buttons at one, two and three quarters of the panel width; a width of 120 puts
         // them 30, 60 and 90 pixels from the left edge.
         target.pos[0] = (short) (game.boardBounds[0] + game.panelBounds[2] * (i + 1) / 4);

         targets.addElement(target);
      }

      // Draws the buttons while kind is still -1, so Target.paint shows only the bare button, then
      // pauses before the digits are assigned.
      game.drawMask |= 9;
      game.mainGame.refreshScreen();
      game.mainGame.sleepFor(200);

      for (int i = 0; i < targets.size(); i++) {
         Target target = (Target) targets.elementAt(i);

         // The digit shown is kind + 1, and keys '1' to '9' press indexes 0 to 8, so press
         // compares the key index directly with kind.
         target.kind = (byte) game.randomInt(9);
         // Each button gets a 20-step countdown before its colour advances.
         target.pos[2] = 20;
      }

      selected = 0;
   }

   protected void paint(Graphics g) {
      // Dispatches on the state in packedValue slot 3.
      switch (game.packedValue(3, 0, false)) {
      case stateIdle:
         game.drawCursor(g);
         break;

      case statePlay: {
         switch (stage) {
         case 15:
            for (int i = 0; i < targets.size(); i++)
               ((Drop) targets.elementAt(i)).paint(g);

            catcher.paint(g);

            spawner.paint(g);
            break;

         case 16:
            for (int i = 0; i < targets.size(); i++)
               ((Ball) targets.elementAt(i)).paint(g);

            pad.paint(g);
            break;

         case 17:
            for (int i = 0; i < targets.size(); i++) {
               Target target = (Target) targets.elementAt(i);
               target.paint(g);

               // The highlight sprite is drawn over the selected button's position, after the
               // button itself.
               if (i == selected)
                  game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites,
                        target.pos[0] + game.viewBounds[0], target.pos[1] + game.viewBounds[1],
                        2, -1, null);
            }
            break;
         }

         // Shows the score near the top-right corner of the board.
         game.drawSmallCounter(g, game.boardBounds[2] - 4 + game.viewBounds[0],
               game.boardBounds[1] + 12 + game.viewBounds[1], game.packedValue(4, 0, false),
               true);
         break;
      }
      case stateStart:

         String info = "游戏结束";

         // Centres a caption four characters wide: it starts two character widths left of the
         // screen middle.
         int sx = GameCanvas.screenWidth / 2 - 2 * game.mainGame.charWidth;
         // The black box is one pixel larger on each side than the white box drawn next, which
         // leaves a one-pixel frame around the caption.
         g.setColor(0x000000);
         g.fillRect(sx - 3, game.viewBounds[1] + game.viewBounds[3] / 2 - 3, 4 * game.mainGame.charWidth + 6,
               game.mainGame.font.getHeight() + 6);

         g.setColor(0xffffff);
         g.fillRect(sx - 2, game.viewBounds[1] + game.viewBounds[3] / 2 - 2, 4 * game.mainGame.charWidth + 4,
               game.mainGame.font.getHeight() + 4);

         GameCanvas.drawStringAt(info, sx, game.viewBounds[1] + game.viewBounds[3] / 2, g, 0, 0);

         break;

      default:
         break;
      }
   }

   protected boolean handleKey(int key) {
      switch (game.packedValue(3, 0, false)) {
      case stateIdle:
         // Play starts only when tickTimer reports true; until then each call only refreshes if
         // something set drawMask.
         if (game.tickTimer()) {
            String info = game.mainGame.getLine(game.mainGame.texts[11], stage);
            game.mainGame.showTextPage(info);

            switch (stage) {

            case 15:
               spawner = new Spawner();
               // The spawner starts centred horizontally, 33 pixels below the board top, and the
               // catcher 22 pixels above the board bottom.
               spawner.pos[0] = (short) (game.viewBounds[2] / 2);
               spawner.pos[1] = (short) (game.boardBounds[1] + 30 + 3);

               catcher = new Catcher();
               catcher.pos[0] = (short) (game.viewBounds[2] / 2);
               catcher.pos[1] = (short) (game.boardBounds[3] - (18 + 4));
               break;

            case 16:
               pad = new Paddle();
               pad.pos[0] = (short) (game.viewBounds[2] / 2);
               // The paddle is raised above the bottom edge by a quarter of the panel width.
               pad.pos[1] = (short) (game.boardBounds[3] - game.panelBounds[2] / 4);
               break;

            case 17:
               resetTargets();
               break;
            }

            // Resets the score to 0 for a new round.
            game.packedValue(4, 0, true);
            game.packedValue(3, statePlay, true);
            // Loads sprite set 10 + stage into mainGame.sprites; Spawner, Catcher, Paddle, Ball
            // and Target all draw from that vector.
            game.mainGame.loadAnimationSet(10 + stage, game.mainGame.sprites, true);

            game.drawMask |= 9;
         }
         break;

      case statePlay: {
         switch (stage) {
         case 15:
            // Order per call: the spawner moves and may add a tile, every tile falls, then the
            // catcher moves and collects.
            spawner.update();

            for (int i = 0; i < targets.size(); i++) {
               Drop target = (Drop) targets.elementAt(i);

               // A tile passing the board bottom loses the round: the best score is updated, the
               // state becomes 2 and statusInts[0] is zeroed so the game-over wait starts from 0.
               if (target.fall()) {
                  if (game.packedValue(4, 0, false) > game.levelScores[stage])
                     game.levelScores[stage] = (short) game.packedValue(4, 0, false);

                  game.drawMask |= 0xb;
                  game.mainGame.refreshScreen();
                  game.packedValue(3, 2, true);
                  game.mainGame.clearKeys();
                  game.statusInts[0] = 0;
                  break;
               }
            }

            // Runs even after a loss in this call, since the break above leaves only the loop.
            catcher.move(key);
            break;

         case 16:
            // The paddle moves and bounces balls before they step, so a ball it hits changes
            // heading before its next move.
            pad.move(key);

            for (int i = 0; i < targets.size(); i++) {
               Ball target = (Ball) targets.elementAt(i);
               if (target.step()) {
                  if (game.packedValue(4, 0, false) > game.levelScores[stage])
                     game.levelScores[stage] = (short) game.packedValue(4, 0, false);

                  game.drawMask |= 0xb;
                  game.mainGame.refreshScreen();
                  game.packedValue(3, 2, true);
                  game.mainGame.clearKeys();
                  game.statusInts[0] = 0;
                  break;
               }
            }

            // Adds at most one ball per call until three are in play.
            if (targets.size() < 3) {
               Ball ball = new Ball();

               // Picks a height in the top quarter of the panel. Any offset above the top row puts
               // the ball against the left or right wall (randomInt(2) picks the side); otherwise
               // it lands at a random x along the top.
               ball.posAngle[1] = (short) (game.randomInt(game.panelBounds[3] / 4) + game.panelBounds[1] + RADIUS);
               if (ball.posAngle[1] > game.panelBounds[1] + RADIUS)
                  ball.posAngle[0] = (short) (game.panelBounds[0] + RADIUS + game.randomInt(2)
                        * (game.panelBounds[2] - 2 * RADIUS));
               else
                  ball.posAngle[0] = (short) (game.panelBounds[0] + RADIUS
                        + game.randomInt(game.panelBounds[2] - 2 * RADIUS));

               // The heading is a multiple of 8 degrees.
               ball.posAngle[2] = (short) ((game.randomInt(360 / 8) + 1) * 8);
               // Picks the uiSprites frame drawn on the ball.
               ball.active = (byte) game.randomInt(16);
               ball.phase = 0;

               targets.addElement(ball);
            }
            break;

         case 17: {
            byte sum = 0;

            for (int i = 0; i < targets.size(); i++) {
               Target target = (Target) targets.elementAt(i);

               // tick returns true for buttons already answered, so sum counts answered buttons;
               // any answer of 1 (a wrong key or a timeout) loses the round.
               if (target.tick()) {
                  sum++;

                  if (target.hitState == 1) {
                     if (game.packedValue(4, 0, false) > game.levelScores[stage])
                        game.levelScores[stage] = (short) game.packedValue(4, 0, false);

                     game.drawMask |= 0xb;
                     game.mainGame.refreshScreen();
                     game.packedValue(3, 2, true);
                     game.mainGame.clearKeys();
                     game.statusInts[0] = 0;
                     break;
                  }
               }
            }

            // Skips scoring and key handling once the round is lost.
            if (game.packedValue(3, 0, false) == 2)
               break;

            // Three answered buttons with no loss means all three were right: the score rises by
            // one (capped at 999) and a new row is dealt.
            if (sum == 3) {
               int score = game.packedValue(4, 0, false);
               score += 1;

               final int limit = 999;
               if (score > limit)
                  score = limit;

               game.packedValue(4, score, true);
               resetTargets();
            } else if (key != 0) {
               switch (key) {
               case GameCanvas.KEY_RIGHT:
                  selected += 1;
                  if (selected > 2)
                     selected = 2;
                  break;

               case GameCanvas.KEY_LEFT:
                  selected -= 1;
                  if (selected < 0)
                     selected = 0;
                  break;

               case '1':
                  ((Target) targets.elementAt(selected)).press(0);
                  break;

               case '2':
                  ((Target) targets.elementAt(selected)).press(1);
                  break;

               case '3':
                  ((Target) targets.elementAt(selected)).press(2);
                  break;

               case '4':
                  ((Target) targets.elementAt(selected)).press(3);
                  break;

               case '5':
                  ((Target) targets.elementAt(selected)).press(4);
                  break;

               case '6':
                  ((Target) targets.elementAt(selected)).press(5);
                  break;

               case '7':
                  ((Target) targets.elementAt(selected)).press(6);
                  break;

               case '8':
                  ((Target) targets.elementAt(selected)).press(7);
                  break;

               case '9':
                  ((Target) targets.elementAt(selected)).press(8);
                  break;

               default:
                  break;
               }

               game.mainGame.clearKeys();
            }
            break;
         }

         }

         // After a loss the refresh was already done, so drawMask is not set again.
         if (game.packedValue(3, 0, false) == 2)
            break;

         game.drawMask |= 0xb;
         break;
      }
      case stateStart:
         // The game-over state ends (returns true) when statusInts[0] reaches 50 or on FIRE or
         // '#'; any other key just redraws.
         if (game.statusInts[0] >= 50)
            return true;

         switch (key) {
         case GameCanvas.KEY_FIRE:
         case '#':
            return true;

         default:
            game.drawMask |= 8;
            break;
         }
         break;
      }

      // Returns false in every case except the game-over exits above.
      if (game.drawMask != 0)
         game.mainGame.refreshScreen();

      return false;
   }

   /**
    * A falling tile in stage 15; kind is its uiSprites frame, and -1 marks it as caught, which
    * stops both drawing and falling.
    */
   class Drop {
      short[] pos = new short[2];
      byte kind = -1;

      void paint(Graphics g) {
         if (kind < 0)
            return;

         // Clips to the panel so tiles near the edges are cut off; the clip is left set for
         // whatever is drawn after.
         g.setClip(game.panelBounds[0] + game.viewBounds[0], game.viewBounds[1] + game.panelBounds[1], game.panelBounds[2], game.panelBounds[3]);

         g.setColor(0x737373);
         // A grey 15-pixel square with a white 12-pixel square one pixel inside it.
         g.fillRect(pos[0] - RADIUS + game.viewBounds[0], pos[1] - RADIUS + game.viewBounds[1], 2 * RADIUS + 1, 2 * RADIUS + 1);

         g.setColor(0xffffff);
         g.fillRect(pos[0] - RADIUS + 1 + game.viewBounds[0], pos[1] - RADIUS + 1 + game.viewBounds[1], 12, 12);

         game.mainGame.drawSpriteFromVector(g, game.mainGame.uiSprites, pos[0] + game.viewBounds[0], pos[1] + game.viewBounds[1],
               kind, -1, null);
      }

      boolean overlaps(short[] rect) {
         // The tile's box reaches BORDER pixels each way from its centre, giving 14 by 14 pixels.
         short[] param = { (short) (pos[0] - BORDER), (short) (pos[1] - BORDER), (short) (pos[0] + BORDER), (short) (pos[1] + BORDER) };

         return GameCanvas.intersectRect(rect, param);
      }

      boolean fall() {
         if (kind < 0)
            return false;

         // Falls faster at higher levels: speed 4 at level 2 moves 6 times directionTable[0][1]
         // per call.
         pos[1] += (speed + level) * game.directionTable[0][1];
         // True once the tile's centre passes the board bottom; handleKey treats that as a lost
         // round.
         if (pos[1] > game.boardBounds[3])
            return true;
         return false;
      }
   }

   // moves back and forth along the top and drops a tile at intervals.
   class Spawner {
      short[] pos = new short[2];
      /**
       * Direction index into directionTable: 1 and 3 are the horizontal moves used here, and 4 -
       * dir swaps them.
       */
      byte dir = 1;
      byte timer = 0;

      void update() {
         int perLevelCounter = 16;

         short newPX = (short) (pos[0] + perLevelCounter * game.directionTable[dir][0]);
         // If a 16-pixel step would bring the centre within 24 pixels of either board edge, the
         // spawner turns round and stays put for this update.
         if (newPX - 24 < game.boardBounds[0] || newPX + 24 > game.boardBounds[2])
            dir = (byte) (4 - dir);
         else
            pos[0] = newPX;

         // The timer starts at 0, so the first update drops a tile at once; after that, level 3
         // drops one every 7 updates.
         timer -= 1;
         if (timer <= 0) {
            timer = (byte) (spawnInterval - (level));

            Drop target = new Drop();
            target.kind = (byte) game.randomInt(16);
            target.pos[0] = pos[0];
            target.pos[1] = pos[1];

            targets.addElement(target);
         }
      }

      void paint(Graphics g) {
         game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, pos[0] + game.viewBounds[0], pos[1] + game.viewBounds[1],
               1, -1, null);
      }
   }

   class Target {
      /**
       * pos holds x, y and a countdown in slot 2.
       */
      short[] pos = new short[3];
      /**
       * -1 until answered, 0 for the right key and 1 for a wrong key or a timeout.
       */
      byte hitState = -1;

      /**
       * Index into the five-colour table in paint; it advances every 20 ticks.
       */
      byte colorIndex = 0;

      byte kind = -1;

      /**
       * Only the first answer counts; later presses are ignored.
       */
      void press(int key) {
         if (hitState > -1)
            return;

         if (key == kind)
            hitState = 0;
         else
            hitState = 1;
      }

      void paint(Graphics g) {
         game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, pos[0] + game.viewBounds[0], pos[1] + game.viewBounds[1],
               1, -1, null);

         if (kind < 0)
            return;

         // Draws the digit kind + 1 under the button, the coloured timer square 38 pixels above
         // its centre, and the tile face on that square.
         game.drawCounter(g, pos[0] - 2 * 6 + game.viewBounds[0], pos[1] + 28 + game.viewBounds[1], kind + 1, false);

         int[] colorTable = { 0x1800ff, 0x78ff00, 0xffff00, 0xff9000, 0xff0000 };
         g.setColor(colorTable[colorIndex]);

         g.fillRect(pos[0] - RADIUS + game.viewBounds[0], pos[1] - 38 + game.viewBounds[1], 2 * RADIUS + 1, 2 * RADIUS + 1);

         game.mainGame.drawSpriteFromVector(g, game.mainGame.uiSprites, pos[0] + game.viewBounds[0], pos[1] + game.viewBounds[1] - 31,
               kind, -1, null);

         if (hitState < 0)
            return;

         // After an answer, sprite 3 marks a right key and sprite 4 a wrong one.
         game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, pos[0] + game.viewBounds[0], pos[1] + game.viewBounds[1],
               3 + hitState, -1, null);
      }

      // counts down the button's timer; when the colour runs out the press counts as missed.
      boolean tick() {
         // Returns true for unassigned or answered buttons so handleKey can count them.
         if (kind < 0)
            return true;

         if (hitState >= 0)
            return true;

         pos[2]--;

         // The colour advances every 20 ticks. When a fifth advance would pass index 4, the button
         // counts as missed after 100 ticks, but false is returned so handleKey sees the miss on
         // the next call.
         if (pos[2] <= 0) {
            pos[2] = 20;

            colorIndex++;
            if (colorIndex > 4) {
               colorIndex = 4;

               hitState = 1;
               return false;
            }
         }

         return false;
      }
   }

   /**
    * The player's tray in stage 15; it moves with the arrow keys and collects tiles it touches.
    */
   class Catcher {
      short pos[] = new short[2];

      void paint(Graphics g) {
         game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, pos[0] + game.viewBounds[0], pos[1] + game.viewBounds[1],
               2, -1, null);
      }

      void move(int key) {
         int res = -1;

         switch (key) {
         case GameCanvas.KEY_RIGHT:
            res = 1;
            break;

         case GameCanvas.KEY_LEFT:
            res = 3;
            break;
         }

         if (res > 0) {
            // A move is twice speed along directionTable's horizontal entry (index 1 for right, 3
            // for left). It is refused, not clamped, if the centre would come within 20 pixels of
            // a board edge.
            int step = speed * 2;
            short newPX = (short) (pos[0] + step * game.directionTable[res][0]);

            if (newPX - 20 >= game.boardBounds[0]
                  && newPX + 20 <= game.boardBounds[2])
               pos[0] = newPX;
         }

         // The catch box is 14 pixels each side of centre and 8 above and below.
         short[] rect = { (short) (pos[0] - (BORDER + RADIUS)), (short) (pos[1] - 8), (short) (pos[0] + (BORDER + RADIUS)),
               (short) (pos[1] + 8) };

         for (int i = 0; i < targets.size(); i++) {
            Drop target = (Drop) targets.elementAt(i);

            if (target.overlaps(rect)) {
               // A caught tile is marked and removed, and the score rises by one.
               target.kind = -1;

               int value = game.packedValue(4, 0, false);
               value += 1;

               final int limit = 999;
               // At the 999 cap the level is pinned at 9. Otherwise every tenth catch raises it,
               // and it wraps from 10 back to 0, so score 10 gives level 1 and score 100 gives
               // level 0.
               if (value > limit) {
                  value = limit;
                  level = 9;
               } else if (value % 10 == 0) {
                  level++;

                  if (level > 9)
                     level = 0;
               }

               targets.removeElement(target);
               game.packedValue(4, value, true);
            }
         }
      }
   }

   /**
    * The stage 16 paddle; each hit bounces a ball upward and moves it one phase closer to popping.
    */
   class Paddle {
      short[] pos = new short[2];
      byte direction = 1;

      void paint(Graphics g) {
         game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, pos[0] + game.viewBounds[0], pos[1] + game.viewBounds[1],
               1, -1, null);
      }

      void move(int key) {
         switch (key) {
         case GameCanvas.KEY_RIGHT:
            // Unlike Catcher, the paddle moves and is then clamped, so it can always reach 20
            // pixels from either edge.
            if ((pos[0] += speed * 2 * game.directionTable[1][0]) + 20 > game.boardBounds[2])
               pos[0] = (short) (game.boardBounds[2] - 20);
            break;

         case GameCanvas.KEY_LEFT:
            if ((pos[0] += speed * 2 * game.directionTable[3][0]) - 20 < game.boardBounds[0])
               pos[0] = (short) (game.boardBounds[0] + 20);
            break;
         }

         // The hit box is 40 pixels wide and runs 12 pixels down from the paddle's y.
         short[] rect = { (short) (pos[0] - 20), pos[1], (short) (pos[0] + 20), (short) (pos[1] + 12) };

         for (int i = 0; i < targets.size(); i++) {
            Ball target = (Ball) targets.elementAt(i);
            if (target.hitTest(rect)) {
               short[] wanted = new short[2];
               wanted[1] = (short) (pos[1] - 8);
               wanted[0] = target.posAngle[0];

               // Puts the ball 8 pixels above the paddle and reflects it as off the bottom wall;
               // three hits start its pop animation in stepAnim.
               target.bounce(wanted[0], wanted[1], 0);
               target.phase++;
            }
         }
      }
   }

   class Ball {
      /**
       * Slots 0 and 1 are the centre; slot 2 is the heading in degrees.
       */
      short[] posAngle = new short[3];
      /**
       * Counts paddle hits; 3 to 5 drive the pop animation and pick the colour in paint.
       */
      byte phase = 0;
      /**
       * uiSprites frame for the ball face; stepAnim reuses it as an animation value, and -1 hides
       * the ball.
       */
      byte active = -1;

      // reflect the heading (degrees) off a wall: 3 left, 1 right, 2 top, 0 bottom;
      // headings that come out too close to an axis are nudged away from it.
      void bounce(int x, int y, int wall) {
         // Left wall: heading 200 becomes 340, 350 becomes 190 and is lifted to 200, 150 becomes
         // 30, and 10 becomes 170, which is lowered to 168.
         if (wall == 3) {
            if (posAngle[2] > 2 * 90) {
               posAngle[2] = (short) (6 * 90 - posAngle[2]);

               if (posAngle[2] < 195)
                  posAngle[2] = 200;
            } else {
               posAngle[2] = (short) (2 * 90 - posAngle[2]);

               if (posAngle[2] > 2 * 90 - 15)
                  posAngle[2] = 2 * 84;
            }
         } else if (wall == 1) {
            // Right wall: 30 becomes 150, 170 becomes 10 and is raised to 16, 340 becomes 200, and
            // 190 becomes 350, which is lowered to 344.
            if (posAngle[2] < 2 * 90) {
               posAngle[2] = (short) (2 * 90 - posAngle[2]);

               if (posAngle[2] < 45 - 30)
                  posAngle[2] = 4 * 4;
            } else {
               posAngle[2] = (short) (6 * 90 - posAngle[2]);

               if (posAngle[2] > 4 * 90 - 15)
                  posAngle[2] = 43 * 8;
            }
         } else if (wall == 2) {
            // Top wall: 80 becomes 280 and is pushed to 288; 95 becomes 265 and is pushed to 248.
            posAngle[2] = (short) (4 * 90 - posAngle[2]);

            if (posAngle[2] < 3 * 90 + 15 && posAngle[2] > 3 * 90)
               posAngle[2] = 288;

            if (posAngle[2] < 3 * 90 && posAngle[2] > 3 * 90 - 15)
               posAngle[2] = 248;
         } else if (wall == 0) {
            // Bottom wall: 280 becomes 80 and is pushed to 72; 260 becomes 100 and is pushed to
            // 112.
            posAngle[2] = (short) (4 * 90 - posAngle[2]);

            if (posAngle[2] < 90 && posAngle[2] > 90 - 15)
               posAngle[2] = 4 * 18;

            if (posAngle[2] < 90 + 15 && posAngle[2] > 90)
               posAngle[2] = 4 * 28;
         }

         posAngle[0] = (short) x;
         posAngle[1] = (short) y;
      }

      /**
       * Returns true for phases 0 to 2 so the ball moves. Phases 3 and 4 set the animation value
       * and hold the ball still; phase 5 removes the ball and adds one to the score.
       */
      boolean stepAnim() {
         switch (phase) {
         case 3:
            active = 0;
            break;
         case 4:
            active = 1;
            break;
         case 5:
            active = -1;
            targets.removeElement(this);
            int value = game.packedValue(4, 0, false);
            value += 1;

            final int limit = 999;
            if (value > limit)
               value = limit;

            game.packedValue(4, value, true);
            break;
         default:
            return true;
         }

         phase++;

         return false;
      }

      void paint(Graphics g) {
         if (active < 0)
            return;

         g.setClip(game.panelBounds[0] + game.viewBounds[0], game.panelBounds[1] + game.viewBounds[1], game.panelBounds[2], game.panelBounds[3]);

         // Phases 0 to 3 draw a grey 19-pixel disc under a 17-pixel disc coloured yellow, orange,
         // red, red; later phases draw sprite frame 2 with active passed along.
         if (phase < 4) {
            int[] colorTable = { 0xffff00, 0xff9000, 0xff0000, 0xff0000 };

            g.setColor(0x737373);
            g.fillArc(posAngle[0] - RADIUS - 1 - 1 + game.viewBounds[0], posAngle[1] - RADIUS - 1 - 1 + game.viewBounds[1], 19, 19, 0, 360);
            g.setColor(colorTable[phase]);
            g.fillArc(posAngle[0] - RADIUS - 1 + game.viewBounds[0], posAngle[1] - RADIUS - 1 + game.viewBounds[1], 17, 17, 0, 360);

            game.mainGame.drawSpriteFromVector(g, game.mainGame.uiSprites, posAngle[0] + game.viewBounds[0], posAngle[1] + game.viewBounds[1],
                  active, -1, null);
         } else
            game.mainGame.drawSpriteFromVector(g, game.mainGame.sprites, posAngle[0] + game.viewBounds[0], posAngle[1] + game.viewBounds[1],
                  2, active, null);
      }

      boolean hitTest(short[] box) {
         // Hits only when the ball's x lies strictly inside the box and its lowest point is at or
         // below the box top but above its bottom.
         if (posAngle[0] <= box[0] || posAngle[0] >= box[2] || posAngle[1] + RADIUS < box[1] || posAngle[1] + RADIUS >= box[3])
            return false;

         return true;
      }

      // advance the ball; returns true when it reaches the bottom edge.
      boolean step() {
         if (!stepAnim())
            return false;

         // offsetPoint gives the next position from the current point, speed and heading; only one
         // wall is checked per step, so a corner is handled over two steps.
         short[] next = game.offsetPoint(posAngle, speed, posAngle[2]);

         short[] item = new short[2];
         if (next[0] < game.boardBounds[0] + RADIUS) {
            item[0] = (short) (game.boardBounds[0] + RADIUS);
            // Clamps x to the wall and finds y by linear interpolation; for p = (20, 50), next =
            // (10, 56) and wall x 17, this gives 7 * -6 / 10 + 56 = -4 + 56 = 52.
            item[1] = (short) ((item[0] - next[0]) * (posAngle[1] - next[1]) / (posAngle[0] - next[0]) + next[1]);

            bounce(item[0], item[1], 3);
         } else if (next[0] > game.boardBounds[2] - RADIUS) {
            item[0] = (short) (game.boardBounds[2] - RADIUS);
            item[1] = (short) ((item[0] - next[0]) * (posAngle[1] - next[1]) / (posAngle[0] - next[0]) + next[1]);

            bounce(item[0], item[1], 1);
         } else if (next[1] < game.boardBounds[1] + RADIUS) {
            // Top and bottom clamps sit one pixel inside the limit, and x is interpolated the same
            // way.
            item[1] = (short) (game.boardBounds[1] + RADIUS + 1);
            item[0] = (short) ((item[1] - next[1]) * (posAngle[0] - next[0]) / (posAngle[1] - next[1]) + next[0]);

            bounce(item[0], item[1], 2);
         } else if (next[1] > game.boardBounds[3] - RADIUS) {
            item[1] = (short) (game.boardBounds[3] - RADIUS - 1);
            item[0] = (short) ((item[1] - next[1]) * (posAngle[0] - next[0]) / (posAngle[1] - next[1]) + next[0]);

            bounce(item[0], item[1], 0);
            // Reaching the bottom loses the round in handleKey, even though the ball has already
            // been bounced.
            return true;
         } else {
            posAngle[0] = next[0];
            posAngle[1] = next[1];
         }

         return false;
      }
   }
}

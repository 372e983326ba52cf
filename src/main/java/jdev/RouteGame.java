/*
 * Runs a chain-shooting puzzle inside a PuzzleScreen panel. A chain of Walker objects creeps along
 * the fixed path toward its first point, while a shooter at the panel centre aims by heading and
 * fires queued walkers at the chain. handleKey drives play from the state in the owner's slot 3
 * (0, 1, 2, matching the STATE constants). On each play tick advance moves the chain and appends
 * walkers at the path's far end, and shots fly until findHit reports a hit. insertAfter then
 * splices the shot in and calls regroup, which clears runs of three or more of one kind and closes
 * the gap. paint draws from the same state, and changes are flagged in owner.drawMask before
 * refreshScreen.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class RouteGame {
   /**
    * The chain itself: element 0 leads toward path point 0, and advance appends new walkers at the
    * far end.
    */
   private Vector activeUnits;
   /**
    * Shots in flight, each stepped with step(true) by handleKey until its step reports finished.
    */
   private Vector arrived;
   private byte level;
   /**
    * Path points, shifted to panel coordinates in the constructor; chain walkers run from the last
    * point toward point 0.
    */
   private short[][] path;
   /**
    * Frames per path segment; the per-frame steps in coords[4..5] are divided by it.
    */
   byte segmentLength;
   protected PuzzleScreen owner;
   private boolean started;
   /**
    * Panel centre: the start point of every shot and the pivot of the aiming wedge.
    */
   private short[] origin;
   private final byte spacing;
   private final byte startIndex;
   private final byte initialStep;
   /**
    * Aim direction in degrees, kept by handleKey in 0..359 as a multiple of 4, so heading / 8
    * indexes arcAngles.
    */
   private short heading;
   /**
    * Queued shots: element 0 is fired next and drawn at the origin, element 1 is shown in the
    * status strip.
    */
   private Vector units;
   static final byte MAX_LEVEL=7;
   private byte playerIndex;
   /**
    * Row k holds 345 - 8k, the start of a 30-degree wedge centred on 360 - 8k degrees.
    */
   short[][] arcAngles;
   static final byte STATE_OVER=2;
   static final byte STATE_PLAY=1;
   /**
    * Pixels a shot travels per step along heading.
    */
   byte speed;
   static final byte STATE_MENU=0;

   /**
    * Moves the centre radius pixels along angle via offsetPoint and fills a 30-degree wedge of a
    * circle of that radius there, starting at arcAngles[angle / 8]; angle must stay in 0..359 so
    * the row index stays within the 45 rows.
    */
   private void drawArcAt(Graphics graphics, int x, int y, int radius, int angle) {
      short[] point = new short[]{(short)x, (short)y};
      point = this.owner.offsetPoint(point, radius, angle);
      graphics.setColor(16719872);
      graphics.fillArc(point[0] - radius, point[1] - radius, radius * 2, radius * 2, this.arcAngles[angle / 8][0], 30);
   }

   /**
    * Builds a new Vector by inserting each source walker at a slot found by binary search on
    * pathIndex. Example: sorted values 2, 5, 9 and a new 7: mid 1 gives 7 > 5, so low becomes 1;
    * high - low is then 1, the loop stops, and 7 goes in at index 2.
    */
   private Vector sortByPosition(Vector source) {
      Vector sorted = new Vector();

      for(int i = 0; i < source.size(); ++i) {
         RouteGame.Walker walker = (RouteGame.Walker)source.elementAt(i);
         if (sorted.size() == 0) {
            sorted.addElement(walker);
         } else {
            // binary search for the insertion point by path index
            byte index = walker.pathIndex;
            int low = 0;
            int high = sorted.size() - 1;
            int mid = (low + high) / 2;

            while(high - low > 1) {
               byte midIndex = ((RouteGame.Walker)sorted.elementAt(mid)).pathIndex;
               // An equal pathIndex ends the search and places the walker right after that match.
               if (index == midIndex) {
                  low = mid;
                  break;
               }

               if (index > midIndex) {
                  low = mid;
               } else {
                  high = mid;
               }

               mid = (low + high) / 2;
            }

            sorted.insertElementAt(walker, low + 1);
         }
      }

      return sorted;
   }

   /**
    * Clears a run of three or more same-kind walkers around index: blinks it, slides the part in
    * front back over the gap, adds the count to the score, then repeats around the walker before
    * the gap. beforeIndex stays -1 when the run reaches the head, and lastIndex stays at the tail
    * when the run reaches it.
    */
   private void regroup(Vector chain, int index, RouteGame.Walker walker) {
      if (walker != null) {
         byte kind = walker.kind;
         Vector group = new Vector();
         group.addElement(walker);
         RouteGame.Walker before = null;
         int beforeIndex = -1;
         Object last = null;
         int lastIndex = chain.size() - 1;

         int i;
         RouteGame.Walker current;
         // Scan toward the head for same-kind walkers; the first walker of another kind becomes
         // before, the one the next pass regroups around.
         for(i = index - 1; i >= 0; --i) {
            current = (RouteGame.Walker)chain.elementAt(i);
            if (current.kind != kind) {
               before = current;
               beforeIndex = i;
               break;
            }

            group.addElement(current);
         }

         // Scan toward the tail the same way; lastIndex ends on the final same-kind walker, or
         // stays at the tail.
         for(i = index + 1; i < chain.size(); ++i) {
            current = (RouteGame.Walker)chain.elementAt(i);
            if (current.kind != kind) {
               last = (RouteGame.Walker)chain.elementAt(i - 1);
               lastIndex = i - 1;
               break;
            }

            group.addElement(current);
         }

         // only runs of three or more of the same kind are cleared
         if (group.size() <= 2) {
            return;
         }

         // These three drawMask bits are set together before every refreshScreen in this class.
         this.owner.drawMask |= 1;
         this.owner.drawMask |= 8;
         this.owner.drawMask |= 2;
         this.owner.mainGame.refreshScreen();

         // Mode 1 with countdown 1 makes two step calls run the countdown to -1, which sets kind
         // to -1 so drawHighlight stops drawing the member; the loop below shows both steps with a
         // sleepFor(50) pause.
         for(int j = 0; j < group.size(); ++j) {
            RouteGame.Walker member = (RouteGame.Walker)group.elementAt(j);
            member.mode = 1;
            member.countdown = 1;
         }

         for(int blink = 0; blink < 2; ++blink) {
            for(int j = 0; j < group.size(); ++j) {
               ((RouteGame.Walker)group.elementAt(j)).step(false);
            }

            this.owner.drawMask |= 1;
            this.owner.drawMask |= 8;
            this.owner.drawMask |= 2;
            this.owner.mainGame.refreshScreen();
            this.owner.mainGame.sleepFor(50);
         }

         int removed = 0;

         RouteGame.Walker source;
         // Retargets the walkers in front of the run before it is removed: walker j aims at the
         // pathIndex and frame of the walker lastIndex - beforeIndex places behind it, which is
         // the slot it fills once the gap closes. Example: kinds A B B B C with the run at 1..3
         // give beforeIndex 0 and lastIndex 3, so A takes the last B's place.
         for(int j = beforeIndex; j >= 0; --j) {
            current = (RouteGame.Walker)chain.elementAt(j);
            // The else branch aims a front walker at index path.length - 2, frame segmentLength.
            if (lastIndex - beforeIndex + j > 0) {
               source = (RouteGame.Walker)chain.elementAt(lastIndex - beforeIndex + j);
               current.targetStep = source.pathIndex;
               current.countdown = source.frame;
            } else {
               current.targetStep = (byte)(this.path.length - 1 - 1);
               current.countdown = this.segmentLength;
            }
         }

         // Removes the run always at beforeIndex + 1, since each removal shifts the rest down;
         // removed ends equal to the run length.
         for(int j = beforeIndex + 1; j < lastIndex + 1; ++j) {
            chain.removeElementAt(beforeIndex + 1);
            ++removed;
         }

         // The cleared count is added to the score, which is capped at 999. The level rises by one
         // when the score's last digit exceeds it, and wraps from 10 to 0. Example: score 23 at
         // level 2 gives 3 > 2, so the level becomes 3.
         int score = removed + this.owner.packedValue(4, 0, false);
         if (score > 999) {
            score = 999;
         }

         if (score % 10 > this.level) {
            ++this.level;
            if (this.level > 9) {
               this.level = 0;
            }
         }

         this.owner.packedValue(4, score, true);
         group.removeAllElements();
         this.owner.drawMask |= 1;
         this.owner.drawMask |= 8;
         this.owner.drawMask |= 2;
         this.owner.mainGame.refreshScreen();
         boolean moving = true;
         boolean allArrived = true;

         // move the walkers behind the gap forward until they close it
         while(moving) {
            for(int j = beforeIndex; j >= 0; --j) {
               RouteGame.Walker follower = (RouteGame.Walker)chain.elementAt(j);
               if (!follower.moveForward()) {
                  allArrived = false;
               }
            }

            if (allArrived) {
               break;
            }

            allArrived = true;
            this.owner.drawMask |= 1;
            this.owner.drawMask |= 8;
            this.owner.drawMask |= 2;
            this.owner.mainGame.refreshScreen();
            this.owner.mainGame.sleepFor(50);
         }

         this.owner.drawMask |= 1;
         this.owner.drawMask |= 8;
         this.owner.drawMask |= 2;
         this.owner.mainGame.refreshScreen();
         // Recurses around the walker that bordered the run, so a closed gap that joins two
         // same-kind runs clears too; before is null when the run reached the head, which ends the
         // recursion.
         this.regroup(chain, beforeIndex, before);
      }
   }

   /**
    * Draws according to the state in owner slot 3: 0 draws the owner's cursor, 1 the play field
    * and status strip, and 2 a boxed message over the view.
    */
   protected void paint(Graphics graphics) {
      int y = 0;
      String text;
      int x;
      int columnWidth;
      switch(this.owner.packedValue(3, 0, false)) {
      case 0:
         this.owner.drawCursor(graphics);
         break;
      case 1:
         // Draws the chain first, then the shots in flight, then the next shot at the origin, and
         // finally the aiming wedge 15 pixels out along heading.
         for(int i = 0; i < this.activeUnits.size(); ++i) {
            ((RouteGame.Walker)this.activeUnits.elementAt(i)).draw(graphics);
         }

         for(int i = 0; i < this.arrived.size(); ++i) {
            ((RouteGame.Walker)this.arrived.elementAt(i)).draw(graphics);
         }

         ((RouteGame.Walker)this.units.elementAt(0)).draw(graphics);
         this.drawArcAt(graphics, this.origin[0] + this.owner.viewBounds[0], this.owner.viewBounds[1] + this.origin[1], 15, this.heading);
         // The status strip sits 10 pixels above the panel's bottom edge in quarter-width columns:
         // first the queued preview, then the score and the level, each a column and a third
         // further right.
         x = this.owner.panelBounds[0] + this.owner.viewBounds[0];
         columnWidth = this.owner.panelBounds[2] / 4;
         x += columnWidth / 2;
         y = this.owner.viewBounds[1] + this.owner.panelBounds[1] + this.owner.panelBounds[3] - 10;
         ((RouteGame.Walker)this.units.elementAt(1)).drawHighlight(graphics, (short)(x + 14), (short)y, false);
         x += columnWidth + columnWidth / 3 + 4;
         y += 4;
         this.owner.drawSmallCounter(graphics, x, y, this.owner.packedValue(4, 0, false), false);
         x += columnWidth + columnWidth / 3;
         this.owner.drawSmallCounter(graphics, x, y, this.level, false);
         break;
      case 2:
         text = "游戏结束";
         // The box is four character widths wide and centred on the screen; a black rectangle one
         // pixel larger on each side frames the white one, and the text is drawn at the vertical
         // middle of the view.
         x = GameCanvas.screenWidth / 2 - 2 * this.owner.mainGame.charWidth;
         graphics.setColor(0);
         graphics.fillRect(x - 3, this.owner.viewBounds[1] + this.owner.viewBounds[3] / 2 - 3, 4 * this.owner.mainGame.charWidth + 6, this.owner.mainGame.font.getHeight() + 6);
         graphics.setColor(16777215);
         graphics.fillRect(x - 2, this.owner.viewBounds[1] + this.owner.viewBounds[3] / 2 - 2, 4 * this.owner.mainGame.charWidth + 4, this.owner.mainGame.font.getHeight() + 4);
         GameCanvas.drawStringAt(text, x, this.owner.viewBounds[1] + this.owner.viewBounds[3] / 2, graphics, 0, 0);
      }

   }

   /**
    * Decides whether walker's current position (coords 2..3) lies before other's segment start
    * (coords 0..1) as seen from origin, by comparing the slopes of the lines from origin, scaled
    * by 10000 to keep integer precision. Example: with origin (0,0), other at (10,5) gives 5000
    * and walker at (10,8) gives 8000, so ahead is false. When either point is straight above or
    * below origin the slope is undefined, so x positions are compared instead, with the sense
    * flipped by whether other is above origin.
    */
   private boolean isAheadOf(RouteGame.Walker walker, RouteGame.Walker other) {
      boolean ahead = true;
      if (other.coords[0] == this.origin[0] || walker.coords[2] == this.origin[0]) {
         if (other.coords[1] < this.origin[1]) {
            if (walker.coords[2] > other.coords[0]) {
               ahead = false;
            }
         } else if (walker.coords[2] < other.coords[0]) {
            ahead = false;
         }
      } else {
         int otherSlope = (other.coords[1] - this.origin[1]) * 10000 / (other.coords[0] - this.origin[0]);
         int walkerSlope = (walker.coords[3] - this.origin[1]) * 10000 / (walker.coords[2] - this.origin[0]);
         if (walkerSlope > otherSlope) {
            ahead = false;
         }
      }

      return ahead;
   }

   /**
    * Splices a shot into chain next to hit, taking the slot after hit when isAheadOf says so; a
    * null hit just appends. A slot of 0 returns without inserting, and because step still reports
    * the shot finished, the shot is dropped.
    */
   private void insertAfter(Vector chain, RouteGame.Walker walker, RouteGame.Walker hit) {
      if (hit != null) {
         int index = chain.indexOf(hit);
         if (this.isAheadOf(walker, hit)) {
            ++index;
         }

         if (index == 0) {
            return;
         }

         chain.insertElementAt(walker, index);

         // every walker in front takes over the position of the one ahead of it
         for(int i = index; i > 0; --i) {
            RouteGame.Walker current = (RouteGame.Walker)chain.elementAt(i);
            RouteGame.Walker ahead = (RouteGame.Walker)chain.elementAt(i - 1);

            for(int j = 0; j < current.coords.length; ++j) {
               current.coords[j] = ahead.coords[j];
            }

            current.pathIndex = ahead.pathIndex;
            current.frame = ahead.frame;
         }

         // The head then moves one path point further along, with pathIndex down by one and its
         // frame kept; when pathIndex drops below 0 its coordinates are left unchanged.
         RouteGame.Walker head = (RouteGame.Walker)chain.elementAt(0);
         --head.pathIndex;
         if (head.pathIndex >= 0) {
            head.coords[0] = this.path[head.pathIndex][0];
            head.coords[1] = this.path[head.pathIndex][1];
            head.startSegment();
         }

         // Clears runs around the new walker, which now sits at index.
         this.regroup(chain, index, walker);
      } else {
         chain.addElement(walker);
      }

   }

   /**
    * Steps the chain one tick and returns true as soon as any walker's step reports finished,
    * which handleKey takes as game over. Otherwise it appends a new walker at the last path point
    * when the chain is empty or its tail has stepped down from that point.
    */
   private boolean advance() {
      for(int i = 0; i < this.activeUnits.size(); ++i) {
         if (((RouteGame.Walker)this.activeUnits.elementAt(i)).step(false)) {
            return true;
         }
      }

      if (this.activeUnits.size() == 0) {
         RouteGame.Walker first = this.createUnit(false);
         this.insertAfter(this.activeUnits, first, (RouteGame.Walker)null);
      } else if (((RouteGame.Walker)this.activeUnits.lastElement()).pathIndex < this.path.length - 1) {
         RouteGame.Walker next = this.createUnit(false);
         this.insertAfter(this.activeUnits, next, (RouteGame.Walker)null);
      }

      return false;
   }

   /**
    * Handles one key per tick (0 means none) according to the state in owner slot 3. It returns
    * true only in state 2 on fire or pound; every other path returns false after refreshing when
    * drawMask is non-zero.
    */
   protected boolean handleKey(int key) {
      switch(this.owner.packedValue(3, 0, false)) {
      case 0:
         // Once the owner's timer reports done, this shows the player's intro text line, switches
         // to play, loads the player's animation set, queues two shots and clears the score.
         if (this.owner.tickTimer()) {
            this.owner.mainGame.showTextPage(this.owner.mainGame.getLine(this.owner.mainGame.texts[11], this.playerIndex));
            this.owner.packedValue(3, 1, true);
            this.owner.mainGame.loadAnimationSet(10 + this.playerIndex, this.owner.mainGame.sprites, true);
            this.spawnUnits(2);
            this.started = false;
            this.owner.packedValue(4, 0, true);
            this.owner.drawMask |= 1;
            this.owner.drawMask |= 8;
            this.owner.drawMask |= 2;
         }
         break;
      case 1:
         // A higher score replaces this player's levelScores entry.
         if (this.advance()) {
            if (this.owner.packedValue(4, 0, false) > this.owner.levelScores[this.playerIndex]) {
               this.owner.levelScores[this.playerIndex] = (short)this.owner.packedValue(4, 0, false);
            }

            // Switches to the over state, where only fire or pound is acted on.
            this.owner.packedValue(3, 2, true);
            this.owner.drawMask |= 8;
            this.owner.mainGame.clearKeys();
         } else {
            if (this.arrived.size() > 0) {
               // Steps each shot; i is stepped back after a removal so the next shot, which shifts
               // into slot i, is not skipped.
               for(int i = 0; i < this.arrived.size(); ++i) {
                  RouteGame.Walker shot = (RouteGame.Walker)this.arrived.elementAt(i);
                  if (shot.step(true)) {
                     this.arrived.removeElementAt(i--);
                  }
               }
            }

            if (key != 0) {
               switch(key) {
               case GameCanvas.KEY_RIGHT:
                  // Right and left turn 8 degrees with wrap: 352 + 8 = 360 becomes 0, and 0 - 8
                  // becomes 352.
                  this.heading += 8;
                  if (this.heading > 359) {
                     this.heading -= 360;
                  }
                  break;
               case GameCanvas.KEY_LEFT:
                  this.heading -= 8;
                  if (this.heading < 0) {
                     this.heading += 360;
                  }
                  break;
               case GameCanvas.KEY_DOWN:
               case GameCanvas.KEY_UP:
                  // Up or down reverses heading by 180. Since 180 is not a multiple of 8, heading
                  // can become any multiple of 4, and 356 / 8 = 44 still indexes the last
                  // arcAngles row.
                  this.heading -= 180;
                  if (this.heading < 0) {
                     this.heading += 360;
                  }

                  this.owner.mainGame.clearKeys();
                  break;
               case Canvas.KEY_NUM5:
                  // Fire: the front queued shot moves to the in-flight list, and one new shot is
                  // queued so that two stay waiting.
                  this.arrived.addElement((RouteGame.Walker)this.units.elementAt(0));
                  this.units.removeElementAt(0);
                  this.spawnUnits(1);
                  this.owner.mainGame.clearKeys();
                  break;
               default:
                  break;
               }
            }

            this.owner.drawMask |= 1;
            this.owner.drawMask |= 8;
            this.owner.drawMask |= 2;
         }
         break;
      case 2:
         switch(key) {
         case GameCanvas.KEY_FIRE:
         case Canvas.KEY_POUND:
            return true;
         default:
            break;
         }
      }

      if (this.owner.drawMask != 0) {
         this.owner.mainGame.refreshScreen();
      }

      return false;
   }

   /**
    * Sets fixed tuning (segmentLength 4 frames, speed 8) and converts the path to panel
    * coordinates around the panel centre. boardBounds becomes the panel rectangle as left, top,
    * right, bottom, and play starts in state 0.
    */
   public RouteGame(PuzzleScreen owner, byte playerIndex) {
      this.startIndex = 0;
      this.initialStep = 1;
      this.spacing = 2;
      this.path = new short[][]{{-22, 2}, {-16, 15}, {-4, 24}, {11, 24}, {24, 16}, {30, 2}, {29, -13}, {22, -26}, {10, -34}, {-5, -37}, {-19, -33}, {-30, -25}, {-39, -13}, {-42, 2}, {-40, 17}, {-33, 30}, {-22, 40}, {-9, 46}, {6, 47}, {21, 45}, {34, 38}, {44, 27}, {51, 14}, {54, -1}, {52, -16}, {47, -30}, {39, -42}, {28, -51}, {15, -57}, {0, -59}, {-15, -59}, {-30, -59}, {-45, -59}, {-60, -59}, {-75, -59}, {-90, -59}, {-105, -59}};
      this.origin = new short[2];
      this.activeUnits = new Vector();
      this.arrived = new Vector();
      this.units = new Vector();
      this.started = false;
      this.heading = 0;
      this.level = 0;
      this.arcAngles = new short[][]{{345}, {337}, {329}, {321}, {313}, {305}, {297}, {289}, {281}, {273}, {265}, {257}, {249}, {241}, {233}, {225}, {217}, {209}, {201}, {193}, {185}, {177}, {169}, {161}, {153}, {145}, {137}, {129}, {121}, {113}, {105}, {97}, {89}, {81}, {73}, {65}, {57}, {49}, {41}, {33}, {25}, {17}, {9}, {1}, {-7}};
      this.segmentLength = 4;
      this.speed = 8;
      this.owner = owner;
      this.playerIndex = playerIndex;
      this.owner.drawPanel(playerIndex);
      this.origin[0] = (short)(this.owner.panelBounds[2] / 2 + this.owner.panelBounds[0]);
      this.origin[1] = (short)(this.owner.panelBounds[3] / 2 + this.owner.panelBounds[1]);

      // the path is given relative to the centre of the panel
      for(int i = 0; i < this.path.length; ++i) {
         this.path[i][0] += this.origin[0];
         this.path[i][1] += this.origin[1];
      }

      this.owner.boardBounds[0] = this.owner.panelBounds[0];
      this.owner.boardBounds[1] = this.owner.panelBounds[1];
      this.owner.boardBounds[2] = (short)(this.owner.panelBounds[0] + this.owner.panelBounds[2]);
      this.owner.boardBounds[3] = (short)(this.owner.panelBounds[1] + this.owner.panelBounds[3]);
      this.owner.packedValue(3, 0, true);
      this.owner.startPuzzle();
      this.owner.mainGame.loadAnimationSet(29, this.owner.digitSprites, true);
      this.owner.mainGame.loadAnimationSet(30, this.owner.smallDigitSprites, true);
   }

   /**
    * Makes a walker at the last path point whose kind comes from randomInt(level + 3), so the
    * level feeds the kind choice. A queued shot (atOrigin) only gets its current position set to
    * the origin; a chain walker gets both its segment start and its position at that point.
    */
   private Walker createUnit(boolean atOrigin) {
      RouteGame.Walker unit = new RouteGame.Walker();
      unit.kind = (byte)this.owner.randomInt(this.level + 3);
      unit.pathIndex = (byte)(this.path.length - 1);
      if (atOrigin) {
         unit.coords[2] = this.origin[0];
         unit.coords[3] = this.origin[1];
      } else {
         unit.coords[0] = this.path[unit.pathIndex][0];
         unit.coords[1] = this.path[unit.pathIndex][1];
         unit.coords[2] = this.path[unit.pathIndex][0];
         unit.coords[3] = this.path[unit.pathIndex][1];
      }

      return unit;
   }

   /**
    * Tops up the queue by count walkers placed at the origin, and only while fewer than two are
    * queued.
    */
   private void spawnUnits(int count) {
      if (this.units.size() < 2) {
         for(int i = 0; i < count; ++i) {
            RouteGame.Walker unit = this.createUnit(true);
            this.units.addElement(unit);
         }

      }
   }

   /**
    * One ball of the chain, a queued shot or a shot in flight. Kind -1 hides it, and mode 1 marks
    * it as being cleared, with countdown then counting blink steps. targetStep and countdown also
    * serve as the stopping point for moveForward.
    */
   class Walker {
      byte pathIndex;
      byte targetStep;
      byte kind;
      byte countdown;
      byte frame;
      byte mode;
      // 0,1: segment start; 2,3: current position; 4,5: step per frame scaled by 1000
      short[] coords;

      /**
       * Computes the per-frame step from path[pathIndex] to path[pathIndex + 1], scaled by 1000 to
       * keep fractions, and places the position frame frames along it; coords[0..1] must already
       * hold path[pathIndex]. Example: segment (0,0) to (8,4) with segmentLength 4 gives steps
       * 2000 and 1000, so frame 3 puts the position at (6,3). At the last point it changes nothing
       * and returns false.
       */
      boolean startSegment() {
         if (this.pathIndex + 1 <= RouteGame.this.path.length - 1 && this.pathIndex <= RouteGame.this.path.length - 1) {
            this.coords[4] = (short)((RouteGame.this.path[this.pathIndex + 1][0] - RouteGame.this.path[this.pathIndex][0]) * 1000 / RouteGame.this.segmentLength);
            this.coords[5] = (short)((RouteGame.this.path[this.pathIndex + 1][1] - RouteGame.this.path[this.pathIndex][1]) * 1000 / RouteGame.this.segmentLength);
            this.coords[2] = (short)(this.coords[4] * this.frame / 1000 + this.coords[0]);
            this.coords[3] = (short)(this.coords[5] * this.frame / 1000 + this.coords[1]);
            return true;
         } else {
            return false;
         }
      }

      /**
       * Moves one frame toward the path's end (pathIndex rising), the reverse of step, and sets
       * the position before advancing the frame. Past segmentLength the frame wraps to 0 on the
       * next point. It returns true without moving once pathIndex equals targetStep and frame
       * equals countdown.
       */
      boolean moveForward() {
         if (this.pathIndex == this.targetStep && this.frame == this.countdown) {
            return true;
         } else {
            this.coords[2] = (short)(this.coords[4] * this.frame / 1000 + this.coords[0]);
            this.coords[3] = (short)(this.coords[5] * this.frame / 1000 + this.coords[1]);
            ++this.frame;
            if (this.frame > RouteGame.this.segmentLength) {
               this.frame = 0;
               ++this.pathIndex;
               this.coords[0] = RouteGame.this.path[this.pathIndex][0];
               this.coords[1] = RouteGame.this.path[this.pathIndex][1];
               if (!this.startSegment()) {
                  ;
               }
            }

            return false;
         }
      }

      boolean step(boolean fired) {
         boolean finished = false;
         switch(this.mode) {
         case 0:
            if (!fired) {
               // Chain walkers move only on ticks where owner.statusInts[0] is even.
               if (RouteGame.this.owner.statusInts[0] % 2 != 0) {
                  break;
               }

               // The frame counts down from segmentLength, moving the position from path[pathIndex
               // + 1] toward path[pathIndex]. At 0 the walker starts the previous segment at its
               // far end, and passing below point 0 reports finished.
               this.coords[2] = (short)(this.frame * this.coords[4] / 1000 + this.coords[0]);
               this.coords[3] = (short)(this.frame * this.coords[5] / 1000 + this.coords[1]);
               --this.frame;
               if (this.frame <= 0) {
                  this.frame = RouteGame.this.segmentLength;
                  --this.pathIndex;
                  if (this.pathIndex < 0) {
                     finished = true;
                     break;
                  }

                  this.coords[0] = RouteGame.this.path[this.pathIndex][0];
                  this.coords[1] = RouteGame.this.path[this.pathIndex][1];
                  this.startSegment();
                  break;
               }
            } else {
               // A shot moves speed pixels along heading; findHit returns the shot itself once it
               // leaves the board, which ends the shot without joining the chain.
               short[] next = new short[]{this.coords[2], this.coords[3]};
               next = RouteGame.this.owner.offsetPoint(next, RouteGame.this.speed, RouteGame.this.heading);
               RouteGame.Walker hit = this.findHit(next[0], next[1], this);
               if (hit == null) {
                  this.coords[2] = next[0];
                  this.coords[3] = next[1];
               } else {
                  if (hit == this) {
                     finished = true;
                     break;
                  }

                  // On a hit the shot is spliced into the chain and reports finished, so handleKey
                  // drops it from the in-flight list.
                  RouteGame.this.insertAfter(RouteGame.this.activeUnits, this, hit);
                  finished = true;
               }
            }
            break;
         case 1:
            // While clearing, a countdown below 0 hides the walker by setting kind to -1.
            --this.countdown;
            if (this.countdown < 0) {
               this.kind = -1;
               finished = true;
            }
         }

         return finished;
      }

      /**
       * Draws the walker's kind sprite at screen point x, y, clipped to the board. withMarker
       * first clips to the panel and draws a green disc with a one-pixel black rim under the
       * sprite. Hidden walkers and ones past point 0 draw nothing.
       */
      void drawHighlight(Graphics graphics, short x, short y, boolean withMarker) {
         if (this.kind >= 0 && this.pathIndex >= 0) {
            if (withMarker) {
               graphics.setClip(RouteGame.this.owner.panelBounds[0] + RouteGame.this.owner.viewBounds[0], RouteGame.this.owner.panelBounds[1] + RouteGame.this.owner.viewBounds[1], RouteGame.this.owner.panelBounds[2], RouteGame.this.owner.panelBounds[3]);
               graphics.setColor(0);
               graphics.fillArc(x - 7 - 1, y - 7 - 1, 16, 16, 0, 360);
               graphics.setColor(65280);
               graphics.fillArc(x - 7, y - 7, 14, 14, 0, 360);
            }

            // Board corners shifted by the view offset, used as the clip for drawSpriteFromVector.
            short[] clip = new short[]{(short)(RouteGame.this.owner.boardBounds[0] + RouteGame.this.owner.viewBounds[0]), (short)(RouteGame.this.owner.boardBounds[1] + RouteGame.this.owner.viewBounds[1]), (short)(RouteGame.this.owner.boardBounds[2] + RouteGame.this.owner.viewBounds[0]), (short)(RouteGame.this.owner.boardBounds[3] + RouteGame.this.owner.viewBounds[1])};
            RouteGame.this.owner.mainGame.drawSpriteFromVector(graphics, RouteGame.this.owner.mainGame.uiSprites, x, y, this.kind, -1, clip);
         }

      }

      void draw(Graphics graphics) {
         // The position is converted from panel to screen coordinates by adding viewBounds[0..1];
         // a clearing walker also gets entry 4 of sprites drawn at its frame.
         this.drawHighlight(graphics, (short)(this.coords[2] + RouteGame.this.owner.viewBounds[0]), (short)(RouteGame.this.owner.viewBounds[1] + this.coords[3]), true);
         if (this.mode == 1) {
            RouteGame.this.owner.mainGame.drawSpriteFromVector(graphics, RouteGame.this.owner.mainGame.sprites, (short)(this.coords[2] + RouteGame.this.owner.viewBounds[0]), (short)(RouteGame.this.owner.viewBounds[1] + this.coords[3]), 4, this.frame, null);
         }

      }

      /**
       * Outside boardBounds this returns fallback. Inside, it returns the first chain walker whose
       * segment start lies within 14 pixels (196 is 14 squared), or null if there is none.
       */
      private Walker findHit(short x, short y, RouteGame.Walker fallback) {
         if (x >= RouteGame.this.owner.boardBounds[0] && x <= RouteGame.this.owner.boardBounds[2] && y >= RouteGame.this.owner.boardBounds[1] && y <= RouteGame.this.owner.boardBounds[3]) {
            for(int i = 0; i < RouteGame.this.activeUnits.size(); ++i) {
               RouteGame.Walker other = (RouteGame.Walker)RouteGame.this.activeUnits.elementAt(i);
               int dx = x - other.coords[0];
               int dy = y - other.coords[1];
               if (dx * dx + dy * dy <= 196) {
                  return other;
               }
            }

            return null;
         } else {
            return fallback;
         }
      }

      /**
       * Starts hidden (kind -1), off the path (pathIndex -1), at frame segmentLength and with no
       * target.
       */
      Walker() {
         this.kind = -1;
         this.pathIndex = -1;
         this.frame = RouteGame.this.segmentLength;
         this.mode = 0;
         this.targetStep = -1;
         this.countdown = -1;
         this.coords = new short[6];
      }
   }
}

package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that keeps nearly all game state in static fields. Each frame is dispatched on phase for
 * screen transitions and on subState for play, so only one game can be live at a time.
 */
public final class GameState extends Canvas {
   public static int[][] bestTimes = null;
   /**
    * Entry i equals 2^(5-i) - 1, the number of balls in a full split tree from step i. Each split
    * below step 4 makes two balls one step higher: 1 + 2 + 4 + 8 + 16 = 31 for step 0.
    */
   public static final int[] costs2 = new int[]{31, 15, 7, 3, 1};
   public static int currentState = 0;
   public static boolean firstRun = false;
   public static long lastFrameMillis = 0L;
   public static byte subState = 0;
   public static int hintFlag = 0;
   public boolean active;
   public static TileRenderer screen = null;
   public static TileMap screen2 = null;
   public static Player player;
   public static Vector effects;
   public static Vector bullets;
   public static Vector items;
   public static Vector bonuses;
   public static Vector effects2 = null;
   public static Vector particles;
   public static int ballsLeft;
   public static int lives;
   public static int comboLevel;
   public static long lastSpawnMillis;
   public static long spawnIntervalMillis;
   public static int[] bonusWeights;
   public static int[] bonusTimes;
   public static int[] shotWeights;
   public static int level;
   public static int levelRows;
   public static int frameCount;
   public static int frameTime;
   public static int hudX;
   public static int spawnTarget;
   public static int hudWidth;
   private static int bounceFrames;
   public static long clock;
   public static long deadlineMillis;
   public static long lastTapTime = 0L;
   public static boolean gameOver;
   public static long nextBonusMillis = 0L;
   private int[] barWidths = new int[2];
   private int[] barOffsets = new int[2];
   public static long fadeStartTime;
   public static int phase = 0;
   public static int backgroundColor = -16777216;
   public static final byte[] checkpointIndexes = new byte[]{1, 3, 7, 11, 15, 17, 18};
   public static final byte[] cellStates = new byte[18];
   public static int[] costs = new int[11];
   public static int tick = 0;
   public static int counter = 0;
   public static int cellProgress = 0;
   public static int doneCount = 0;
   public static boolean finished = false;
   public static int score = 0;
   public static int mode;
   public static int hoverIndex = -1;
   public static int bonusTimer = 0;
   public static int elapsed = 0;
   public static int animationTick = 0;
   public static int cursorIndex = -1;
   public static int dragDistance = 0;
   public static Overlay dialog = null;
   public static int cellX;
   public static int cellY;
   public static int frameHeight;
   public static int cameraX;
   public static int cameraY;
   public static int cursorX;
   public static int cursorY;


   private void updateTransition() {
      switch(phase) {
      case 0:
         this.initMenu();
         this.allocBuffer();
         initTextures();
         this.barWidths[0] = 4;
         this.barWidths[1] = 4;
         enterState(1);
         break;
      case 1:
         if(this.active && clock - fadeStartTime < 1000L) {
            int alpha = (int)(255L * (clock - fadeStartTime) / 1000L);
            if(alpha > 255) {
               alpha = 255;
            }

            // Subtraction binds tighter than the shift, so this is (255 - alpha) << 24 and the
            // overlay fades from opaque to clear. At 500 ms alpha is 127, giving 128 in the top
            // byte.
            alpha = 255 - alpha << 24;
            // Alpha goes in the top byte and the colour in the low 24 bits, read from
            // backgroundColor (0xFF000000, black).
            fillBuffer((alpha | backgroundColor & 16777215));
         } else if(this.active && clock - fadeStartTime > 1000L) {
            enterState(1);
         }
         break;
      case 2:
         if(this.active && clock - fadeStartTime > 100L) {
            enterState(1);
         }
         break;
      case 3:
         // Phase 3 runs two bars for 550 ms, the second starting 150 ms after the first. Once that
         // time has passed, the else branch leaves the phase.
         if(this.active && clock - fadeStartTime < 150L + 400L) {
            if(this.active && clock - fadeStartTime < 400L) {
               // Width grows from 4 to 314 over 400 ms. The offset starts moving at 150 ms and
               // reaches 324 at 400 ms. At 275 ms the width is 217 and the offset 164.
               this.barWidths[0] = 4 + (int)(310L * (clock - fadeStartTime) / 400L);
               if(clock - fadeStartTime > 150L) {
                  this.barOffsets[0] = 4 + (int)(320L * (clock - fadeStartTime - 150L) / 250L);
               } else {
                  this.renderGlow(0, clock);
               }
            }

            if(this.active && clock - fadeStartTime > 150L) {
               this.barWidths[1] = 4 + (int)(310L * (clock - fadeStartTime - 150L) / 400L);
               if(clock - 150L - fadeStartTime > 150L) {
                  this.barOffsets[1] = 4 + (int)(320L * (clock - fadeStartTime - 150L - 150L) / 250L);
               } else {
                  this.renderGlow(1, clock - 150L);
               }
            }
         } else if(this.active && clock - fadeStartTime > 400L) {
            enterState(1);
         }
         break;
      case 4:
         if(this.active && clock - fadeStartTime > 1000L) {
            enterState(1);
         }
         break;
      case 5:
         if(this.active && clock - fadeStartTime < 100L) {
            int alpha = (int)(255L * (clock - fadeStartTime) / 100L);
            if(alpha > 255) {
               alpha = 255;
            }

            // Unlike phase 1, alpha rises here, so this fade goes from clear to opaque over 100
            // ms.
            alpha <<= 24;
            fillBuffer((alpha | backgroundColor & 16777215));
         } else if(this.active && clock - fadeStartTime > 100L) {
            enterState(1);
         }
         break;
      case 6:
         if(this.active && clock - fadeStartTime > 1000L) {
            enterState(1);
         }
         break;
      case 7:
         this.showResultScreen();
      }

   }

   private void updateState() {
      switch(subState) {
      case 0:
         if(dialog != null) {
            dialog.update();
         }
         break;
      case 1:
      case 4:
         if(!player.paused) {
            // Only unpaused time is added to lastTapTime. dragDistance becomes the whole seconds
            // left out of hintFlag: with hintFlag 90 and 30500 ms played it is 60.
            lastTapTime += clock - lastFrameMillis;
            lastFrameMillis = clock;
            dragDistance = (int)(hintFlag - lastTapTime / 1000L);
         }

         this.updateSpecialState();
         player.update();
         updateClusters();
         this.updateBonuses();
         updateEffects();
         Ball.update();
         this.updateFlyingBalls();
         updateParticles();
         updatePickups();
         if(mode == 1 && subState == 1) {
            this.updateSpawns();
         }
         break;
      case 5:
         if(dialog != null) {
            dialog.update();
            if(dialog.isClosed() && bonusTimer > 0) {
               // Each update after the dialog closes turns 100 of the leftover bonusTimer into 100
               // points. It also lowers dragDistance by one.
               bonusTimer -= 100;
               score += 100;
               --dragDistance;
            }
         }
      }

   }

   private static void resetGame() {
      tick = 53;
      mode = 1;
      level = 0;
      score = 0;
      lives = 2;
   }

   private static void startLevel(int levelNum) {
      level = levelNum;
      // Level 3 gives a frame budget of 16 and a spawn interval of 3700 ms. The interval stops at
      // 1000 ms from level 30. The ball cap stays 20 below level 10 and reaches 100 at level 50.
      frameCount = frameTime = 10 + levelNum * 2;
      spawnIntervalMillis = (long)Math.max(4000 - levelNum * 100, 1000);
      hudWidth = Math.max(20, Math.min(100, level * 2));
   }

   private void updateSpawns() {
      if(clock - lastSpawnMillis > spawnIntervalMillis && ballsLeft < hudWidth) {
         // The roll's parity picks kind 0 or 1. Below level 6 kind 0 is always used.
         int ballKind = Rng.nextInt(0, 100) % 2;
         if(level < 6) {
            ballKind = 0;
         }

         // hudX counts spawns 0..9. On the one slot in each cycle that equals spawnTarget, from
         // level 1 on, a special kind from 3 up is spawned instead.
         if(hudX == spawnTarget && level >= 1) {
            ballKind = Rng.nextInt(3, 6);
         }

         int x = Rng.nextInt(3840, 11520);
         int dir = Rng.nextInt(0, 1);
         int step = Rng.nextInt(0, 3);
         if(ballKind != 0 && ballKind != 1) {
            int pattern = Sprite.framePattern[ballKind - 2];
            spawnBall(x, -512 - Tables.startOffsets[pattern], ballKind, pattern, (2 * dir - 1) * Tables.dxA[pattern], Tables.dyA[pattern], 1, false);
         } else if(ballsLeft + costs2[step] > hudWidth) {
            lastSpawnMillis = clock;
         } else if(ballKind == 0) {
            spawnBall(x, -512 - Tables.startOffsets[step], ballKind, step, (2 * dir - 1) * Tables.dxA[step], Tables.dyA[step], 1, false);
         } else {
            spawnBall(x, -512 - Tables.startOffsets[step], ballKind, step, (2 * dir - 1) * Tables.dxB[step], Tables.dyB[step], 1, false);
         }

         lastSpawnMillis = clock;
         hudX = (hudX + 1) % 10;
         if(hudX == 0) {
            spawnTarget = Rng.nextInt(0, 10);
         }
      }

      // The level advances once frameTime has run down to zero or below, and startLevel gives it a
      // new budget.
      if(frameTime <= 0) {
         ++level;
         startLevel(level);
      }

   }

   private static void updateParticles() {
      Object p = null;

      for(int i = 0; i < particles.size(); ++i) {
         int[] entry = (int[])particles.elementAt(i);
         // y falls by 128 per update and the entry is removed once it drops below y - 768. That
         // happens on the eighth update, after moving 896.
         if(entry[2] < entry[4]) {
            // Stepping i back keeps the element that moves into slot i from being skipped. The
            // other removal loops do the same.
            particles.removeElementAt(i--);
         } else {
            entry[2] -= 128;
         }
      }

   }

   public static void addParticle(int x, int y, int kind, int frame) {
      // Layout: [0] kind, [1] x, [2] y, [3] frame, [4] y at which the particle expires.
      int[] p = new int[5];
      p[0] = kind;
      p[3] = frame;
      p[1] = x;
      p[2] = y;
      p[4] = y - 768;
      particles.addElement(p);
   }

   private static void updateClusters() {
      int cluster = 0;
      int hit = 0;
      if(Track.isPaused()) {
         // j is set once per call, so a non-blocked, unhit sprite in an earlier cluster also
         // blocks the combo reset for later clusters.
         int j = 1;

         for(int i = 0; i < items.size(); ++i) {
            Vector sprites = (Vector)items.elementAt(i);
            cluster = 0;
            hit = 0;

            for(int k = 0; k < sprites.size(); ++k) {
               Track sprite = (Track)sprites.elementAt(k);
               if(((Sprite)sprite).visible) {
                  sprite.update();
                  ++cluster;
               } else if(sprite.hit) {
                  hit = 1;
               } else if(!sprite.blocked) {
                  j = 0;
               }
            }

            if(cluster == 0) {
               if(hit != 0) {
                  // An emptied cluster with any hit sprite raises comboLevel by one, but never
                  // past 5.
                  comboLevel += comboLevel == 5?0:1;
               } else if(j != 0) {
                  comboLevel = 1;
               }

               items.removeElementAt(i--);
            }
         }
      }

   }

   private void updateFlyingBalls() {
      Ball.tickCount++;

      for(int i = 0; i < effects.size(); ++i) {
         Ball t = (Ball)effects.elementAt(i);
         if(Ball.anyActive()) {
            t.advance();
         }

         if(!((Sprite)t).visible) {
            effects.removeElementAt(i--);
            // In mode 1, kinds 0 and 1 free their whole costs2 weight when they vanish. Every
            // other ball frees one.
            if(mode == 1 && (t.getType() == 1 || t.getType() == 0)) {
               ballsLeft -= costs2[t.stepIndex];
            } else {
               --ballsLeft;
            }
         }
      }

      boolean spawned = false;

      // Scans repeat until a pass splits nothing. The handled flag keeps each ball from being
      // acted on twice.
      do {
         spawned = false;

         for(int i = 0; i < effects.size(); ++i) {
            Ball ball = (Ball)effects.elementAt(i);
            if(ball.actionType != 0 && !ball.handled) {
               if(clock > ball.fireTime) {
                  int step = ball.stepIndex;
                  int type = ball.getType();
                  switch(type) {
                  case 0:
                  case 1:
                  case 2:
                     if(ball.actionType == 1) {
                        // Step 4 is the last size and never splits. Since stepIndex is 4, no
                        // effect is rolled either.
                        if(step == 4) {
                           break;
                        }

                        int[] dxTable = Tables.dxA;
                        int[] dyTable = Tables.dyA;
                        if(ball.getType() == 1) {
                           dxTable = Tables.dxB;
                           dyTable = Tables.dyB;
                        }

                        // The two children are one step higher, with mirrored horizontal speeds.
                        // Each is pushed out toward its own side by findSafePosition.
                        ++step;
                        int posX = findSafePosition(ball.ballX, ball.ballY, step, true);
                        spawnBall(posX, ball.ballY, type, step, -dxTable[step], dyTable[step], ball.power, false);
                        posX = findSafePosition(ball.ballX, ball.ballY, step, false);
                        spawnBall(posX, ball.ballY, type, step, dxTable[step], dyTable[step], ball.power, false);
                        spawned = true;
                        break;
                     }

                     if(ball.actionType == 2) {
                        if(step == 4) {
                           break;
                        }

                        int[] dxTable = Tables.dxA;
                        int[] dyTable = Tables.dyA;
                        if(ball.getType() == 1) {
                           dxTable = Tables.dxB;
                           dyTable = Tables.dyB;
                        }

                        ++step;
                        int posX = findSafePosition(ball.ballX, ball.ballY, step, true);
                        Ball child = spawnBall(posX, ball.ballY, type, step, -dxTable[step], dyTable[step], ball.power, false);
                        int wait = 0;
                        // costs[7] of 1, 2 or 3 gives a 20, 40 or 60 percent chance that step-4
                        // children keep the chain going. Any other value gives none. Children
                        // below step 4 always continue.
                        switch(costs[7]) {
                        case 1:
                           wait = 20;
                           break;
                        case 2:
                           wait = 40;
                           break;
                        case 3:
                           wait = 60;
                        }

                        int rnd = Rng.nextInt(0, 100);
                        if(child.isLinked && (step != 4 || rnd < wait)) {
                           child.schedule(clock + Tables.delays[7], 2, 0);
                        }

                        posX = findSafePosition(ball.ballX, ball.ballY, step, false);
                        child = spawnBall(posX, ball.ballY, type, step, dxTable[step], dyTable[step], ball.power, false);
                        rnd = Rng.nextInt(0, 100);
                        if(step != 4 || rnd < wait) {
                           child.schedule(clock + Tables.delays[7], 2, 0);
                        }

                        spawned = true;
                        break;
                     }

                     if(ball.actionType == 4) {
                        if(step == 4) {
                           break;
                        }

                        int[] dxTable = Tables.dxA;
                        int[] dyTable = Tables.dyA;
                        if(ball.getType() == 1) {
                           dxTable = Tables.dxB;
                           dyTable = Tables.dyB;
                        }

                        ++step;
                        int posX = findSafePosition(ball.ballX, ball.ballY, step, true);
                        Ball child = spawnBall(posX, ball.ballY, type, step, -dxTable[step], dyTable[step], ball.power, false);
                        if(child != null) {
                           child.schedule(clock + Tables.delays[18], 4, 0);
                        }

                        posX = findSafePosition(ball.ballX, ball.ballY, step, false);
                        child = spawnBall(posX, ball.ballY, type, step, dxTable[step], dyTable[step], ball.power, false);
                        if(child != null) {
                           child.schedule(clock + Tables.delays[18], 4, 0);
                        }

                        spawned = true;
                     }
                     break;
                  case 3: {
                     int centerX = ball.ballX;
                     int centerY = ball.ballY;
                     // A target is caught when its squared distance minus its squared radius fits
                     // in the blast radius squared. With radius 10, a target at (6,8) with radius
                     // 2 gives 36 + 64 - 4 = 96 <= 100, so it is caught.
                     int radiusX = Tables.radii[step];
                     int radiusSqr = radiusX * radiusX;

                     for(int k = 0; k < effects.size(); ++k) {
                        Ball t1 = (Ball)effects.elementAt(k);
                        if(t1 != ball) {
                           int vx = t1.ballX - centerX;
                           int vy = t1.ballY - centerY;
                           int distSqr = vx * vx + vy * vy - t1.radius() * t1.radius();
                           if(distSqr <= radiusSqr) {
                              t1.schedule(clock, 1, 0);
                           }
                        }
                     }
                     break;
                  }
                  case 4:
                     if(ball.hitCount == 0) {
                        player.play(17, Tables.delays[17], 0);
                     }
                     break;
                  case 6:
                     player.play(18, Tables.delays[18], 0);
                     break;
                  case 7: {
                     Bonus bonus = new Bonus(1, ball.ballX, ball.ballY);
                     bonuses.addElement(bonus);
                     break;
                  }
                  }

                  if(ball.stepIndex != 4) {
                     addEffect(-1, ball.ballX, ball.ballY);
                  }

                  ball.setHandled(true);
               }
            }
         }
      } while(spawned);

      // tickCount wraps back to 0 on reaching tickLimit.
      if(Ball.tickCount >= Ball.tickLimit) {
         Ball.tickCount = 0;
      }

   }

   private static void updateEffects() {
      if(Enemy.isPaused()) {
         for(int i = 0; i < bullets.size(); ++i) {
            Enemy t = (Enemy)bullets.elementAt(i);
            if(((Sprite)t).visible) {
               t.update();
            } else {
               bullets.removeElementAt(i--);
            }
         }
      }

   }

   private void updateBonuses() {
      if(Bonus.isDone()) {
         maybeSpawnBonus();

         for(int i = 0; i < bonuses.size(); ++i) {
            Bonus t = (Bonus)bonuses.elementAt(i);
            if(((Sprite)t).visible) {
               t.update();
            } else {
               bonuses.removeElementAt(i--);
            }
         }
      }

   }

   private static void maybeSpawnBonus() {
      int rand = Rng.nextInt(1, 100);
      int sum = 0;
      int t = -1;
      if(clock > nextBonusMillis) {
         for(int j = 0; j < 5; ++j) {
            // A type adds weight only when its time threshold is positive and has passed in
            // unpaused seconds. If no weight covers the roll, t stays -1 and nothing spawns, but
            // the 6000 ms wait below still starts.
            if(lastTapTime / 1000L > (long)bonusTimes[j] && bonusTimes[j] > 0) {
               sum += bonusWeights[j];
            }

            if(rand < sum) {
               t = j;
               break;
            }
         }

         switch(t) {
         case 0:
         case 3: {
            Bonus b = new Bonus(t, -1, -1);
            bonuses.addElement(b);
            break;
         }
         case 1: {
            int x = Rng.nextInt(Tables.tiers[1][0], 15360 - Tables.tiers[1][0]);
            Bonus b = new Bonus(t, x, 0);
            bonuses.addElement(b);
            break;
         }
         case 2: {
            // Three bonuses enter from off screen in a diagonal. Each is 1.5 widths further out
            // and half a height further along; a width of 1024 gives a stepX of 1536.
            int stepX = 3 * (Tables.tiers[2][0] >> 1);
            int height = Tables.tiers[2][1];
            int trailLeft = 1;
            int trailDown = 1;
            int x;
            if(Sprite.randomSign() == 1) {
               x = 0 - Tables.tiers[2][0];
            } else {
               trailLeft = 0;
               x = 15360 + Tables.tiers[2][0];
            }

            int y;
            if(Sprite.randomSign() == 1) {
               y = 14848 - player.getLimit() - height;
            } else {
               trailDown = 0;
               y = 0 + player.getLimit() + height;
            }

            for(int i = 0; i < 3; ++i) {
               Bonus b = new Bonus(t, x, y);
               bonuses.addElement(b);
               x += trailLeft != 0 ? -stepX : stepX;
               y += trailDown != 0 ? height >> 1 : -(height >> 1);
            }
            break;
         }
         case 4: {
            int x = Sprite.randomSign() == 1 ? 0 - Tables.tiers[4][0] : 15360 + Tables.tiers[4][0];
            Bonus b = new Bonus(t, x, 1920);
            bonuses.addElement(b);
         }
         }

         nextBonusMillis = clock + (long)2000 * 3L;
      }
   }

   /**
    * Starts clearX outside the target, then moves one unit back toward it for every solid tile
    * under a shape point, checking all points again. Scanning stops within 512 of either field
    * edge, so the result may still overlap solid tiles.
    */
   private static int findSafePosition(int targetX, int targetY, int shapeIdx, boolean goLeft) {
      int clearX = Tables.startOffsets[shapeIdx];
      int targ_x = goLeft?targetX - clearX:targetX + clearX;
      int targ_y = targetY;

      for(int i = 0; i < Ball.shapes[shapeIdx].length; ++i) {
         int tempX = Ball.shapeOffsets[shapeIdx][i << 1] + targ_x;
         int tempY = Ball.shapeOffsets[shapeIdx][(i << 1) + 1] + targ_y;
         short tile = (short)screen2.getLayer(0).tileAt(tempX, tempY);
         if(screen2.getLayer(0).isSolid(tile)) {
            if(goLeft) {
               ++targ_x;
            } else {
               --targ_x;
            }

            // restart the check from the first shape point after the loop increment
            i = -1;
         }

         if(targ_x <= 512 || targ_x >= 14848) {
            System.out.println("Problem!!!!!!!!!!!!!!!!!!!!!! the new ball is almost out of screen");
            break;
         }
      }

      return targ_x;
   }

   public static void addEffect(int t, int targetX, int targetY) {
      if(t == -1) {
         t = rollBonusType();
      }

      if(t != -1) {
         int toFire = t;
         // rollBonusType returns 13..42 and 43..47 as variants of 13 and 14. Table lookups use the
         // collapsed index, while toFire keeps the variant.
         if(t >= 13 && t < 43) {
            t = 13;
         } else if(t >= 43 && t < 48) {
            t = 14;
         }

         int delayUnits = Tables.colors[t];
         int delay = Tables.delays[t];
         // costs has 11 entries, so higher types get 0.
         bullets.addElement(new Enemy(targetX, targetY, toFire, t, delayUnits, delay, t < costs.length?costs[t]:0));
      }

   }

   private static int rollBonusType() {
      int t = Rng.nextInt(0, 100);
      int sum = 0;
      int result = -1;

      // result stays -1 when the 15 weights together do not exceed the roll.
      for(int i = 0; i < 15; ++i) {
         sum += shotWeights[i];
         if(t < sum) {
            result = i;
            if(i == 13) {
               result += Rng.nextInt(0, 29);
            } else if(result == 14) {
               result += Rng.nextInt(0, 4);
            }
            break;
         }
      }

      return result;
   }

   private void updateSpecialState() {
      if(subState == 4) {
         // subState 4 allows 1500 ms for player.done before moving to scene 5 and resetting.
         if(!player.done && clock > deadlineMillis) {
            setScene(currentState, (byte)0, (byte)0, 5, false, false);
            player.stop(9);
            player.restart();
            resetCounters();
            return;
         }
      } else {
         if(mode == 0 || mode == 2) {
            if(ballsLeft <= 0 && dragDistance > 0) {
               this.setState((byte)4);
               deadlineMillis = clock + 1500L;
               return;
            }

            if(dragDistance <= 0 && !player.paused) {
               player.stop(9);
               player.stop(15);
               player.reset();
            }
         } else if(level == 99) {
            this.setState((byte)4);
            deadlineMillis = clock + 1500L;
            return;
         }

         if(player.health <= 0) {
            lastTapTime += clock - lastFrameMillis;
            // With no lives left the game goes to state 5. Otherwise state 7 is queued behind
            // state 3.
            if(lives < 0) {
               queueState((byte)5);
               return;
            }

            queueState((byte)7);
            this.setState((byte)3);
            return;
         }
      }

   }

   /**
    * Writes num / div for each place, so padDigits(7, 3) gives "007". A longer number keeps all
    * its digits: padDigits(1234, 3) gives "1234". A negative number gives something like "0-5",
    * which fails parsing and returns "00".
    */
   private static String padDigits(int num, int digits) {
      int div = 1;

      for(int i = 1; i < digits; ++i) {
         div *= 10;
      }

      String result;
      for(result = ""; div > 1; div /= 10) {
         result = new StringBuffer().append(result).append(num / div).toString();
         num %= div;
      }

      result = new StringBuffer().append(result).append(num).toString();

      try {
         Integer.parseInt(result);
         return result;
      } catch (Exception e) {
         return "00";
      }
   }

   private static void insertHighScore() {
      boolean isHigh = false;

      int i;
      // The loop stops after incrementing past the first entry lower than score, hence the step
      // back below. A tie does not displace an entry. Shifting drops the last entry.
      for(i = 0; !isHigh && i < bestTimes[mode].length; ++i) {
         if(bestTimes[mode][i] < score) {
            isHigh = true;
         } else {
            isHigh = false;
         }
      }

      if(isHigh) {
         --i;

         for(int j = bestTimes[mode].length - 1; j > i; --j) {
            bestTimes[mode][j] = bestTimes[mode][j - 1];
         }

         bestTimes[mode][i] = score;
      }

   }

   private void updateMode() {
      switch(mode) {
      case 0:
         if(gameOver) {
            cellProgress = checkpointIndexes.length - 1;
            queueState((byte)6);
            return;
         }

         // tick 53 is the value resetGame sets, so the first pass always counts.
         if(tick % 3 == 0 || tick == 53) {
            if(cellStates[counter] != 2) {
               cellStates[counter] = 2;
               ++doneCount;
               advanceUnlock(0);
               advanceUnlock(1);
               advanceUnlock(2);
            }

            // doneCount reaching the next checkpoint unlocks the cells between the two thresholds.
            // Going from 3 to 7 sets cells 3..6 to 1. Passing the last threshold, 18, clamps
            // cellProgress and queues state 6.
            if(!finished && doneCount == checkpointIndexes[cellProgress]) {
               ++cellProgress;
               if(cellProgress == checkpointIndexes.length) {
                  cellProgress = checkpointIndexes.length - 1;
                  queueState((byte)6);
               } else {
                  for(int i = checkpointIndexes[cellProgress - 1]; i < checkpointIndexes[cellProgress]; ++i) {
                     cellStates[i] = 1;
                  }

                  this.showLevelIntro();
               }
            } else {
               this.showLevelIntro();
            }

            saveData(1);
         } else {
            queueState((byte)4);
         }

         saveData(3);
         break;
      case 1:
         queueState((byte)6);
         break;
      case 2:
         queueState((byte)4);
      }

   }

   private void showLevelIntro() {
      queueState((byte)2);
      setScene(0, (byte)1, (byte)0, 0, true, false);
      setScene(8, (byte)1, (byte)3, 4, true, true);
   }

   private void showResultScreen() {
      int next;
      if(firstRun) {
         queueState((byte)2);
         next = 2;
      } else {
         queueState((byte)2);
         next = 3;
      }

      setScene(next, (byte)1, (byte)0, 0, true, false);
      firstRun = false;
   }

}

package z;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.pang.Mid;

public final class GameState extends Canvas {
   public static TileRenderer renderer = null;
   public static TileMap screen2 = null;
   public static Player player;
   public static Vector items;
   public static Vector effects2 = null;
   public static Vector hits;
   public static Vector hazards;
   public static Images blocks3Sprite = null;
   public static int difficulty = 1;
   private int[] coords = new int[2];
   public static int[][] intTables = new int[2][];
   public static Image cachedImage;
   public static long startTime;
   public static String[] texts = null;
   public static final byte[] levelSteps = {1, 3, 7, 11, 15, 17, 18};
   public static int[] costs = new int[11];
   public static int counter = 0;
   public static int subCounter = 0;
   public static boolean[] flags = new boolean[6];
   private static int mode;
   public static long clock;
   public static long cooldown1;
   public static long cooldown2;
   public static boolean linkReturned;
   public static boolean linkConfirm;
   public static boolean linkPending;

   // Splits the text at each separator; empty pieces come back as null.
   public static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int index = text.indexOf(separator);
      while(index >= 0) {
         String part;
         if((part = text.substring(start, index)).equals("")) {
            part = null;
         }

         parts.addElement(part);
         start = index + 1;
         index = text.indexOf(separator, start);
      }

      String part;
      // The piece after the last separator is always added, so "a,,b," gives {"a", null, "b",
      // null} and "" gives {null}.
      if((part = text.substring(start, text.length())).equals("")) {
         part = null;
      }

      parts.addElement(part);
      String[] result = new String[parts.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)parts.elementAt(i);
      }

      return result;
   }

   private void openUrl(String url) {
      // Success and failure are handled the same way: the link flags are reset, or the game exits
      // when closeAfterLink is set.
      try {
         ((MIDlet)Mid.instance).platformRequest(url);
         if(!Mid.closeAfterLink) {
            linkConfirm = false;
            linkPending = false;
            linkReturned = true;
            return;
         }

         exitGame();
         return;
      } catch(Exception e) {
         if(!Mid.closeAfterLink) {
            linkConfirm = false;
            linkPending = false;
            linkReturned = true;
            return;
         }

         exitGame();
         return;
      }
   }

   public static void addPickup(int x, int y) {
      if(hazards == null) {
         hazards = new Vector();
      }

      // {x, y, tile count, state, state start time}
      long[] entry = new long[5];
      int tileX;
      int tileY;
      Layer layer = screen2.getLayer(0);
      // Integer division snaps the point to the 512-unit tile grid, so x 1300 gives tile x 1024.
      short tile = (short)layer.getTile(tileX = (x / 512) * 512, tileY = (y / 512) * 512);
      int count = 0;
      if(layer.isSolid(tile)) {
         entry[0] = (long)tileX;
         entry[1] = (long)tileY;
         count = 1;
         // A solid left neighbour moves the start one tile left, so a run covers at most the left
         // neighbour, the hit tile and the right neighbour.
         if(layer.isSolid((short)layer.getTile(tileX - 512, tileY))) {
            entry[0] = (long)(tileX - 512);
            count = 2;
         }

         if(layer.isSolid((short)layer.getTile(tileX + 512, tileY))) {
            ++count;
         }
      }

      // Nothing is recorded when the hit tile is not solid.
      if(count > 0) {
         entry[2] = (long)count;
         entry[3] = 0L;
         entry[4] = clock;
         hazards.addElement(entry);
      }

   }

   // State 0 plays animation 0, state 1 waits 3000 ms, state 2 plays animation 2 and then drops the entry.
   private static void updatePickups() {
      if(hazards != null) {
         for(int i = 0; i < hazards.size(); ++i) {
            long[] entry;
            switch((int)(entry = (long[])hazards.elementAt(i))[3]) {
            case 0:
               if(blocks3Sprite.isAnimationDone(0, clock - entry[4])) {
                  entry[3] = 1L;
                  // In state 1, entry[4] holds the end of the wait rather than the time the state
                  // started.
                  entry[4] = clock + 3000L;
               }
               break;
            case 1:
               if(clock > entry[4]) {
                  entry[3] = 2L;
                  entry[4] = clock;
               }
               break;
            case 2:
               // The clock must also have moved past the state start, so state 2 lasts at least 1
               // ms.
               if(blocks3Sprite.isAnimationDone(2, clock - entry[4]) && clock > entry[4]) {
                  // Stepping i back keeps the element that slides into this slot from being
                  // skipped.
                  hazards.removeElementAt(i--);
               }
               break;
            default:
               break;
            }
         }
      }

   }

   private static void drawPickups(Graphics graphics) {
      if(hazards != null) {
         int tileSize = TileRenderer.scaleUnits(512);

         for(int i = 0; i < hazards.size(); ++i) {
            long[] entry = (long[])hazards.elementAt(i);

            for(int j = 0; (long)j < entry[2]; ++j) {
               // Each tile of a run is drawn one scaled tile to the right of the run's first tile.
               int screenX = TileRenderer.toScreenX((int)entry[0]);
               int screenY = TileRenderer.toScreenY((int)entry[1]);
               switch((int)entry[3]) {
               case 0:
                  // The animation row alternates by list position, so removing an entry flips the
                  // row of every entry after it.
                  blocks3Sprite.drawAnimation(graphics, i % 2, clock - entry[4], screenX + j * tileSize, screenY, 0, false);
                  break;
               case 1:
                  blocks3Sprite.drawFrame(graphics, i % 2, screenX + j * tileSize, screenY, 0);
                  break;
               case 2:
                  blocks3Sprite.drawAnimation(graphics, i % 2 + 2, clock - entry[4], screenX + j * tileSize, screenY, 0, false);
               }
            }
         }
      }

   }

   public static boolean spawnAttack(int type, int x, int y, boolean fromPlayer) {
      Vector group = new Vector();
      boolean spawned = false;
      int level = 0;
      // Type 0 never reads costs; other types read costs[type - 1] as their level, and the
      // switches below cover levels 0 to 3.
      if(type > 0) {
         level = costs[type - 1];
      }

      switch(type) {
      case 0: {
         int active = countActive(0);
         if(active == 0) {
            int groundY = findGround(0, x, y);
            int speedY = -Tables.riseSpeed[difficulty];
            group.addElement(new Track(0, x, groundY, 0, speedY, 0, 0, 0, 0L, -1, fromPlayer, 0));
            spawned = true;
         }
         break;
      }
      case 1: {
         int active = countActive(1);
         byte limit = 1;
         // A level outside 0 to 3 keeps the limit set just above.
         switch(level) {
         case 0:
            limit = 1;
            break;
         case 1:
            limit = 2;
            break;
         case 2:
            limit = 3;
            break;
         case 3:
            limit = 4;
         }

         if(active < limit) {
            int groundY = findGround(1, x, y);
            int speedY = -Tables.riseSpeed[difficulty];
            group.addElement(new Track(1, x, groundY, 0, speedY, 0, 0, 0, 6000L, -1, fromPlayer, 1));
            spawned = true;
         }
         break;
      }
      case 2: {
         int active = countActive(2);
         byte limit = 2;
         switch(level) {
         case 0:
            limit = 2;
            break;
         case 1:
            limit = 3;
            break;
         case 2:
            limit = 4;
            break;
         case 3:
            limit = 5;
         }

         if(active < limit) {
            int groundY = findGround(2, x, y);
            int speedY = -Tables.riseSpeed[difficulty];
            group.addElement(new Track(2, x, groundY, 0, speedY, 0, 0, 0, 0L, -1, fromPlayer, 0));
            spawned = true;
         }
         break;
      }
      case 3: {
         // Type 3 has no limit on active shots and spawns at every call.
         int groundY = findGround(3, x, y);
         int spreadX = Tables.spreadX[difficulty];
         int speedY = Tables.spreadY[difficulty];
         switch(level) {
         case 0:
            group.addElement(new Track(3, x, groundY, -spreadX >> 1, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, spreadX >> 1, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            break;
         case 1:
            group.addElement(new Track(3, x, groundY, -spreadX, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, 0, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, spreadX, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            break;
         case 2:
            // -(spreadX >> 1) differs from -spreadX >> 1 used at levels 0 and 3 for odd values:
            // spreadX 5 gives -2 here and -3 there, because the shift rounds down.
            group.addElement(new Track(3, x, groundY, -(spreadX >> 1), -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, -(spreadX >> 1), -speedY, -16, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, spreadX >> 1, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, spreadX >> 1, -speedY, 16, 0, 0, 0L, -1, fromPlayer, 1));
            break;
         case 3:
            group.addElement(new Track(3, x, groundY, -spreadX >> 1, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, spreadX >> 1, -speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, spreadX << 2, -speedY, -64, 0, 0, 0L, -1, fromPlayer, 1));
            group.addElement(new Track(3, x, groundY, -spreadX << 2, -speedY, 64, 0, 0, 0L, -1, fromPlayer, 1));
         }

         spawned = true;
         break;
      }
      case 4: {
         int activeLarge = countActive(4);
         int activeSplit = countActive(6);
         int activeSingle = countActive(0);
         if(activeLarge == 0 && activeSplit == 0 && activeSingle == 0) {
            int groundY = findGround(4, x, y);
            int speedY = Tables.riseSpeed[difficulty];
            int offset = player.getBodyWidth() >> 3;
            // Side 3 marks the left shot and side 2 the right one; the follow-up branch below
            // relies on these values.
            group.addElement(new Track(4, x - offset, groundY, 0, -speedY, 0, 0, 1, 0L, 3, fromPlayer, 1));
            group.addElement(new Track(4, x + offset, groundY, 0, -speedY, 0, 0, 1, 0L, 2, fromPlayer, 1));
            spawned = true;
         } else if(activeSplit == 0 && activeSingle == 0) {
            // Takes over the pair of type 4 shots still in play and adds follow-up shots where they are.
            int halfWidth = player.getBodyWidth() >> 1;
            Vector found = null;
            int leftX = -1;
            int rightX = -1;
            int hitY = 0;

            for(int i = 0; i < items.size(); ++i) {
               found = (Vector)items.elementAt(i);

               for(int j = 0; j < found.size(); ++j) {
                  Track track;
                  if((track = (Track)found.elementAt(j)).getType() == 4 && ((Entity)track).visible && track.isActive()) {
                     if(track.side == 3) {
                        leftX = track.getPosX();
                        hitY = track.getPosY();
                     } else if(track.side == 2) {
                        rightX = track.getPosX();
                        hitY = track.getPosY();
                     }

                     spawned = true;
                  }
               }

               if(spawned) {
                  items.removeElementAt(i);
                  break;
               }
            }

            // found is the group the loop stopped on; if no visible, active type 4 shot turned up,
            // spawned stays false and nothing is added.
            if(spawned && found != null) {
               group = found;
               if(level >= 1) {
                  if(rightX != -1) {
                     int speedX = Tables.diagonalSpeed[difficulty];
                     int speedY = -Tables.diagonalSpeed[difficulty];
                     group.addElement(new Track(6, rightX, hitY, speedX, speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
                  }

                  if(leftX != -1) {
                     int speedX = -Tables.diagonalSpeed[difficulty];
                     int speedY = -Tables.diagonalSpeed[difficulty];
                     group.addElement(new Track(6, leftX, hitY, speedX, speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
                  }
               }

               if(level >= 2) {
                  // Midpoint of the two sides when both were found, else whichever side exists:
                  // leftX 100 and rightX 300 give (200 >> 1) + 100 = 200. Subtraction binds before
                  // the shift.
                  int centerX = rightX != -1 && leftX != -1 ? (rightX - leftX >> 1) + leftX : rightX != -1 ? rightX : leftX;
                  // A level of 2 or more also adds one straight rising shot from the point between
                  // the sides.
                  int speedY = -Tables.riseSpeed[difficulty];
                  group.addElement(new Track(0, centerX, hitY, 0, speedY, 0, 0, 0, 0L, -1, fromPlayer, 0));
               }

               if(level >= 3) {
                  if(rightX != -1) {
                     int speedX = Tables.diagonalSpeed[difficulty];
                     int speedY = -Tables.diagonalSpeed[difficulty];
                     // A level of 3 or more adds a second diagonal shot a quarter body width
                     // further out on each side.
                     group.addElement(new Track(6, rightX + (halfWidth >> 1), hitY, speedX, speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
                  }

                  if(leftX != -1) {
                     int speedX = -Tables.diagonalSpeed[difficulty];
                     int speedY = -Tables.diagonalSpeed[difficulty];
                     group.addElement(new Track(6, leftX - (halfWidth >> 1), hitY, speedX, speedY, 0, 0, 0, 0L, -1, fromPlayer, 1));
                  }
               }
            }
         }
         break;
      }
      case 5: {
         int active = countActive(5);
         int count = 0;
         if(active == 0) {
            switch(level) {
            case 0:
               count = 1;
               break;
            case 1:
               count = 2;
               break;
            case 2:
               count = 3;
               break;
            case 3:
               count = 4;
            }

            int groundY = findGround(5, x, y);
            int speedY = -Tables.riseSpeed[difficulty];
            // The level sets the last argument to 1 to 4 for this single shot.
            group.addElement(new Track(5, x, groundY, 0, speedY, 0, 0, 0, 0L, -1, fromPlayer, count));
            spawned = true;
         }
         break;
      }
      case 6: {
         int activeSplit = countActive(6);
         int activeSingle = countActive(0);
         if(activeSplit == 0 && activeSingle == 0) {
            int quarterWidth = player.getBodyWidth() >> 2;
            int spread = 0;
            switch(level) {
            case 0:
               spread = 0;
               break;
            case 1:
               spread = 1;
               break;
            case 2:
               spread = 2;
               break;
            case 3:
               spread = 3;
            }

            // Ground is probed a quarter body width to each side of x, but both diagonal shots
            // start at x itself.
            int groundY = findGround(6, x - quarterWidth, y);
            int speedX = Tables.diagonalSpeed[difficulty];
            int speedY = -speedX;
            group.addElement(new Track(6, x, groundY, speedX, speedY, 0, 0, spread, 0L, -1, fromPlayer, 1));
            int mirroredSpeedX = -speedX;
            int otherGroundY = findGround(6, x + quarterWidth, y);
            group.addElement(new Track(6, x, otherGroundY, mirroredSpeedX, speedY, 0, 0, spread, 0L, -1, fromPlayer, 1));
            int centerGroundY = findGround(0, x, y);
            int riseSpeed = -Tables.riseSpeed[difficulty];
            group.addElement(new Track(0, x, centerGroundY, 0, riseSpeed, 0, 0, 0, 0L, -1, fromPlayer, 0));
            spawned = true;
         }
         break;
      }
      default:
         break;
      }

      if(spawned) {
         items.addElement(group);
      }

      return spawned;
   }

   private static int countActive(int type) {
      int count = 0;

      for(int i = 0; i < items.size(); ++i) {
         Vector group = (Vector)items.elementAt(i);

         for(int j = 0; j < group.size(); ++j) {
            Entity entity;
            // Only visible shots count. Every element of items must be a Vector of Track, since
            // each entry is cast without a check.
            if((entity = (Track)group.elementAt(j)).getType() == type && entity.visible) {
               ++count;
            }
         }
      }

      return count;
   }

   // Steps down from above the player in tile-sized steps until a solid tile or the target height is reached.
   private static int findGround(int type, int x, int y) {
      int probeY = y - player.getBodyHeight();
      int targetY = y;
      // Type 3 stops half a body height above y instead of at y.
      if(type == 3) {
         targetY = y - (player.getBodyHeight() >> 1);
      }

      boolean done = false;

      do {
         // The first tile checked is one step below the start, not the start itself. Body height
         // 1024 and y 2000 probe 1488 and then 2000; a solid tile at 1488 gives 1488 / 512 * 512 =
         // 1024, the top of that tile.
         if(probeY + 512 < targetY) {
            probeY += 512;
         } else {
            probeY = targetY;
            done = true;
         }

         short tile = (short)screen2.getLayer(0).getTile(x, probeY);
         if(screen2.getLayer(0).isSolid(tile)) {
            done = true;
            probeY = probeY / 512 * 512;
         }
      } while(!done);

      return probeY;
   }

   public static void addHit(int x, int y, int kind) {
      GameState.Hit hit;
      (hit = new GameState.Hit()).x = x;
      hit.y = y;
      hit.kind = kind;
      // hits must already exist; unlike hazards and effects2 it is not created here.
      hits.addElement(hit);
   }

   public static void cacheFrame(Images source, int col, int row) {
      if(effects2 == null) {
         effects2 = new Vector();
      }

      effects2.addElement(new GameState.CachedFrame(source, col, row));
   }

   public static Image findCachedFrame(int col, int row) {
      // Needs cacheFrame to have run at least once, since effects2 is created there. The first
      // frame matching col and row is returned.
      for(int i = 0; i < effects2.size(); ++i) {
         GameState.CachedFrame frame;
         if((frame = (GameState.CachedFrame)effects2.elementAt(i)).col == col && frame.row == row) {
            return frame.image;
         }
      }

      return null;
   }

   // Firing is allowed again once half the cooldown is left; a new cooldown starts only after the old one ran out.
   private static boolean canFire(int cooldown, int slot) {
      switch(slot) {
      case 1:
         // Refused only while more than half the cooldown is left: cooldown 400 and cooldown1 1000
         // refuse at clock 799 and allow from 800. The deadline is not moved while it is still
         // running.
         if(cooldown1 - (cooldown >> 1) > clock) {
            return false;
         }

         if(clock > cooldown1) {
            cooldown1 = clock + (long)cooldown;
            return true;
         }

         return true;
      case 2:
         if(cooldown2 - (cooldown >> 1) > clock) {
            return false;
         }

         if(clock > cooldown2) {
            cooldown2 = clock + (long)cooldown;
            return true;
         }

         return true;
      default:
         // Slots other than 1 and 2 can never fire.
         return false;
      }
   }

   private static class Hit {
      public int x;
      public int y;
      public int kind;

   }

   private static class CachedFrame {
      public Image image;
      public int row;
      public int col;

      CachedFrame(Images source, int col, int row) {
         int width = TileRenderer.scaleUnits(512);
         int height = TileRenderer.scaleUnits(512);
         this.image = Image.createImage(width, height);
         Graphics graphics = this.image.getGraphics();
         int sheetWidth;
         // A sheet 28 tiles wide holds every column; a narrower one serves columns from 15 on with transform 2.
         if((sheetWidth = source.getImageWidth(0)) == width * 28) {
            // col and row start at 1. The sheet is shifted so the wanted tile lands at the origin:
            // col 3 with a 16-pixel tile shifts by -32.
            source.drawImage(graphics, 0, -(col - 1) * width, -(row - 1) * height, 0);
         } else if(col < 15) {
            source.drawImage(graphics, 0, -(col - 1) * width, -(row - 1) * height, 0);
         } else {
            // On a narrow sheet col 15 reads sheet column 1, col 16 reads column 2, and so on.
            source.drawImage(graphics, 0, -(col - 15) * width, -(row - 1) * height, 2);
         }

         this.row = row;
         this.col = col;
      }
   }
}

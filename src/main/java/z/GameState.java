package z;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;
import z.playw.pang.Mid$1;

public final class GameState extends Canvas {
   public static TileRenderer screen = null;
   public static TileMap screen2 = null;
   public static int hintFlag = 0;
   public static Spawner player;
   public static Vector effects;
   public static Vector queue;
   public static Vector items;
   public static Vector bonuses;
   public static Vector spawnList = null;
   public static Vector hits;
   public static Vector particles;
   public static Vector hazards;
   public static Sprite[] colorSprites = null;
   public static Sprite cursor = null;
   public static Sprite achievementsSprite = null;
   public static Sprite background2 = null;
   public static Sprite indexSprite = null;
   public static Sprite hero = null;
   public static Sprite[] hudSprites = null;
   public static Sprite bgSprite = null;
   public static Sprite blocksSprite = null;
   public static Sprite frameSprite = null;
   public static Sprite blocks3Sprite = null;
   public static Sprite[] ballSpritesB = null;
   public static Sprite[] ballSprites = null;
   public static Sprite eballsSprite = null;
   public static Sprite[] ballFxSprites = null;
   public static Sprite[] hexFxSprites = null;
   public static Sprite[] hexagonSprites = null;
   public static Sprite hud = null;
   public static Sprite arrow = null;
   public static Sprite progressSprite = null;
   public static Sprite layerTitle = null;
   public static Sprite button = null;
   public static Sprite fieldSprite = null;
   public static int menuIndex = 0;
   public static int difficulty = 1;
   public static int ballsLeft;
   public static int lives;
   public static int selectedIndex;
   public static int comboLevel;
   public static int frameIndex;
   public static int[] bonusWeights = null;
   public static int[] bonusTimes;
   public static int[] shotWeights;
   public static Dialog dialog2 = null;
   public static Dialog dialogB = null;
   public static byte state = -1;
   public static byte nextState = -1;
   public static byte mode2 = -1;
   public static int currentState = 0;
   public static byte inputMode = 0;
   public static boolean firstRun = false;
   public static byte subState = 0;
   public static byte defaultAction = -1;
   private int[] barWidths = new int[2];
   private int[] barOffsets = new int[2];
   /**
    * ARGB value: opaque green.
    */
   public static int glowColor = -16711936;
   public static int[][] glowBuffers = new int[2][];
   public static int[] pixelBuffer;
   public static Image background;
   public static int centerX;
   public static int centerY;
   public static int bufferHeight;
   public static int bufferWidth;
   public static int offsetX2;
   public static int offsetY;
   public static long fadeStartTime;
   public static int phase = 0;
   /**
    * ARGB value: opaque black.
    */
   public static int backgroundColor = -16777216;
   public static int textColor = -6951677;
   public static String[] strings = null;
   public static final byte[] checkpointIndexes = new byte[]{(byte)1, (byte)3, (byte)7, (byte)11, (byte)15, (byte)17, (byte)18};
   public static final byte[] cellStates = new byte[18];
   public static int[] costs = new int[11];
   public static int tick = 0;
   public static int counter = 0;
   public static int cellProgress = 0;
   public static int doneCount = 0;
   public static boolean cleared = false;
   public static boolean finished = false;
   public static int score = 0;
   public static int hoverIndex = -1;
   public static int bonusTimer = 0;
   public static int animationTick = 0;
   public static int elapsed = 0;
   public static long lastTapTime = 0L;
   public static long lastFrameMillis = 0L;
   public static long nextBonusMillis = 0L;
   public static int cursorIndex = -1;
   public static int dragDistance = 0;
   public static int cellX;
   /**
    * Replaced by initFrameTable when difficulty is 0 or 1.
    */
   public static int[] ballDelays = new int[]{2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10};
   public static int[] statCounters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Each row is {done flag, progress, target, fourth value}; see advanceUnlock.
    */
   public static int[][] rankTable = new int[][]{{0, 0, 5, 5}, {0, 0, 11, 6}, {0, 0, 18, 7}, {0, 0, 1, 9}, {0, 0, 3, 10}, {0, 0, 5, 11}, {0, 0, 50000, 1}, {0, 0, 100000, 2}, {0, 0, 200000, 3}, {0, 0, 20, 13}, {0, 0, 50, 14}, {0, 0, 100, 15}};
   public static byte lastSoundKey = (byte)-1;
   public static byte menuMusic;
   public static byte gameMusic;
   public static byte alternateMenu;
   public static byte deadMusic;
   public static boolean[] flags = new boolean[6];
   public static Image selectImage = null;
   public static Image frameImage = null;
   public static int cellY;
   public static int frameHeight;
   public static Image cellImageOff = null;
   public static Image cellImageOn = null;
   public static Image bigImage = null;
   public static Image cursorImage = null;
   public static int cameraX;
   public static int cameraY;
   public static int cursorX;
   public static int cursorY;
   public static Sprite backdrop = null;
   public static Overlay dialog = null;
   public static Image[] logoImages = null;
   public static Image[] icons = null;
   /**
    * Kept in step with fontStyles; each pair builds one entry of fonts.
    */
   public static final String[] fontNames = new String[]{"bigfont", "smallfont", "bigfont", "smallfont", "smallfont2", "smallfont2"};
   public static final int[] fontStyles = new int[]{0, 0, 1, 1, 0, 1};
   public static TextLayout[] fonts = null;
   public static int mode;
   public static int[][] bestTimes = (int[][])null;
   /**
    * This table, blockVariants and specialFlags each have 54 entries; the first two are indexed by
    * tick.
    */
   public static final int[] ballColorIndexes = new int[]{1, 0, 2, 0, 2, 1, 1, 2, 2, 0, 1, 2, 0, 1, 2, 1, 2, 1, 0, 2, 1, 1, 2, 2, 1, 2, 2, 0, 1, 2, 1, 2, 1, 2, 2, 1, 0, 2, 1, 0, 2, 1, 0, 1, 2, 0, 1, 2, 1, 0, 2, 0, 1, 1};
   public static final int[] blockVariants = new int[]{1, 0, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 2, 0, 1, 0, 1, 2, 2, 1, 2, 0, 1, 2, 1, 2, 0, 2, 1, 0, 1, 2, 0, 2, 1, 0, 1, 0, 2, 0, 1, 2, 0, 2, 2, 2, 1, 0, 0, 0, 0};
   public static final int[] specialFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0};
   public static final int[] masks = new int[]{31, 15, 7, 3, 1};
   public static long lastPollMillis = 0L;
   public static long lastRepaintMillis = 0L;
   public static int textLength = 0;
   public static int lastKey = -1;
   public static int keyPresses = 0;
   public static int caretPos = 0;
   public static int scrollPos = 0;
   public static int textX = 0;
   public static int textY = 0;
   public static T9InputBuffer input = new T9InputBuffer("A^B^C^D^E^F^G^H^I^J^K^L^M^N^O^P^Q^R^S^T^U^V^W^X^Y^Z", true, 1);
   public static boolean inTurn = true;
   /**
    * Per-slot ages: 0 is inactive and 1 is newest. They are maintained by pushSlot and popSlot.
    */
   public static int[] slotTimers = new int[]{0, 0, 0, 0, 0};
   public static final char[] defaultLayout = new char[]{'2', '8', '4', '6', '5'};
   public static char[] saveNameChars;
   public static char[] digitChars;
   public static byte endReason = 0;
   public static long animTime = 0L;
   private boolean spritesLoaded;
   public static byte leftSoftKeyMode = 0;
   public static byte nextFlag = 0;
   public static int menuOffset;
   public static boolean saved;
   public static short[] stageIndexes = new short[]{0, 7, 9, 8, 19, 11, 6, 24, 70, 140, 166, 141, 151, 63, 68, 6, 11, 69, 43, 234, 243, 47};
   public static short[][] levelLayouts = new short[][]{{6, 7, 140, 12, 19, 22, 34}, {8, 9, 138}, Mid.extraLayout, {29, 30}, {20, 21, 166, 234, 243}, new short[0], {58, 59}, {25, 26, 19, 8, 27}, new short[0], {11, 151}, new short[0], new short[0], new short[0], {65, 64}, new short[0], {62, 61}, {58, 59}, {72, 73, 74, 75, 76, 77}, new short[0]};
   public static int[] stateStack = new int[66];
   public static int popupIndex = -1;
   public static Image[] bgImages = null;
   public static int[] popupBounds = new int[4];
   public static int loadStep = 0, loadTotal = 0;
   public static boolean loading = false;
   private Vector eventQueue = null;
   public static int menuScroll = 0;
   public static final String[] saveFileNames = new String[]{"hs197", "gd197", "st197", "ac197", "kb197"};
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static int scrollTargetX = 0;
   public static int scrollTargetY = 0;
   public static long frameStart = 0L;
   public static long frameEnd;
   public static long frameDuration;
   public static int pointerX = 0;
   public static int pointerY = 0;
   private static int pendingSound;
   private static int pendingMusic;
   private static int bounceFrames = 180;
   private static int shakeMax = 240;
   public boolean active;
   public static boolean blinkToggle = false;
   public static long clock = 0L;
   public static long popupStartTime = 0L;
   public static long cooldown1 = 0L;
   public static long cooldown2 = 0L;
   public static long scrollOffset = 0L;
   public static long deadlineMillis;
   public static long timeoutMillis = 3000L;
   public static boolean pendingDialog = false;
   public static Mid$1[] midSounds = null;
   public static int menuSelected = 0;
   private static HighScoreTable highScoreTable;
   public int level2;
   public static boolean fpsVisible = false;
   public static boolean soundEnabled = false;
   public static boolean paused = false;
   public static boolean toggleB = false;
   public static boolean endless = false;
   public static boolean gameOver = false;
   public static boolean pauseRequested = false;
   public static boolean debugOverlay = false;
   public static int pauseFrames = 0;
   public static int scoreValue = -1;
   public static int helpPage = -1;
   public static int bonusPoints = -1;
   public static int messageIndex = -1;
   public static boolean exitPending = false;
   public static boolean running = false;
   public static boolean paused2 = false;
   public static boolean busy = false;
   public static long totalElapsed = 0L;
   public static long lastFrameTime;
   public static int accumulatedTime;

   /**
    * Advances one row of rankTable, whose columns are: done flag, progress, target, and a fourth
    * value not read here. A row is changed only while its done flag is 0, so a finished row is
    * never changed again. Rows 6 to 8 are score goals: once score reaches the target, progress
    * jumps straight to it. Every other call adds 1, capped at the target. For example, row 0 goes
    * 4 to 5 and stops at 5.
    */
   public static void advanceUnlock(int index) {
      if (rankTable[index][0] == 0) {
         if (index == 6 && score >= 50000) {
            rankTable[index][1] = 50000;
         } else if (index == 7 && score >= 100000) {
            rankTable[index][1] = 100000;
         } else if (index == 8 && score >= 200000) {
            rankTable[index][1] = 200000;
         } else {
            rankTable[index][1] = Math.min(rankTable[index][1] + 1, rankTable[index][2]);
         }

         // Reaching the target sets the done flag, which freezes the row.
         if (rankTable[index][1] == rankTable[index][2]) {
            rankTable[index][0] = 1;
         }
      }

   }

   public GameState() {
      new Random();
      this.active = false;
      this.level2 = 0;
      this.setFullScreen(true);
      clearSlots();
      // State 0 is queued before the first state check, so that check sees it.
      queueState((byte)0);
      this.checkStateChange();
   }

   private void setFullScreen(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   public static final void clearSlots() {
      for(int i = 0; i < slotTimers.length; ++i) {
         slotTimers[i] = 0;
      }

   }

   // Ages every active slot and marks the given one as the newest.
   private static void pushSlot(byte slot) {
      // slotTimers holds ages: 0 is inactive, 1 is newest, and larger numbers are older. Every
      // active slot ages first, so the pushed slot ends up at 1. If it was already active, its old
      // age is simply overwritten.
      for(int i = 0; i < slotTimers.length; ++i) {
         if (slotTimers[i] > 0) {
            ++slotTimers[i];
         }
      }

      slotTimers[slot] = 1;
   }

   public static final void popSlot(byte slot) {
      int age;
      // Removing a slot closes the gap by moving only the slots older than it back one step. This
      // keeps active ages running 1..n with no holes. Popping an inactive slot changes nothing.
      if ((age = slotTimers[slot]) > 0) {
         slotTimers[slot] = 0;

         for(int i = 0; i < slotTimers.length; ++i) {
            if (slotTimers[i] > age) {
               --slotTimers[i];
            }
         }
      }

   }

   // Slot 4 wins outright; otherwise the most recently pushed active slot, or -1.
   public static final int findLowestSlot() {
      int found = -1;
      // 100 is only a starting bound, and ages stay far below it with five slots. Ties cannot
      // happen because pushSlot and popSlot keep ages distinct.
      int lowest = 100;
      if (slotTimers[4] > 0) {
         return 4;
      } else {
         for(int i = 0; i < slotTimers.length; ++i) {
            if (slotTimers[i] < lowest && slotTimers[i] > 0) {
               lowest = slotTimers[i];
               found = i;
            }
         }

         return found;
      }
   }

   private void tickRepaint() {
      // Repaints only while a load is running. serviceRepaints forces the paint to finish now, so
      // the progress bar moves even though loading blocks this thread.
      if (loading) {
         loadStep++;
         this.repaint();
         serviceRepaints();
      }

      System.currentTimeMillis();
   }

   private static void loadZedSprite() {
      loading = true;
      loadTotal = 2;
      loadStep = 0;
      background = ResourceLoader.getInstance().loadImage("zed.png");
      bufferHeight = background.getHeight();
      bufferWidth = background.getWidth();
      offsetX2 = bufferWidth >> 1;
      offsetY = bufferHeight >> 1;
      // Centres the image on the point (160,120). For example, a 100x60 image gives centerX 110
      // and centerY 90.
      centerX = 160 - (bufferWidth >> 1);
      centerY = 120 - (bufferHeight >> 1);
      loading = false;
   }

   private static void releaseZedSprite() {
      background = null;
      glowBuffers = (int[][])null;
      pixelBuffer = null;
   }

   private void loadMainSprites() {
      // Guarded by spritesLoaded, so calling it twice loads nothing the second time; unloadSprites
      // clears the flag.
      if (!this.spritesLoaded) {
         loading = true;
         loadTotal = 13;
         loadStep = 0;
         this.tickRepaint();
         achievementsSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("achievements", false), 0, 1, true, false, "achievements");
         this.tickRepaint();
         selectImage = ResourceLoader.getInstance().loadImage("sel.png");
         this.tickRepaint();
         button = new Sprite(ResourceLoader.getInstance().loadSpriteData("ui", false), 0, 1, true, false, "ui");
         Overlay.load();
         frameImage = ResourceLoader.getInstance().loadImage("map.png");
         // cellY takes the image width and frameHeight takes its height, under the names as they
         // stand.
         cellY = frameImage.getWidth();
         frameHeight = frameImage.getHeight();
         this.tickRepaint();
         cellImageOff = ResourceLoader.getInstance().loadImage("point.png");
         this.tickRepaint();
         cursorImage = ResourceLoader.getInstance().loadImage("shop.png");
         this.tickRepaint();
         cellImageOn = ResourceLoader.getInstance().loadImage("locked.png");
         this.tickRepaint();
         bigImage = ResourceLoader.getInstance().loadImage("sship.png");
         this.tickRepaint();
         ballSprites = new Sprite[2];
         hexagonSprites = new Sprite[1];
         // Both entries load the same "balls" data and differ only in palette, 1 and 3. Each has
         // its own build step because the palette is set before building.
         ballSprites[0] = new Sprite(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
         ballSprites[0].setPalette(1);
         ballSprites[0].build();
         ballSprites[1] = new Sprite(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
         ballSprites[1].setPalette(3);
         ballSprites[1].build();
         this.tickRepaint();
         hexagonSprites[0] = new Sprite(ResourceLoader.getInstance().loadSpriteData("hexagon", false), 0, 1, true, false);
         hexagonSprites[0].setPalette(1);
         hexagonSprites[0].build();
         this.tickRepaint();
         eballsSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("eballs", false), 0, 1, true, false, "eballs");
         this.tickRepaint();
         colorSprites = new Sprite[4];

         for(int i = 0; i < colorSprites.length; ++i) {
            colorSprites[i] = new Sprite(ResourceLoader.getInstance().loadSpriteData(Tables.colorSpriteNames[i], false), 0, 1, true, false, Tables.colorSpriteNames[i]);
         }

         this.tickRepaint();
         background2 = new Sprite(ResourceLoader.getInstance().loadSpriteData("items", false), 0, 1, true, false, "items");
         this.tickRepaint();
         indexSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("player", false), 0, 1, true, false, "player");
         progressSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("shop", false), 0, 1, true, false, "shop");
         this.tickRepaint();
         this.spritesLoaded = true;
         loading = false;
      }
   }

   /**
    * System.gc runs after the references are cleared so the image memory can be reclaimed before
    * the next load.
    */
   private void unloadSprites() {
      if (this.spritesLoaded) {
         frameImage = null;
         cellImageOff = null;
         cellImageOn = null;
         bigImage = null;
         cursorImage = null;
         indexSprite = null;
         progressSprite = null;
         achievementsSprite = null;
         ballSpritesB = null;
         eballsSprite = null;
         hexFxSprites = null;
         colorSprites = null;
         dialog = null;
         Overlay.unload();
         System.gc();
         this.spritesLoaded = false;
      }

   }

   private void loadUiBars() {
      // fonts follows fontNames and fontStyles entry by entry, so the three arrays must keep the
      // same length and order.
      fonts = new TextLayout[6];

      for(int i = 0; i < fonts.length; ++i) {
         fonts[i] = new TextLayout(ResourceLoader.getInstance().loadSpriteData(fontNames[i], false), 0, fontNames[i]);
         fonts[i].setStyle(fontStyles[i]);
         fonts[i].prepare();
         this.tickRepaint();
      }

      // Entries 0 and 2 are the two bigfont styles and are drawn with spacing -1. Entries 4 and 5
      // are the smallfont2 styles and get spacing 0.
      fonts[2].spacing = -1;
      fonts[0].spacing = -1;
      fonts[5].spacing = 0;
      fonts[4].spacing = 0;
   }

   private static void allocateArrays() {
      shotWeights = new int[15];
      bonusWeights = new int[5];
      bonusTimes = new int[5];
   }

   /**
    * The sprite file and the palette both come from one index: the file is "bg" plus (index/3 +
    * 1), and the palette is index % 3. For example, index 4 gives "bg2" with palette 1.
    */
   private static void loadBackground(int index) {
      bgSprite = null;
      bgSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData(new StringBuffer().append("bg").append(index / 3 + 1).toString(), false), 0, 1, true, false);
      bgSprite.setPalette(index % 3);
   }

   private void startLevel(boolean flag) {
      // The weight and time arrays are allocated fresh before the map loads, so values from the
      // previous level never carry over.
      allocateArrays();
      screen2 = null;
      screen2 = new TileMap((byte)1, (byte)1);
      screen2.loadMap("level", tick);
      this.tickRepaint();
      screen2.setLayer(0, "blocks");
      screen2.updateLayer(0, "codes.bin");
      this.tickRepaint();
      // In mode 1 every level uses background 0; otherwise the level number tick picks it.
      loadBackground(mode == 1 ? 0 : tick);
      this.tickRepaint();
      screen = new TileRenderer();
      screen.render(flag);
      // bgSprite is dropped once render has run; loadBackground loads it again for each level.
      bgSprite = null;
   }

   private void loadLevelSprites() {
      blocksSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("blocks2", false), 0, 1, true, false);
      blocksSprite.setPalette(blockVariants[tick]);
      frameSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("frame", false), 0, 1, true, false);
      blocks3Sprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("blocks3", false), 0, 1, true, false);
      ballSprites = new Sprite[2];
      hexagonSprites = new Sprite[1];
      ballSprites[0] = new Sprite(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSprites[0].setPalette(1);
      ballSprites[0].build();
      ballSprites[1] = new Sprite(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSprites[1].setPalette(3);
      ballSprites[1].build();
      this.tickRepaint();
      hexagonSprites[0] = new Sprite(ResourceLoader.getInstance().loadSpriteData("hexagon", false), 0, 1, true, false);
      hexagonSprites[0].setPalette(1);
      hexagonSprites[0].build();
      this.tickRepaint();
      // tick indexes the per-level tables, so it must stay below their length of 54. The colour
      // values are 0 to 2, so they never collide with entry 3, which is filled separately below.
      int colorIndex = ballColorIndexes[tick];
      // Only the entry for colorIndex and entry 3 are filled; the other entries stay null.
      // ballFxSprites and hexFxSprites hold only the colorIndex entry.
      ballSpritesB = new Sprite[4];
      ballFxSprites = new Sprite[3];
      hexFxSprites = new Sprite[3];
      ballSpritesB[colorIndex] = new Sprite(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSpritesB[colorIndex].setPalette(colorIndex);
      ballSpritesB[colorIndex].build();
      ballFxSprites[colorIndex] = new Sprite(ResourceLoader.getInstance().loadSpriteData("ballsfx", false), 0, 1, true, false);
      ballFxSprites[colorIndex].setPalette(colorIndex);
      ballFxSprites[colorIndex].build();
      hexFxSprites[colorIndex] = new Sprite(ResourceLoader.getInstance().loadSpriteData("hexagon", false), 0, 1, true, false);
      hexFxSprites[colorIndex].setPalette(colorIndex);
      hexFxSprites[colorIndex].build();
      ballSpritesB[3] = new Sprite(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSpritesB[3].setPalette(3);
      ballSpritesB[3].build();
      this.tickRepaint();
      eballsSprite = new Sprite(ResourceLoader.getInstance().loadSpriteData("eballs", false), 0, 1, true, false, "eballs");
      this.tickRepaint();
      hudSprites = new Sprite[2];
      hudSprites[0] = new Sprite(ResourceLoader.getInstance().loadSpriteData("hud", false), 0, 1, true, false, "hud");
      this.tickRepaint();
      colorSprites = new Sprite[4];

      for(int i = 0; i < colorSprites.length; ++i) {
         colorSprites[i] = new Sprite(ResourceLoader.getInstance().loadSpriteData(Tables.colorSpriteNames[i], false), 0, 1, true, false, Tables.colorSpriteNames[i]);
      }

      this.tickRepaint();
      cursor = new Sprite(ResourceLoader.getInstance().loadSpriteData("guns", false), 0, 1, true, false, "guns");
      this.tickRepaint();
      hero = new Sprite(ResourceLoader.getInstance().loadSpriteData("shield", false), 0, 1, true, false, "shield");
      this.tickRepaint();
      // hud and arrow share one sprite sheet chosen by difficulty and differ only in palette.
      // difficulty must be a valid index into difficultySpriteNames.
      hud = new Sprite(ResourceLoader.getInstance().loadSpriteData(Tables.difficultySpriteNames[difficulty], false), 0, 1, true, false, Tables.difficultySpriteNames[difficulty]);
      hud.setPalette(0);
      hud.build();
      arrow = new Sprite(ResourceLoader.getInstance().loadSpriteData(Tables.difficultySpriteNames[difficulty], false), 0, 1, true, false, Tables.difficultySpriteNames[difficulty]);
      arrow.setPalette(1);
      arrow.build();
   }

   /**
    * Level resources are cleared so the garbage collector can reclaim them before the next level
    * loads.
    */
   private static void releaseLevelSprites() {
      if (spawnList != null) {
         spawnList.removeAllElements();
         spawnList = null;
      }

      screen2 = null;
      colorSprites = null;
      cursor = null;
      hero = null;
      hud = null;
      arrow = null;
      hudSprites = null;
      ballSpritesB = null;
      eballsSprite = null;
      ballFxSprites = null;
      hexFxSprites = null;
      TileRenderer.release();
      screen = null;
      // The state value 7 is reset to -1 after its level resources are released.
      if (currentState == 7) {
         currentState = -1;
      }

      System.gc();
   }

   private static void initFrameTable() {
      // Only difficulties 0 and 1 replace the table. Any other value keeps whatever ballDelays
      // already holds. Both tables have 36 entries in a repeating pattern of three.
      if (difficulty == 0) {
         int[] delays = new int[]{5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15};
         ballDelays = delays;
      } else if (difficulty == 1) {
         int[] delays = new int[]{2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10};
         ballDelays = delays;
      }

   }

   /**
    * The delay table is chosen first, then state 3 is queued, and only then are the counters
    * reset.
    */
   private final void resetLevel() {
      initFrameTable();
      queueState((byte)3);
      resetCounters();
   }

   public static void log(String message) {
      System.out.println(message);
   }

   /**
    * The queue is created on first use. Each entry captures the time and both values in an
    * anonymous object.
    */
   public final void queueEvent(long when, int firstValue, int secondValue) {
      if (this.eventQueue == null) {
         this.eventQueue = new Vector();
      }

      this.eventQueue.addElement(new Object() {
         public long time;
         public int second;
         public int first;

         {
            this.time = when;
            this.second = secondValue;
            this.first = firstValue;
         }
      });
   }

}

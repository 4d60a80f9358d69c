package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.game.playw.pang.LinkEntry;
import app.game.playw.pang.Mid;


/**
 * Game canvas: key handling, menu commands, the frame loop and its timing, drawing, scene setup
 * and saving. Nearly all game state lives in static fields shared across the game, and painting
 * reads them directly. Each frame is dispatched on state for screen transitions and on subState
 * for play, so only one game can be live at a time.
 */
public final class GameState extends Canvas {

   public static TileRenderer screen = null;
   public static TileMap tileMap = null;
   public static int timeLimit = 0;
    public static Player player;
    public static Vector balls;
   public static Vector queue;
    public static Vector shotGroups;
    public static Vector bonuses;
   public static Vector hiddenItems;
    public static Vector particles;
   public static Vector hazards;
   public static Images[] bonusSprites = null;
   public static Images gunsSprite = null;
   public static Images achievementsSprite = null;
   public static Images itemsSprite = null;
   public static Images cardSprite = null;
   public static Images shieldSprite = null;
   public static Images[] hudSprites = null;
   public static Images bgSprite = null;
   public static Images blocksSprite = null;
   public static Images frameSprite = null;
   public static Images blocks3Sprite = null;
   public static Images[] ballSpritesB = null;
   public static Images[] ballSprites = null;
   public static Images eballsSprite = null;
   public static Images[] ballFxSprites = null;
   public static Images[] hexFxSprites = null;
   public static Images[] hexagonSprites = null;
   public static Images playerSprite = null;
   public static Images boostedPlayerSprite = null;
   public static Images shopSprite = null;
   public static Images spiralSprite = null;
   public static Images button = null;
   public static Images tutorialSprite = null;
   public static int tutorialPage = 0;
   public static int difficulty = 1;
    public static int ballsLeft;
    public static int lives;
   public static int shownLives;
   public static int comboLevel;
   public static int frameIndex;
   public static int[] bonusWeights = null;
   public static int[] bonusTimes;
   public static int[] pickupWeights;
   public static PageScreen pageScreen = null;
   public static PageScreen pauseScreen = null;
   public static byte state = -1;
   public static byte previousState = -1;
   public static byte requestedState = -1;
   public static int currentState = 0;
   public static byte inputMode = 0;
   public static boolean firstRun = false;
   public static byte subState = 0;
   public static byte pausedSubState = -1;
   private int[] barWidths = new int[2];
   private int[] barOffsets = new int[2];
   /**
    * ARGB value: opaque green.
    */
   public static int glowColor = -16711936;
   public static int[][] glowBuffers = new int[2][];
    public static int[] pixelBuffer;
    public static Image background;
    public static int imageLeft;
    public static int imageTop;
    public static int bufferHeight;
    public static int bufferWidth;
    public static int halfImageWidth;
    public static int halfImageHeight;
    public static long fadeStartTime;
   public static int phase = 0;
   /**
    * ARGB value: opaque black.
    */
   public static int backgroundColor = -16777216;
   public static int ringColor = -6951677;
   public static String[] strings = null;
   public static final byte[] checkpointIndexes = new byte[]{(byte)1, (byte)3, (byte)7, (byte)11, (byte)15, (byte)17, (byte)18};
   public static final byte[] cellStates = new byte[18];
   public static int[] upgradeLevels = new int[11];
   public static int levelIndex = 0;
   public static int stage = 0;
   public static int cellProgress = 0;
   public static int doneCount = 0;
   public static boolean tutorialSeen = false;
   public static boolean finished = false;
   public static int score = 0;
   public static int hoverIndex = -1;
   public static int timeBonus = 0;
   public static int finalTimeLeft = 0;
   public static int coins = 0;
   public static long playTime = 0L;
   public static long lastFrameMillis = 0L;
   public static long nextBonusMillis = 0L;
   public static int shownTime = -1;
   public static int timeLeft = 0;
    public static int shopItem;
   /**
    * Replaced by initUpgradePrices when difficulty is 0 or 1.
    */
   public static int[] upgradePrices = new int[]{2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10};
   public static int[] statCounters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Each row is {done flag, progress, target, fourth value}; see advanceAchievement.
    */
   public static int[][] achievements = new int[][]{{0, 0, 5, 5}, {0, 0, 11, 6}, {0, 0, 18, 7}, {0, 0, 1, 9}, {0, 0, 3, 10}, {0, 0, 5, 11}, {0, 0, 50000, 1}, {0, 0, 100000, 2}, {0, 0, 200000, 3}, {0, 0, 20, 13}, {0, 0, 50, 14}, {0, 0, 100, 15}};
   public static byte lastSoundKey = (byte)-1;
    public static byte menuMusic;
   public static byte gameMusic;
    public static byte confirmMusic;
   public static byte deadMusic;
   public static boolean[] looping = new boolean[6];
   public static Image selectImage = null;
   public static Image mapImage = null;
   public static int mapWidth;
   public static int mapHeight;
   public static Image cellImageOff = null;
   public static Image cellImageOn = null;
   public static Image shipImage = null;
   public static Image handImage = null;
   public static int cameraX;
   public static int cameraY;
    public static int cursorX;
    public static int cursorY;
   public static Images backdrop = null;
   public static Overlay overlay = null;
   public static Image[] logoImages = null;
   public static Image[] winImages = null;
   /**
    * Kept in step with fontStyles; each pair builds one entry of fonts.
    */
   public static final String[] fontNames = new String[]{"bigfont", "smallfont", "bigfont", "smallfont", "smallfont2", "smallfont2"};
   public static final int[] fontStyles = new int[]{0, 0, 1, 1, 0, 1};
   public static TextLayout[] fonts = null;
    public static int mode;
   public static int[][] topScores = null;
   /**
    * This table, blockVariants and specialFlags each have 54 entries; the first two are indexed by
    * levelIndex.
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
   public static boolean acceptingKeys = true;
   /**
    * Per-slot ages: 0 is inactive and 1 is newest. They are maintained by pushSlot and popSlot.
    */
   public static int[] slotAges = new int[]{0, 0, 0, 0, 0};
   public static final char[] defaultLayout = new char[]{'2', '8', '4', '6', '5'};

	public static char[] keyLayout = null;
    public static char[] editedLayout;
   public static byte softKeyState = 0;
   public static long softKeyTime = 0L;
   private boolean spritesLoaded;
   public static byte leftSoftKeyMode = 0;
   public static byte rightSoftKeyMode = 0;
   public static int menuOffset;
   public static boolean sceneWithOverlay;
   public static short[] sceneTitles = new short[]{0, 7, 9, 8, 19, 11, 6, 24, 70, 140, 166, 141, 151, 63, 68, 6, 11, 69, 43, 234, 243, 47};
   public static short[][] menuLayouts = new short[][]{{6, 7, 140, 12, 19, 22, 34}, {8, 9, 138}, Mid.languageLayout, {29, 30}, {20, 21, 166, 234, 243}, new short[0], {58, 59}, {25, 26, 19, 8, 27}, new short[0], {11, 151}, new short[0], new short[0], new short[0], {65, 64}, new short[0], {62, 61}, {58, 59}, {72, 73, 74, 75, 76, 77}, new short[0]};
   public static int[] sceneStack = new int[66];
   public static int popupIndex = -1;
   public static Image[] splashImages = null;
   public static int[] menuBounds = new int[4];
   public static int loadStep = 0, loadTotal = 0;
   public static boolean loading = false;
   private Vector blockBreaks = null;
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
    private static int splashHue;
    private static int splashHueStep;
   private static int splashHueMin = 180;
   private static int splashHueMax = 240;
    public boolean active;
   public static boolean blinkToggle = false;
   public static long clock = 0L;
   public static long popupStartTime = 0L;
   public static long cooldown1 = 0L;
   public static long cooldown2 = 0L;
   public static long scrollOffset = 0L;
    public static long deadlineMillis;
   public static long timeoutMillis = 3000L;
   public static boolean pausePending = false;
   public static LinkEntry[] midSounds = null;
   public static int linkIndex = 0;
   private static Board highScoreTable;
    public int chosenStage;
   public static boolean fpsVisible = false;
   public static boolean debugSound = false;
   public static boolean paused = false;
   public static boolean debugToggleB = false;
   public static boolean debugOpenStages = false;
   public static boolean debugAllCleared = false;
   public static boolean debugFinishLevel = false;
   public static boolean debugSwapDifficulty = false;
   public static int pauseFrames = 0;
   public static int debugWeaponLevel = -1;
   public static int debugItem = -1;
   public static int debugCoins = -1;
   public static int debugLanguage = -1;
   public static boolean exitPending = false;
   public static boolean running = false;
   public static boolean paused2 = false;
   public static boolean busy = false;
   public static long totalElapsed = 0L;
    public static long lastFrameTime;
    public static int accumulatedTime;
    public static Vector pickups;
    public static Vector cachedFrames = null;
    public static int level;
    public static int levelPops;
    public static int menuStyle;
    public static int sceneDepth = -1;
    public static int fpsCounter;
    public static int updateCount;
    public static int heartbeat;
    public static long fpsStamp;
    public static int hideCount;
    public static int debugOption;
    public static boolean frameUpdated;
   /**
    * Entry i equals 2^(5-i) - 1, the number of balls in a full split tree from step i. Each split
    * below step 4 makes two balls one step higher: 1 + 2 + 4 + 8 + 16 = 31 for step 0.
    */
   public static final int[] ballTreeSizes = new int[]{31, 15, 7, 3, 1};
   public static long lastSpawnMillis;
   public static long spawnIntervalMillis;
   public static int levelRows;
   public static int popsLeft;
   public static int spawnCount;
   public static int spawnTarget;
   public static int ballCap;

	public static int walkFrame;

	public static int comboCount;

	public static int comboBest;

	public static long frameDelta;

	public static int showCount;
    public static int hudY;
    public static LinkEntry[] links;
	public static short[] menuRows;
	private static Board highscores;
   public static TileRenderer renderer = null;
   private int[] coords = new int[2];
   public static int[][] intTables = new int[2][];
   public static Image cachedImage;
   public static long startTime;
   public static int subCounter = 0;
   public static boolean linkReturned;
   public static boolean linkConfirm;
   public static boolean linkPending;


    private void paintLevel(Graphics graphics) {
        TileRenderer.drawBuffer(graphics, 0, 0);
        switch (subState) {
            case 0: {
                int stepCount = 0;
                int step = 0;
                // The total shown is 3 for every step except stage 17, which shows 2; the
                // current step cycles 1..3 with levelIndex.
                stepCount = 3;
                if (stage == 17) {
                    stepCount = 2;
                }
                if(overlay != null) {
                    overlay.paintBack(graphics);
                    if (overlay.isOpen()) {
                        if (mode == 0) {
                            if (stage == 16) {
                                // Only on step 16 of mode 0, when levelIndex % 3 is 2.
                                if((levelIndex % 3 + 1) == 3) {
                                    player.flag = 1;
                                }
                            }

                            // Each step uses every second string from index 86, e.g. stage 16
                            // reads strings[118].
                            fonts[0].drawString(graphics,strings[86 + (stage << 1)],120,73, 3);
                            step = levelIndex % 3 + 1;
                            fonts[0].drawString(graphics,"(" + step + "/" + stepCount + ")", 120, 96, 3);
                        } else {
                            fonts[0].drawString(graphics,strings[59],120,73,3);
                            fonts[3].drawWrapped(graphics,strings[85],12,73,216,69,3);
                        }
                        overlay.paintFront(graphics);
                        // The "next" prompt blinks: shown for 200 clock units, hidden for 200.
                        if (clock / 200L % 2L == 0L) {
                            String prompt = strings[1];
                            int lineHeight = fonts[0].lineHeight;
                            // The box is two lines tall with its first line ending at y 154.
                            fonts[0].drawWrapped(graphics,prompt,0,154 - lineHeight,240,lineHeight << 1,3);
                        }
                    }
                }
                paintHud(graphics);
                break;
            }
            case 4:
            case 2:
            case 1: {
                // Drawing order sets stacking: later calls paint over earlier ones, so the HUD
                // stays on top.
                paintBlockBreaks(graphics);
                drawHazards(graphics);
                Track track = null;
                Ball ball = null;
                Bonus bonus = null;
                // shotGroups is a list of groups, each a Vector of tracks; only visible tracks are
                // drawn.
                for (int i = 0; i < shotGroups.size(); ++i) {
                    Vector group = (Vector) shotGroups.elementAt(i);
                    for (int j = 0; j < group.size(); ++j) {
                        track = (Track) group.elementAt(j);
                        if (track.visible) {
                            track.draw(graphics);
                        }
                    }
                }

                player.draw(graphics);
                if (Ball.isShown()) {
                    for (int i = 0; i < balls.size(); ++i) {
                        ball = (Ball) balls.elementAt(i);
                        ball.draw(graphics);
                    }
                }

                for (int i = 0; i < pickups.size(); ++i) {
                    Enemy pickup = (Enemy) pickups.elementAt(i);
                    pickup.draw(graphics);
                }

                // Clip goes back to the full 320x240 screen before bonuses, particles and the HUD,
                // so they are not cut by a clip left from earlier drawing.
                graphics.setClip(0,0,320,240);
                for (int i = 0; i < bonuses.size(); ++i) {
                    bonus = (Bonus) bonuses.elementAt(i);
                    bonus.draw(graphics);
                }

                int[] particle = null;
                for (int i = 0; i < particles.size(); ++i) {
                    particle = (int[]) particles.elementAt(i);
                    // Particle arrays hold the number shown in [0], world x and y in [1] and [2],
                    // and a font selector in [3]: 0 picks fonts[5], any other value fonts[4].
                    if (particle[3] == 0) {
                        fonts[5].drawString(graphics,particle[0] + "",TileRenderer.toScreenX(particle[1]),TileRenderer.toScreenY(particle[2]),33);
                    } else {
                        fonts[4].drawString(graphics,particle[0] + "",TileRenderer.toScreenX(particle[1]),TileRenderer.toScreenY(particle[2]),33);
                    }
                }

                Vector events = player.effects;
                if (events != null) {
                    for (int i = 0; i < events.size(); ++i) {
                        long[] effect = (long[]) events.elementAt(i);
                        int kind = (int) effect[0];
                        if (kind == 9) {
                            // Event records hold the kind in [0] and an end time in [1]; kind 9 is
                            // a countdown shown in whole seconds, e.g. an end time 5300 units
                            // ahead of clock shows 5.
                            int seconds = (int) ((effect[1] - clock) / 1000L);
                            fonts[2].drawString(graphics, seconds + "",120,120,3);
                            // Balls stay active while more than 2 seconds remain; once the count
                            // drops to 2 or lower, cooldownReady decides each frame.
                            Ball.setShown(seconds > 2 || cooldownReady(100,2));
                        }
                    }
                }
                paintHud(graphics);
                break;
            }
            case 5: {
                player.draw(graphics);
                paintHud(graphics);
                paintLevelClear(graphics);
                break;
            }
        }
    }


    /**
     * Leaves the colour set on g for later drawing.
     */
    public static void fillRect(Graphics g, int nX, int nY, int nWidth, int nHeight, int nColor) {
        g.setColor(nColor);
        g.fillRect(nX, nY, nWidth, nHeight);
    }


    private void paintIntro(Graphics graphics) {
        // active stays false for the whole transition paint and is set back only after every phase
        // has drawn.
        active = false;
        fillRect(graphics,0,0,320,240,0);
        switch (phase) {
            case 5:
            case 1: {
                graphics.drawImage(background,160,120,3);
                // pixelBuffer is drawn with scanlength bufferWidth from offset 0, so it must hold
                // bufferWidth * bufferHeight pixels; alpha is applied.
                graphics.drawRGB(pixelBuffer,0,bufferWidth,imageLeft,imageTop,bufferWidth,bufferHeight,true);
                break;
            }
            case 2:
            case 4: {
                graphics.drawImage(background,160,120,3);
                break;
            }
            case 3: {
                graphics.drawImage(background,160,120,3);
                drawRing(graphics,0,clock,0);
                // The two glow phases meet at 150 clock units after fadeStartTime: glowBuffers[0]
                // shows while under 150, the second ring and glowBuffers[1] only once over 150, so
                // at exactly 150 neither appears. glowBuffers[1] then stays for the next 100
                // units, up to 250.
                if (clock - fadeStartTime < 150L) {
                    // Each glow buffer is a 70x70 ARGB block with scanlength 70, so it must hold
                    // at least 4900 ints; subtracting 35 centres it on the offset point.
                    graphics.drawRGB(glowBuffers[0],0,70,imageLeft + halfImageWidth - 35,imageTop + halfImageHeight - 35,70,70,true);
                }
                if (clock - fadeStartTime > 150L) {
                    drawRing(graphics,1,clock - 150L,-10);
                    if (clock - 150L - fadeStartTime < 100L) {
                        graphics.drawRGB(glowBuffers[1],0,70,imageLeft + halfImageWidth - 35,imageTop + halfImageHeight - 35,70,70,true);
                    }
                }
                break;
            }
        }
        active = true;
    }


    private void paintBoard(Graphics graphics) {
        int rowY = Board.startOffset();
        if (Board.variant != 1 && Board.variant != 100) {
            // The clip is inset one pixel on each side; variants 1 and 100 are also limited to the
            // board's own height, others use the full screen height.
            graphics.setClip(Board.left + 1,0,Board.width - 2,240);
        } else {
            graphics.setClip(Board.left + 1,Board.top,Board.width - 2,Board.height);
        }

        boolean selected = false;
        for (int nIndex = Board.firstIndex; nIndex <= Board.lastIndex; ++nIndex) {
            selected = false;
            if (Board.selectable) { // 此菜单有选择项
                // Only boards with selectable items mark the cursor row.
                selected = nIndex == Board.cursor;
            }

            paintItem(graphics,nIndex,rowY,selected);
            rowY += Board.itemHeight(nIndex);
        }

        paintBoardExtras(graphics);
        if (currentState == 7) {
            graphics.setClip(0,0,320,240);
        }

        if (Board.scrollable) {
            // Outside state 8 a scrollable board only gets its white scroll arrows; in state 8
            // it gets left and right arrows while items remain on that side.
            if (currentState != 8) {
                Board.drawScrollArrows(graphics,16777215);
                return;
            }
            if (Board.cursor > 0) {
                paintArrow(graphics,10,120,16777215,(byte) 1,5);
            }
            if (Board.cursor < menuRows.length - 1) {
                paintArrow(graphics,310,120,16777215,(byte) 0,5);
            }
        }
    }


    private void paintBoardExtras(Graphics graphics) {
        switch (Board.style) {
            case 12: {
                paintOverlay(graphics);
                break;
            }
        }
    }


    private void paintOverlay(Graphics graphics) {
        graphics.setClip(0,0,320,240);
        switch (inputMode) {
            case 0:
            default: {
                return;
            }
            case 2: {
                fonts[3].drawWrapped(graphics,strings[80],16,167,288,42,3);
                return;
            }
            case 1: {
                // The prompt is shown only when cooldownReady(200,1) holds; otherwise nothing is drawn.
                if (cooldownReady(200,1)) {
                    fonts[3].drawWrapped(graphics,strings[78] + strings[menuRows[Board.cursor]],16,167,288,42,3);
                    return;
                }
            }
        }
    }


    private void paintItem(Graphics graphics, int nIndex, int y, boolean selected) {
        // Styles not listed here draw nothing for the item.
        switch (Board.style) {
            case 7:
            case 13: {
                paintBallRow(graphics,nIndex,y);
                return;
            }
            case 0:
                paintTextRow(graphics,nIndex,y,selected);
                return;
            case 3:
                paintScoreRow(graphics,nIndex,y);
                return;
            case 4:
                paintStageRow(graphics,nIndex,selected);
                return;
            case 9: {
                paintDifficultyCard(graphics,nIndex,selected);
                if (selected) {
                    // Labels run downwards from strings[67], e.g. item 1 shows strings[66].
                    fonts[0].drawString(graphics,strings[67 - nIndex],160,200,3);
                }
                return;
            }
            case 10: {
                paintShopRow(graphics,nIndex,y,selected);
                return;
            }
            case 11:
                paintAchievementRow(graphics,nIndex,y);
                return;
            case 12: {
                paintKeyRow(graphics,nIndex,y,selected);
                return;
            }
            case 15: {
                paintDebugRow(graphics,nIndex,y,selected);
                return;
            }
            case 14:
                paintBonusRow(graphics,nIndex,y);
                return;
            case 8:
                paintItemInfoRow(graphics,nIndex,y);
                return;
        }
    }


    private static void paintDebugRow(Graphics graphics, int nIndex, int y, boolean selected) {
        String text = null;
        if (selected) {
            paintHighlight(graphics,y,17);
        }

        int squareSize = 0;
        int iconX = 0;
        // Rows are matched as 48 + index, so case 48 is row 0 (sound) and case 57 is row 9. Flags
        // are drawn as a square that is green (0x00FF00) when on and red (0xFF0000) when off.
        switch (48 + nIndex) {
            default: {
                break;
            }
            case 56: {
                graphics.setColor(debugAllCleared ? 65280 : 16711680);
                squareSize = fonts[2].lineHeight >> 1;
                // The square's side is half the font height with its right edge at x 300; e.g. a
                // font height of 20 gives a 10-pixel square from x 290, 5 pixels below the row
                // top.
                graphics.fillRect(300 - squareSize,y + (squareSize >> 1),squareSize,squareSize);
                break;
            }
            case 55: {
                fonts[2].drawString(graphics,debugCoins + "",300,y,24);
                break;
            }
            case 48: {
                graphics.setColor(debugSound ? 65280 : 16711680);
                squareSize = fonts[2].lineHeight >> 1;
                graphics.fillRect(300 - squareSize,y + (squareSize >> 1),squareSize,squareSize);
                break;
            }
            case 53: {
                // A negative debugItem cannot select a frame, so it is shown as the text "-1".
                if (debugItem >= 0) {
                    iconX = 300 - (itemsSprite.frameWidth(debugItem) >> 1);
                    itemsSprite.drawAnimation(graphics,debugItem,clock,iconX,y + (3 * itemsSprite.frameHeight(debugItem) >> 1),0,true);
                } else {
                    fonts[2].drawString(graphics,"-1",300,y,24);
                }
                break;
            }
            case 54: {
                text = Mid.languageNames[debugLanguage];
                fonts[2].drawString(graphics,text,300,y,24);
                break;
            }
            case 52: {
                graphics.setColor(debugOpenStages ? 65280 : 16711680);
                squareSize = fonts[2].lineHeight >> 1;
                graphics.fillRect(300 - squareSize,y + (squareSize >> 1),squareSize,squareSize);
                break;
            }
            case 49: {
                fonts[2].drawString(graphics,debugWeaponLevel + "",300,y,24);
                break;
            }
            case 50: {
                graphics.setColor(debugFinishLevel ? 65280 : 16711680);
                squareSize = fonts[2].lineHeight >> 1;
                graphics.fillRect(300 - squareSize,y + (squareSize >> 1),squareSize,squareSize);
                break;
            }
            case 51: {
                graphics.setColor(debugSwapDifficulty ? 65280 : 16711680);
                squareSize = fonts[2].lineHeight >> 1;
                graphics.fillRect(300 - squareSize,y + (squareSize >> 1),squareSize,squareSize);
                break;
            }
            case 57: {
                graphics.setColor(debugToggleB ? 65280 : 16711680);
                squareSize = fonts[2].lineHeight >> 1;
                graphics.fillRect(300 - squareSize,y + (squareSize >> 1),squareSize,squareSize);
            }
        }

        fonts[2].drawString(graphics,strings[menuRows[nIndex]],20,y,20);
    }


    private static void paintTextRow(Graphics graphics, int nIndex, int y, boolean selected) {
        String text = null;
        if (currentState == 2) {
            text = Mid.languageNames[nIndex];
        } else if (menuRows[nIndex] == 8 && currentState == 7) {
            text = strings[menuRows[nIndex]] + " ";
            text = Mid.soundEnabled ? text + strings[29] : text + strings[30];
        } else {
            text = strings[menuRows[nIndex]];
        }
        if (Board.style == 4) {
            if (nIndex != 18 && cellStates[nIndex] != 2 && !text.equals(strings[68])) {
                text = "(*) " + text;
            }
            fonts[3].drawString(graphics,doneCount + "/" + 18,316,Board.top + Board.height + 20,40);
        }
        if (selected) {
            paintHighlight(graphics,y,17);
            fonts[0].drawString(graphics,text,160,y,17);
        } else {
            fonts[2].drawString(graphics,text,160,y,17);
        }
    }


    private static void paintBallRow(Graphics graphics, int index, int y) {
        if (index == 0) {
            ballSprites[0].drawFrame(graphics,2,160,y + (TileRenderer.scaleUnits(Tables.ballDiameters[0]) >> 1),0);
        } else if (index == 1) {
            hexagonSprites[0].drawAnimation(graphics,2,clock,160,y + (TileRenderer.scaleUnits(Tables.ballDiameters[0]) >> 1),0,true);
        } else if (index == 2) {
            ballSprites[1].drawFrame(graphics,2,160,y + (TileRenderer.scaleUnits(Tables.ballDiameters[0]) >> 1),0);
        } else {
            // Items from 3 on use eballs frames from 0, placed by that frame's pattern offset.
            int frame = index - 3;
            eballsSprite.drawFrame(graphics,frame,160,y + (TileRenderer.scaleUnits(Tables.ballDiameters[
                    Sprite.kindSizes[frame]]) >> 1),0);
        }
        // The text starts one scaled ball offset below the row top.
        y = y + TileRenderer.scaleUnits(Tables.ballDiameters[0]);
        fonts[3].drawWrapped(graphics,strings[menuRows[index]],4,y,312,60,17);
    }


    private static void paintBonusRow(Graphics graphics, int nIndex, int y) {
        int bonusHeight = TileRenderer.scaleUnits(Tables.bonusSizes[nIndex][1]);
        if (nIndex == 2) {
            bonusSprites[nIndex].drawFrame(graphics,0,160,y + bonusHeight,0);
        } else {
            bonusSprites[nIndex].drawAnimation(graphics,0,clock,160,y + bonusHeight,0,true);
        }

        fonts[3].drawWrapped(graphics,strings[244 + nIndex] + "\n" + strings[menuRows[nIndex]],0,y + bonusHeight,320,60,17);
    }


    public static void paintUpgradeLevel(Graphics graphics, int nIndex, int x, int y) {
        // Draws nIndex filled frames, then empty frames up to a total of 3, 21 pixels apart; e.g.
        // 2 gives filled at x and x+21 and empty at x+42. A value above 3 draws that many filled
        // frames and no empty one.
        for (int i = 0; i < nIndex; ++i) {
            shopSprite.drawAnimation(graphics, 1, 0L, x + 21 * i, y, 0, false);
        }
        for (int i = nIndex; i < 3; ++i) {
            shopSprite.drawAnimation(graphics, 2, 0L, x + 21 * i, y, 0, false);
        }
    }


    private static void paintDifficultyCard(Graphics graphics, int nIndex, boolean selected) {
        // Cards sit 160 pixels apart from x 80: index 0 at 80, index 1 at 240.
        int x = 80 + (nIndex * 320 >> 1);
        int animation = Tables.cardAnimations[nIndex];

        int font = 2;
        graphics.setColor(65535);
        graphics.drawRoundRect(x - 42,66,84,84,1,1);
        // The selected card is drawn with font 0 and the next frame, over frame 0.
        if (selected) {
            font = 0;
            animation += 1;
            cardSprite.drawAnimation(graphics,0,clock,x,108,0,true);
        }
        cardSprite.drawAnimation(graphics,animation,clock,x,108,0,true);
        fonts[font].drawString(graphics,strings[menuRows[nIndex]],x,168,3);
    }


    private static void paintShopRow(Graphics graphics, int nIndex, int y, boolean selected) {
        String text = strings[menuRows[nIndex]];
        int halfRow = Board.rowHeights[nIndex] >> 1;
        if (selected) {
            paintHighlight(graphics,y,17);
            fonts[3].drawString(graphics,text,66,y + halfRow,6);
        } else {
            fonts[3].drawString(graphics,text,66,y + halfRow,6);
        }

        itemsSprite.drawAnimation(graphics,nIndex,0L,33,y + halfRow * 2,0,false);
        paintUpgradeLevel(graphics,upgradeLevels[nIndex],246,y + halfRow);
    }


    private void paintKeyRow(Graphics graphics, int nIndex, int y, boolean selected) {
        String text = strings[menuRows[nIndex]];
        int halfRow = Board.rowHeights[nIndex] >> 1;

        graphics.setClip(Board.left + 1,Board.top,Board.width - 2,Board.height);
        if (selected) {
            paintHighlight(graphics,y - 3,17);
        }

        fonts[3].drawString(graphics,text,25,y + halfRow,6);
        String digitText = "";

        if (nIndex < menuRows.length - 1) {
            // Key action codes start at 72 for the first digit, so action 72 reads editedLayout[0];
            // the last row has no digit and shows an empty string.
            digitText = digitToString(editedLayout[menuRows[nIndex] - 72]); // 数字
        }
        switch (inputMode) {
            case 2:
            case 0: {
                fonts[3].drawString(graphics,digitText,295,y + halfRow,10);
                break;
            }
            case 1: {
                // While editing, the selected row shows "_" in place of its digit.
                if (selected) {
                    fonts[3].drawString(graphics,"_",295,y + halfRow,10);
                }
                else
                {
                    fonts[3].drawString(graphics,digitText,295,y + halfRow,10);
                }
                break;
            }
        }
    }


    private static String digitToString(char digit)
    {
        if (digit >= '0' && digit <= '9')
        {
            StringBuffer buffer = new StringBuffer("");
            buffer.append(digit);
            return buffer.toString();
        }
        else
        {
            StringBuffer buffer = new StringBuffer("");
            buffer.append(digit);
            return buffer.toString();
        }
    }


    private static void paintItemInfoRow(Graphics graphics, int nIndex, int y) {
        itemsSprite.drawAnimation(graphics,nIndex,clock,26,y + 26,0,true);
        fonts[3].drawWrapped(graphics,strings[171 + nIndex] + strings[186 + nIndex],53,y,240,41,20);
    }


    private static void paintAchievementRow(Graphics graphics, int nIndex, int y) {
        // Unless column 0 is 1, the frame from column 3 is rounded down to a multiple of 4, e.g. 7
        // becomes 4.
        if (achievements[nIndex][0] == 1) {
            achievementsSprite.drawFrame(graphics,achievements[nIndex][3],16,y,0);
        } else {
            achievementsSprite.drawFrame(graphics,achievements[nIndex][3] / 4 * 4,16,y,0);
        }
        fonts[3].drawWrapped(graphics,strings[menuRows[nIndex]],48,y,256,Board.rowHeights[nIndex],20);
    }


    private static void paintScoreRow(Graphics graphics, int nIndex, int y) {
        fonts[2].drawString(graphics,nIndex + 1 + ".",64,y,20);
        fonts[2].drawString(graphics,topScores[mode][nIndex] + "",256,y,24);
    }


    public static void paintBackdrop(Graphics graphics) {
        // Without a backdrop the screen is cleared to black.
        if (backdrop == null) {
            graphics.setColor(0);
            graphics.fillRect(0,0,320,240);
        } else {
            int width = backdrop.frameWidth(0);
            // The frame is repeated across the 320-pixel width in steps of its own width, so a
            // frame width of 0 would never end this loop.
            for (int nX = 0; nX < 320; nX += width) {
                backdrop.drawFrame(graphics,0,nX,120,0);
                backdrop.drawFrame(graphics,0,nX,120,1);
            }
        }
    }


    public static void paintCoinBox(Graphics graphics) {
        itemsSprite.drawAnimation(graphics,12,0L,280,54,0,false);
        fonts[0].drawString(graphics,coins + "",261,48,10);
    }


    private static void paintStageRow(Graphics graphics, int nIndex, boolean selected) {
        if (!selected) {
            return;
        }
        graphics.setClip(0,0,320,240);
        // Centres the map image on the 320x240 screen; e.g. a 200x100 image gives left 60 and
        // bottom 170.
        int mapLeft = 320 - mapImage.getWidth() >> 1;
        int mapBottom = (240 - mapImage.getHeight() >> 1) + mapImage.getHeight();
        fonts[3].drawString(graphics,strings[menuRows[nIndex]],mapLeft + 34,mapBottom + 14,36);
        int cellX;
        int cellY;
        // The last entry has no cell position; Tables.cellOffsets holds x,y pairs relative to the
        // screen centre.
        if (nIndex != menuRows.length - 1) {
            cellX = Tables.cellOffsets[nIndex << 1] + 160;
            cellY = Tables.cellOffsets[(nIndex << 1) + 1] + 120;
            // blinkToggle flips on every paint, so a cell in state 2 shows the off image every
            // other frame.
            if (blinkToggle && cellStates[nIndex] == 2) {
                graphics.drawImage(cellImageOff,cellX,cellY,3);
            }
            blinkToggle = !blinkToggle;
            // The description string is stored right after the entry's title string.
            fonts[3].drawString(graphics,strings[menuRows[nIndex] + 1],160,192,3);
        }
    }


    private static boolean shouldIgnoreKey(char key) {
        if (softKeyState != 0) {
            return true;
        }
        if (overlay != null && !overlay.isOpen()) {
            return true;
        }
        if (leftSoftKeyMode != 0 && key == '\u0000') {
            softKeyState = 1;
            softKeyTime = 0L;
            return true;
        }
        if (rightSoftKeyMode != 0 && key == '\u0001') {
            softKeyState = 2;
            softKeyTime = 0L;
            return true;
        }
        return false;
    }


    private void handleDebugKey(char key) {
        if (overlay != null && !overlay.isOpen()) {
            return;
        }
        if (key == '\u0001') {
            if (debugFinishLevel) {
                subState = 4;
                deadlineMillis = clock;
                ballsLeft = 0;
                debugFinishLevel = false;
            }
            if (debugLanguage != Mid.language) {
                Mid.language = debugLanguage;
                loadLanguage(debugLanguage, false);
            }
            if (debugItem != -1 && previousState == 3) {
                addPickup(debugItem, 0, 0);
                ((Enemy) pickups.elementAt(pickups.size() - 1)).triggerAction(true);
            }
            if (debugWeaponLevel != -1 && previousState == 3 && player != null && player.weapon > 0) {
                upgradeLevels[player.weapon - 1] = debugWeaponLevel;
            }
            if (debugCoins > 0) {
                coins += debugCoins;
            }
            if (debugSwapDifficulty) {
                difficulty = difficulty == 0 ? 1 : 0;
                playerSprite = new Images(ResourceLoader.getInstance().loadSpriteData(Tables.difficultySpriteNames[difficulty], false), 0, 1, true, false);
                playerSprite.setPalette(0);
            }
            state = previousState;
            requestedState = previousState;
            if (state != 3) {
                popScene();
            } else {
                currentState = -1;
            }
            resetHudCache();
            return;
        }
        if (key == '\u0003' || key == '\u0004' || key == keyLayout[3] || key == keyLayout[2]) {
            int option = 48 + Board.cursor;
            int delta = key != '\u0004' && key != keyLayout[3] ? 0 : 1;
            switch (option) {
                case 48:
                    debugSound = !debugSound;
                    return;
                case 49:
                    debugWeaponLevel += delta != 0 ? 1 : -1;
                    debugWeaponLevel = debugWeaponLevel < -1 ? -1 : debugWeaponLevel;
                    debugWeaponLevel = debugWeaponLevel > 3 ? 3 : debugWeaponLevel;
                    return;
                case 50:
                    debugFinishLevel = !debugFinishLevel;
                    return;
                case 51:
                    debugSwapDifficulty = !debugSwapDifficulty;
                    return;
                case 52:
                    debugOpenStages = !debugOpenStages;
                    return;
                case 53:
                    debugItem += delta != 0 ? 1 : -1;
                    if (debugItem < -1) {
                        debugItem = 47;
                    }
                    if (debugItem > 47) {
                        debugItem = -1;
                        return;
                    }
                    break;
                case 54:
                    debugLanguage += delta != 0 ? 1 : -1;
                    if (debugLanguage > 4) {
                        debugLanguage = 4;
                        return;
                    }
                    if (debugLanguage < 0) {
                        debugLanguage = 0;
                        return;
                    }
                    break;
                case 55:
                    debugCoins += delta != 0 ? 15 : -15;
                    debugCoins = debugCoins < 0 ? 0 : debugCoins;
                    return;
                case 56:
                    debugAllCleared = !debugAllCleared;
                    return;
                case 57:
                    debugToggleB = !debugToggleB;
                    break;
            }
            return;
        }
        Board.press(mapKeyToCode(key), clock);
    }


    private static char mapKeyToCode(char key) {
        if (currentState != 13 && currentState != 8) {
            return key;
        }
        char mapped = key;
        int code;
        if (key != keyLayout[2] && key != '\u0003') {
            if (key != keyLayout[3] && key != '\u0004') {
                if (key != keyLayout[0] && key != '\u0005') {
                    if (key != keyLayout[1] && key != '\u0006') {
                        return mapped;
                    }
                    code = 4;
                } else {
                    code = 3;
                }
            } else {
                code = 6;
            }
        } else {
            code = 5;
        }
        mapped = (char) code;
        return mapped;
    }


    private void handleMenuKey(char key) {
        if (overlay != null && !overlay.isOpen()) {
            return;
        }
        if (currentState == 17) {
            if (inputMode != 0 && inputMode != 2) {
                if (inputMode == 1) {
                    if (key == '\u0000' || key == '\u0002' || key == '\u0003' || key == '\u0004' || key == '\u0005' || key == '\u0006' || key == '\t'
                            || key == '\b') {
                        return;
                    }
                    if (key != '\u0001') {
                        placeCharacter(menuRows[Board.cursor] - 72, key);
                        inputMode = 0;
                        int savedCursor = Board.cursor;
                        int stateIndex;
                        byte kind;
                        byte extra;
                        if (containsSpace()) {
                            stateIndex = currentState;
                            kind = 8;
                            extra = 0;
                        } else {
                            stateIndex = currentState;
                            kind = 8;
                            extra = 3;
                        }
                        setScene(stateIndex, kind, extra, menuStyle, false, false);
                        Board.setCursor(savedCursor);
                        return;
                    }
                    if (key == '\u0001') {
                        int savedCursor = Board.cursor;
                        inputMode = 0;
                        setScene(currentState, (byte) 8, (byte) 3, menuStyle, false, false);
                        Board.setCursor(savedCursor);
                        return;
                    }
                }
            } else {
                if (key == '\u0000') {
                    if (menuRows[Board.cursor] == 77) {
                        System.arraycopy(defaultLayout, 0, editedLayout, 0, defaultLayout.length);
                        inputMode = 2;
                        setScene(currentState, (byte) 8, (byte) 3, menuStyle, false, false);
                        return;
                    }
                    inputMode = 1;
                    int savedCursor = Board.cursor;
                    setScene(currentState, (byte) 0, (byte) 2, menuStyle, false, false);
                    Board.setCursor(savedCursor);
                    return;
                }
                if (key == '\u0001' && rightSoftKeyMode == 3) {
                    int same = 1;
                    for (int idx = 0; idx < keyLayout.length; idx++) {
                        if (keyLayout[idx] != editedLayout[idx]) {
                            same = 0;
                            break;
                        }
                    }
                    if (same == 0) {
                        System.arraycopy(editedLayout, 0, keyLayout, 0, editedLayout.length);
                        saveData(4);
                        PageScreen.openScreen(0, 1, strings[79].toCharArray(), strings[69].toCharArray(), fonts[3], this, (byte) 1, (byte) 0);
                    }
                    popScene();
                    return;
                }
            }
        }
        Board.press(mapKeyToCode(key), clock);
        if (key == '\u0001') {
            if (rightSoftKeyMode != 0) {
                if (sceneDepth >= 0) {
                    popScene();
                } else if (currentState == 0) {
                    handleMenuCommand(34);
                }
            }
        } else if (key == '\u0000' && leftSoftKeyMode != 0) {
            handleMenuCommand(menuRows[Board.cursor]);
        }
        if (currentState == 8) {
            int base = Board.cursor << 1;
            if (menuRows[Board.cursor] == 68) {
                base = 18 + (!debugOpenStages && !debugAllCleared ? cellProgress : checkpointIndexes.length - 1) << 1;
            }
            if (cursorX != Tables.cellOffsets[base] || cursorY != Tables.cellOffsets[base + 1]) {
                cursorX = Tables.cellOffsets[base];
                cursorY = Tables.cellOffsets[base + 1];
            }
        }
    }


    private static boolean containsSpace() {
        for (int idx = 0; idx < editedLayout.length; idx++) {
            if (editedLayout[idx] == ' ') {
                return true;
            }
        }
        return false;
    }


    private static void placeCharacter(int index, char key) {
        for (int idx = 0; idx < editedLayout.length; idx++) {
            if (editedLayout[idx] == key) {
                editedLayout[idx] = ' ';
            }
        }
        editedLayout[index] = key;
    }


    private void handleMenuCommand(int item) {
        switch (currentState) {
            case 2:
                acceptingKeys = false;
                loading = true;
                loadTotal = 2;
                loadStep = 0;
                tickRepaint();
                sleepBriefly();
                loadLanguage(Mid.languageRows[Board.cursor], true);
                sleepBriefly();
                tickRepaint();
                loading = false;
                if (sceneDepth < 0) {
                    // the first start skips the splash, which is where the records are read
                    loadData(1); loadData(0); loadData(2); loadData(3);
                    showMap();
                } else {
                    popScene();
                }
                acceptingKeys = true;
                return;
            case 8:
                if (menuRows[Board.cursor] == 68) {
                    setScene(14, (byte) 1, (byte) 3, 10, true, true);
                    return;
                }
                stopAllSounds();
                stage = Board.cursor;
                chosenStage = stage;
                levelIndex = stage * 3;
                lives = 2;
                saveData(1);
                if (tutorialSeen) {
                    resetLevel();
                    loadData(1);
                    return;
                }
                setScene(currentState, (byte) 1, (byte) 3, menuStyle, false, false);
                queueState((byte) 8);
                return;
            case 14: {
                shopItem = Board.cursor;
                int cost = upgradeLevels[shopItem];
                if (cost >= 3) {
                    int textIndex = 223 + shopItem;
                    PageScreen.openScreen(3, 1, strings[textIndex].toCharArray(), strings[menuRows[shopItem]].toCharArray(), fonts[3], this, (byte) 0,
                            (byte) 3);
                } else if (upgradePrices[shopItem * 3 + cost] > coins) {
                    int textIndex = 201 + upgradeLevels[shopItem] * 11 + shopItem;
                    PageScreen.openScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ").append(upgradePrices[shopItem * 3 + cost]).toString()
                            .toCharArray(),
                            strings[menuRows[shopItem]].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
                } else {
                    int textIndex = 201 + upgradeLevels[shopItem] * 11 + shopItem;
                    if (PageScreen.openScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ").append(upgradePrices[shopItem * 3 + cost]).toString()
                            .toCharArray(),
                            strings[menuRows[shopItem]].toCharArray(), fonts[3], this, (byte) 5, (byte) 6) == 1) {
                        coins -= upgradePrices[shopItem * 3 + cost];
                        upgradeLevels[shopItem] = Math.min(3, upgradeLevels[shopItem] + 1);
                        if (upgradeLevels[shopItem] == 3) {
                            advanceAchievement(3);
                            advanceAchievement(4);
                            advanceAchievement(5);
                            saveData(3);
                        }
                        saveData(1);
                    }
                }
                overlay = new Overlay(menuBounds[0] + (menuBounds[2] >> 1), menuBounds[1] + (menuBounds[3] >> 1), menuBounds[2], menuBounds[3],
                        false);
                return;
            }
            case 16:
                mode = Board.cursor;
                setScene(5, (byte) 0, (byte) 3, 3, true, true);
                return;
        }
        switch (item) {
            case 6:
                setScene(6, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 7:
                setScene(1, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 8:
                if (currentState == 7) {
                    toggleSound();
                    return;
                }
                setScene(3, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 9:
                setScene(2, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 11:
                setScene(16, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 12:
                showHighScores();
                return;
            case 19:
                setScene(4, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 20:
                showHelp();
                return;
            case 21:
                showCredits();
                return;
            case 22:
                showVersion();
                return;
            case 25:
                resumeLevel();
                return;
            case 26: {
                if (PageScreen.openScreen(1, 1, strings[39].toCharArray(), strings[26].toCharArray(), fonts[3], this, (byte) 5, (byte) 6) == 1) {
                    int savedDifficulty = difficulty;
                    loadData(1);
                    difficulty = savedDifficulty == difficulty ? difficulty : savedDifficulty;
                    if (mode == 1) {
                        currentState = 8;
                        stopAllSounds();
                        resetEndless();
                        resetLevel();
                        return;
                    }
                    score = 0;
                    lives = 2;
                    currentState = 8;
                    levelIndex = chosenStage * 3;
                    stopAllSounds();
                    saveData(1);
                    resetLevel();
                    return;
                }
                return;
            }
            case 27: {
                if (PageScreen.openScreen(1, 1, strings[40].toCharArray(), strings[27].toCharArray(), fonts[3], this, (byte) 5, (byte) 6) == 1) {
                    releaseLevelSprites();
                    loadMainSprites();
                    subState = 0;
                    setScene(0, (byte) 1, (byte) 0, 0, true, false);
                    if (Mid.soundEnabled) {
                        playSound(menuMusic, true, true, false);
                    }
                    return;
                } else {
                    overlay = new Overlay(menuBounds[0] + (menuBounds[2] >> 1), menuBounds[1] + (menuBounds[3] >> 1), menuBounds[2], menuBounds[3],
                            false);
                    return;
                }
            }
            case 29:
                startMusic();
                return;
            case 30:
                stopMusic();
                return;
            case 34:
                confirmQuit();
                return;
            case 58:
                mode = 0;
                if (doneCount == 0 && !tutorialSeen) {
                    int savedElapsed = coins;
                    resetData(1);
                    coins = savedElapsed;
                    setScene(13, (byte) 1, (byte) 3, 9, true, true);
                    return;
                }
                setScene(15, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 59:
                resetEndless();
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;
            case 60:
                mode = 2;
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;
            case 61: {
                if (PageScreen.openScreen(1, 1, strings[38].toCharArray(), strings[42].toCharArray(), fonts[3], this, (byte) 5, (byte) 6) == 1) {
                    resetData(1);
                    setScene(13, (byte) 1, (byte) 3, 9, true, true);
                    sceneDepth--;
                    return;
                } else {
                    overlay = new Overlay(menuBounds[0] + (menuBounds[2] >> 1), menuBounds[1] + (menuBounds[3] >> 1), menuBounds[2], menuBounds[3],
                            false);
                    return;
                }
            }
            case 62:
                loadData(1);
                setScene(8, (byte) 1, (byte) 3, 4, true, true);
                return;
            case 64:
            case 65:
                difficulty = Board.cursor;
                difficulty = difficulty == 0 ? 1 : 0;
                initUpgradePrices();
                if (mode == 0) {
                    setScene(8, (byte) 1, (byte) 3, 4, true, true);
                    return;
                }
                stopAllSounds();
                resetLevel();
                return;
            case 69:
                inputMode = 0;
                setScene(17, (byte) 8, (byte) 3, 12, true, true);
                editedLayout = new char[keyLayout.length];
                System.arraycopy(keyLayout, 0, editedLayout, 0, keyLayout.length);
                return;
            case 138: {
                if (PageScreen.openScreen(1, 1, strings[37].toCharArray(), strings[42].toCharArray(), fonts[3], this, (byte) 5, (byte) 6) == 1) {
                    resetData(1);
                    resetData(0);
                    resetData(2);
                    resetData(3);
                    PageScreen.openScreen(0, 1, strings[139].toCharArray(), strings[138].toCharArray(), fonts[3], this, (byte) 1, (byte) 0);
                    return;
                } else {
                    overlay = new Overlay(menuBounds[0] + (menuBounds[2] >> 1), menuBounds[1] + (menuBounds[3] >> 1), menuBounds[2], menuBounds[3],
                            false);
                    return;
                }
            }
            case 140:
                setScene(9, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 141:
                loadData(2);
                setScene(11, (byte) 0, (byte) 3, 7, true, true);
                return;
            case 151:
                setScene(12, (byte) 0, (byte) 3, 11, true, true);
                return;
            case 166:
                setScene(10, (byte) 0, (byte) 3, 8, true, true);
                return;
            case 234:
                setScene(19, (byte) 0, (byte) 3, 13, true, true);
                return;
            case 243:
                setScene(20, (byte) 0, (byte) 3, 14, true, true);
        }
    }


    private void resumeLevel() {
        resetHudCache();
        acceptingKeys = false;
        lastFrameMillis = clock;
        queueState((byte) 3);
        setSubState(pausedSubState);
        acceptingKeys = true;
    }


    private void showHelp() {
        PageScreen.openScreen(0, 1, strings[276].toCharArray(), strings[20].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
    }


    private void showCredits() {
        PageScreen.openScreen(0, 1, strings[164].toCharArray(), strings[21].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
    }


    private void showHighScores() {
        pushScene();
        queueState((byte) 9);
    }


    private void confirmQuit() {
        if (Mid.openedOnExit) {
            queueState((byte) 9);
            return;
        }
        if (PageScreen.openScreen(1, 1, strings[41].toCharArray(), strings[34].toCharArray(), fonts[3], this, (byte) 5, (byte) 6) == 1) {
            running = false;
        }
    }


    private void showVersion() {
        PageScreen.openScreen(0, 1, new StringBuffer().append(strings[0]).append("\nV ").append(Mid.version).append(strings[23]).toString().toCharArray(),
                strings[22].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
    }


    private void stopMusic() {
        Mid.soundEnabled = false;
        Audio.stopAll();
        Audio.release();
        if (sceneDepth >= 0) {
            popScene();
            return;
        }
        queueState(Mid.openedOnStart ? (byte) 9 : (byte) 1);
    }


    private void startMusic() {
        if (!Mid.soundEnabled) {
            Mid.soundEnabled = true;
            playSound(menuMusic, true, true, false);
        }
        if (sceneDepth >= 0) {
            popScene();
            return;
        }
        queueState(Mid.openedOnStart ? (byte) 9 : (byte) 1);
    }


    private static void toggleSound() {
        Mid.soundEnabled = !Mid.soundEnabled;
        if (Mid.soundEnabled) {
            playSound(confirmMusic, true, false, false);
        } else {
            Audio.stopAll();
        }
    }


    private void handleLevelKey(char key) {
        if (subState == 5) {
            if (!overlay.isOpen()) {
                return;
            }
            if (key == '\u0002') {
                if (timeBonus > 0) {
                    score += timeBonus;
                    timeBonus = 0;
                    timeLeft = 0;
                    return;
                }
                completeLevel();
            }
            return;
        }
        if (subState == 0) {
            if (!overlay.isOpen()) {
                return;
            }
            if (key == '\u0002') {
                setSubState((byte) 1);
                lastFrameMillis = clock;
                playTime = 0L;
                setScene(currentState, (byte) 0, (byte) 4, 5, false, false);
            }
            return;
        }
        if (key == keyLayout[2] || key == '\u0003') {
            pushSlot((byte) 2);
            return;
        }
        if (key == keyLayout[3] || key == '\u0004') {
            pushSlot((byte) 3);
            return;
        }
        if (key == keyLayout[0] || key == '\u0005') {
            pushSlot((byte) 0);
            return;
        }
        if (key == keyLayout[1] || key == '\u0006') {
            pushSlot((byte) 1);
            return;
        }
        if (key == keyLayout[4] || key == '\u0002') {
            pushSlot((byte) 4);
            return;
        }
        if (key == '\u0001') {
            pauseLevel();
        }
    }


    public final void runGameLoop() {
        input.reset();
        lastFrameTime = System.currentTimeMillis();
        accumulatedTime = 0;
        running = true;
        fpsStamp = System.currentTimeMillis();
        while (running) {
            frameUpdated = false;
            int delta = (int) (accumulatedTime + elapsedFrameTime());
            // fixed 40 ms update steps, then one repaint if anything was updated
            while (true) {
                accumulatedTime = delta;
                if (accumulatedTime < 40 || !running) {
                    break;
                }
                frameUpdated = true;
                updateCount++;
                tick();
                busy = false;
                delta = accumulatedTime - 40;
            }
            try {
                if (frameUpdated) {
                    fpsCounter++;
                    repaint();
                    serviceRepaints();
                }
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        shutdown();
    }


    private void shutdown() {
        input.reset();
        running = false;
        Audio.stopAll();
        Audio.release();
        freeMenuResources();
        queueState((byte) -1);
        quit();
    }


    // time since the previous call, capped at 80 ms
    public static final long elapsedFrameTime() {
        long now;
        long frameTime = (now = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = now;
        totalElapsed += frameTime;
        if (frameTime < 80L) {
            return frameTime;
        }
        return 80L;
    }



   private void updateIntro() {
      switch(phase) {
      case 0:
         this.loadMenuResources();
         this.allocBuffer();
         initGlowBuffers();
         this.barWidths[0] = 4;
         this.barWidths[1] = 4;
         advancePhase(1);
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
            advancePhase(1);
         }
         break;
      case 2:
         if(this.active && clock - fadeStartTime > 100L) {
            advancePhase(1);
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
            advancePhase(1);
         }
         break;
      case 4:
         if(this.active && clock - fadeStartTime > 1000L) {
            advancePhase(1);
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
            advancePhase(1);
         }
         break;
      case 6:
         if(this.active && clock - fadeStartTime > 1000L) {
            advancePhase(1);
         }
         break;
      case 7:
         this.endIntro();
      }

   }


   private void updateLevel() {
      switch(subState) {
      case 0:
         if(overlay != null) {
            overlay.update();
         }
         break;
      case 1:
      case 4:
         if(!player.paused) {
            // Only unpaused time is added to playTime. timeLeft becomes the whole seconds
            // left out of timeLimit: with timeLimit 90 and 30500 ms played it is 60.
            playTime += clock - lastFrameMillis;
            lastFrameMillis = clock;
            timeLeft = (int)(timeLimit - playTime / 1000L);
         }

         this.checkLevelEnd();
         player.update();
         updateShots();
         this.updateBonuses();
         updatePickups();
         Ball.update();
         this.updateBalls();
         updateParticles();
         updateHazards();
         if(mode == 1 && subState == 1) {
            this.updateSpawns();
         }
         break;
      case 5:
         if(overlay != null) {
            overlay.update();
            if(overlay.isOpen() && timeBonus > 0) {
               // Each update after the overlay opens turns 100 of the leftover timeBonus into 100
               // points. It also lowers timeLeft by one.
               timeBonus -= 100;
               score += 100;
               --timeLeft;
            }
         }
      }

   }


   private static void resetEndless() {
      levelIndex = 53;
      mode = 1;
      level = 0;
      score = 0;
      lives = 2;
   }


   private static void startEndlessLevel(int levelNum) {
      level = levelNum;
      // Level 3 gives a frame budget of 16 and a spawn interval of 3700 ms. The interval stops at
      // 1000 ms from level 30. The ball cap stays 20 below level 10 and reaches 100 at level 50.
      levelPops = popsLeft = 10 + levelNum * 2;
      spawnIntervalMillis = (long)Math.max(4000 - levelNum * 100, 1000);
      ballCap = Math.max(20, Math.min(100, level * 2));
   }


   private void updateSpawns() {
      if(clock - lastSpawnMillis > spawnIntervalMillis && ballsLeft < ballCap) {
         // The roll's parity picks kind 0 or 1. Below level 6 kind 0 is always used.
         int ballKind = MathUtil.randomInt(0, 100) % 2;
         if(level < 6) {
            ballKind = 0;
         }

         // spawnCount counts spawns 0..9. On the one slot in each cycle that equals spawnTarget, from
         // level 1 on, a special kind from 3 up is spawned instead.
         if(spawnCount == spawnTarget && level >= 1) {
            ballKind = MathUtil.randomInt(3, 6);
         }

         int x = MathUtil.randomInt(3840, 11520);
         int dir = MathUtil.randomInt(0, 1);
         int step = MathUtil.randomInt(0, 3);
         if(ballKind != 0 && ballKind != 1) {
            int pattern = Sprite.kindSizes[ballKind - 2];
            addBall(x, -512 - Tables.ballRadii[pattern], ballKind, pattern, (2 * dir - 1) * Tables.dxA[pattern], Tables.dyA[pattern], 1, false);
         } else if(ballsLeft + ballTreeSizes[step] > ballCap) {
            lastSpawnMillis = clock;
         } else if(ballKind == 0) {
            addBall(x, -512 - Tables.ballRadii[step], ballKind, step, (2 * dir - 1) * Tables.dxA[step], Tables.dyA[step], 1, false);
         } else {
            addBall(x, -512 - Tables.ballRadii[step], ballKind, step, (2 * dir - 1) * Tables.dxB[step], Tables.dyB[step], 1, false);
         }

         lastSpawnMillis = clock;
         spawnCount = (spawnCount + 1) % 10;
         if(spawnCount == 0) {
            spawnTarget = MathUtil.randomInt(0, 10);
         }
      }

      // The level advances once popsLeft has run down to zero or below, and startEndlessLevel gives it a
      // new budget.
      if(popsLeft <= 0) {
         ++level;
         startEndlessLevel(level);
      }

   }


   private static void updateParticles() {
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


   public static void addParticle(int x, int y, int value, int font) {
      // Layout: [0] value, [1] x, [2] y, [3] font, [4] y at which the particle expires.
      int[] p = new int[5];
      p[0] = value;
      p[3] = font;
      p[1] = x;
      p[2] = y;
      p[4] = y - 768;
      particles.addElement(p);
   }


   private static void updateShots() {
      int cluster = 0;
      int hit = 0;
      if(Track.isEnabled()) {
         // j is set once per call, so a non-blocked, unhit sprite in an earlier cluster also
         // blocks the combo reset for later clusters.
         int j = 1;

         for(int i = 0; i < shotGroups.size(); ++i) {
            Vector sprites = (Vector)shotGroups.elementAt(i);
            cluster = 0;
            hit = 0;

            for(int k = 0; k < sprites.size(); ++k) {
               Track sprite = (Track)sprites.elementAt(k);
               if(sprite.visible) {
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

               shotGroups.removeElementAt(i--);
            }
         }
      }

   }


   private void updateBalls() {
      Ball.tickCount++;

      for(int i = 0; i < balls.size(); ++i) {
         Ball t = (Ball)balls.elementAt(i);
         if(Ball.movesThisFrame()) {
            t.advance();
         }

         if(!t.visible) {
            balls.removeElementAt(i--);
            // In mode 1, kinds 0 and 1 free their whole ballTreeSizes weight when they vanish. Every
            // other ball frees one.
            if(mode == 1 && (t.getType() == 1 || t.getType() == 0)) {
               ballsLeft -= ballTreeSizes[t.size];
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

         for(int i = 0; i < balls.size(); ++i) {
            Ball ball = (Ball)balls.elementAt(i);
            if(ball.actionType != 0 && !ball.handled) {
               if(clock > ball.fireTime) {
                  int step = ball.size;
                  int type = ball.getType();
                  switch(type) {
                  case 0:
                  case 1:
                  case 2:
                     if(ball.actionType == 1) {
                        // Step 4 is the last size and never splits. Since size is 4, no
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
                        addBall(posX, ball.ballY, type, step, -dxTable[step], dyTable[step], ball.colorIndex, false);
                        posX = findSafePosition(ball.ballX, ball.ballY, step, false);
                        addBall(posX, ball.ballY, type, step, dxTable[step], dyTable[step], ball.colorIndex, false);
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
                        Ball child = addBall(posX, ball.ballY, type, step, -dxTable[step], dyTable[step], ball.colorIndex, false);
                        int wait = 0;
                        // upgradeLevels[7] of 1, 2 or 3 gives a 20, 40 or 60 percent chance that step-4
                        // children keep the chain going. Any other value gives none. Children
                        // below step 4 always continue.
                        switch(upgradeLevels[7]) {
                        case 1:
                           wait = 20;
                           break;
                        case 2:
                           wait = 40;
                           break;
                        case 3:
                           wait = 60;
                        }

                        int rnd = MathUtil.randomInt(0, 100);
                        if(child.isLinked && (step != 4 || rnd < wait)) {
                           child.schedule(clock + Tables.delays[7], 2, 0);
                        }

                        posX = findSafePosition(ball.ballX, ball.ballY, step, false);
                        child = addBall(posX, ball.ballY, type, step, dxTable[step], dyTable[step], ball.colorIndex, false);
                        rnd = MathUtil.randomInt(0, 100);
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
                        Ball child = addBall(posX, ball.ballY, type, step, -dxTable[step], dyTable[step], ball.colorIndex, false);
                        if(child != null) {
                           child.schedule(clock + Tables.delays[18], 4, 0);
                        }

                        posX = findSafePosition(ball.ballX, ball.ballY, step, false);
                        child = addBall(posX, ball.ballY, type, step, dxTable[step], dyTable[step], ball.colorIndex, false);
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

                     for(int k = 0; k < balls.size(); ++k) {
                        Ball t1 = (Ball)balls.elementAt(k);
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
                        player.startEffect(17, Tables.delays[17], 0);
                     }
                     break;
                  case 6:
                     player.startEffect(18, Tables.delays[18], 0);
                     break;
                  case 7: {
                     Bonus bonus = new Bonus(1, ball.ballX, ball.ballY);
                     bonuses.addElement(bonus);
                     break;
                  }
                  }

                  if(ball.size != 4) {
                     addPickup(-1, ball.ballX, ball.ballY);
                  }

                  ball.setHandled(true);
                  // Each popped ball runs the endless level's budget down by one (see updateSpawns).
                  --popsLeft;
               }
            }
         }
      } while(spawned);

      // tickCount wraps back to 0 on reaching tickLimit.
      if(Ball.tickCount >= Ball.tickLimit) {
         Ball.tickCount = 0;
      }

   }


   private static void updatePickups() {
      if(Enemy.isEnabled()) {
         for(int i = 0; i < pickups.size(); ++i) {
            Enemy t = (Enemy)pickups.elementAt(i);
            if(t.visible) {
               t.update();
            } else {
               pickups.removeElementAt(i--);
            }
         }
      }

   }


   private void updateBonuses() {
      if(Bonus.isEnabled()) {
         maybeSpawnBonus();

         for(int i = 0; i < bonuses.size(); ++i) {
            Bonus t = (Bonus)bonuses.elementAt(i);
            if(t.visible) {
               t.update();
            } else {
               bonuses.removeElementAt(i--);
            }
         }
      }

   }


   private static void maybeSpawnBonus() {
      int rand = MathUtil.randomInt(1, 100);
      int sum = 0;
      int t = -1;
      if(clock > nextBonusMillis) {
         for(int j = 0; j < 5; ++j) {
            // A type adds weight only when its time threshold is positive and has passed in
            // unpaused seconds. If no weight covers the roll, t stays -1 and nothing spawns, but
            // the 6000 ms wait below still starts.
            if(playTime / 1000L > (long)bonusTimes[j] && bonusTimes[j] > 0) {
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
            int x = MathUtil.randomInt(Tables.bonusSizes[1][0], 15360 - Tables.bonusSizes[1][0]);
            Bonus b = new Bonus(t, x, 0);
            bonuses.addElement(b);
            break;
         }
         case 2: {
            // Three bonuses enter from off screen in a diagonal. Each is 1.5 widths further out
            // and half a height further along; a width of 1024 gives a stepX of 1536.
            int stepX = 3 * (Tables.bonusSizes[2][0] >> 1);
            int height = Tables.bonusSizes[2][1];
            int trailLeft = 1;
            int trailDown = 1;
            int x;
            if(Sprite.randomSign() == 1) {
               x = 0 - Tables.bonusSizes[2][0];
            } else {
               trailLeft = 0;
               x = 15360 + Tables.bonusSizes[2][0];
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
            int x = Sprite.randomSign() == 1 ? 0 - Tables.bonusSizes[4][0] : 15360 + Tables.bonusSizes[4][0];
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
      int clearX = Tables.ballRadii[shapeIdx];
      int safeX = goLeft?targetX - clearX:targetX + clearX;
      int safeY = targetY;

      for(int i = 0; i < Ball.shapes[shapeIdx].length; ++i) {
         int tempX = Ball.shapeOffsets[shapeIdx][i << 1] + safeX;
         int tempY = Ball.shapeOffsets[shapeIdx][(i << 1) + 1] + safeY;
         short tile = (short)tileMap.getLayer(0).cellAt(tempX, tempY);
         if(tileMap.getLayer(0).isSolid(tile)) {
            if(goLeft) {
               ++safeX;
            } else {
               --safeX;
            }

            // restart the check from the first shape point after the loop increment
            i = -1;
         }

         if(safeX <= 512 || safeX >= 14848) {
            System.out.println("Problem!!!!!!!!!!!!!!!!!!!!!! the new ball is almost out of screen");
            break;
         }
      }

      return safeX;
   }


   public static void addPickup(int t, int targetX, int targetY) {
      if(t == -1) {
         t = rollPickupType();
      }

      if(t != -1) {
         int toFire = t;
         // rollPickupType returns 13..42 and 43..47 as variants of 13 and 14. Table lookups use the
         // collapsed index, while toFire keeps the variant.
         if(t >= 13 && t < 43) {
            t = 13;
         } else if(t >= 43 && t < 48) {
            t = 14;
         }

         int delayUnits = Tables.groundTimes[t];
         int delay = Tables.delays[t];
         // upgradeLevels has 11 entries, so higher types get 0.
         pickups.addElement(new Enemy(targetX, targetY, toFire, t, delayUnits, delay, t < upgradeLevels.length?upgradeLevels[t]:0));
      }

   }


   private static int rollPickupType() {
      int t = MathUtil.randomInt(0, 100);
      int sum = 0;
      int result = -1;

      // result stays -1 when the 15 weights together do not exceed the roll.
      for(int i = 0; i < 15; ++i) {
         sum += pickupWeights[i];
         if(t < sum) {
            result = i;
            if(i == 13) {
               result += MathUtil.randomInt(0, 29);
            } else if(result == 14) {
               result += 29 + MathUtil.randomInt(0, 4);
            }
            break;
         }
      }

      return result;
   }


   private void checkLevelEnd() {
      if(subState == 4) {
         // subState 4 allows 1500 ms for player.done before moving to scene 5 and resetting.
         if(!player.done && clock > deadlineMillis) {
            setScene(currentState, (byte)0, (byte)0, 5, false, false);
            this.setSubState((byte)5);
            player.stop(9);
            player.restart();
            resetHudCache();
            return;
         }
      } else {
         if(mode == 0 || mode == 2) {
            if(ballsLeft <= 0 && timeLeft > 0) {
               this.setSubState((byte)4);
               deadlineMillis = clock + 1500L;
               return;
            }

            if(timeLeft <= 0 && !player.paused) {
               player.stop(9);
               player.stop(15);
               player.reset();
            }
         } else if(level == 99) {
            this.setSubState((byte)4);
            deadlineMillis = clock + 1500L;
            return;
         }

         if(player.health <= 0) {
            --lives;
            playTime += clock - lastFrameMillis;
            // With no lives left the game goes to state 5. Otherwise state 7 is queued behind
            // state 3.
            if(lives < 0) {
               queueState((byte)5);
               return;
            }

            queueState((byte)7);
            this.setSubState((byte)3);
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
      advanceAchievement(6);
      advanceAchievement(7);
      advanceAchievement(8);
      saveData(3);

      int i;
      // The loop stops after incrementing past the first entry lower than score, hence the step
      // back below. A tie does not displace an entry. Shifting drops the last entry.
      for(i = 0; !isHigh && i < topScores[mode].length; ++i) {
         if(topScores[mode][i] < score) {
            isHigh = true;
         } else {
            isHigh = false;
         }
      }

      if(isHigh) {
         --i;

         for(int j = topScores[mode].length - 1; j > i; --j) {
            topScores[mode][j] = topScores[mode][j - 1];
         }

         topScores[mode][i] = score;
         saveData(0);
      }

   }


   private void completeLevel() {
      switch(mode) {
      case 0:
         if(debugAllCleared) {
            cellProgress = checkpointIndexes.length - 1;
            queueState((byte)6);
            return;
         }

         // levelIndex 53 is the value resetEndless sets, so the first pass always counts.
         if(levelIndex % 3 == 0 || levelIndex == 53) {
            if(cellStates[stage] != 2) {
               cellStates[stage] = 2;
               ++doneCount;
               advanceAchievement(0);
               advanceAchievement(1);
               advanceAchievement(2);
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

                  this.showMap();
               }
            } else {
               this.showMap();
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


   private void showMap() {
      queueState((byte)2);
      setScene(0, (byte)1, (byte)0, 0, true, false);
      setScene(8, (byte)1, (byte)3, 4, true, true);
   }


   private void endIntro() {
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


   /**
    * Advances one row of achievements, whose columns are: done flag, progress, target, and a fourth
    * value not read here. A row is changed only while its done flag is 0, so a finished row is
    * never changed again. Rows 6 to 8 are score goals: once score reaches the target, progress
    * jumps straight to it. Every other call adds 1, capped at the target. For example, row 0 goes
    * 4 to 5 and stops at 5.
    */
   public static void advanceAchievement(int index) {
      if (achievements[index][0] == 0) {
         if (index == 6 && score >= 50000) {
            achievements[index][1] = 50000;
         } else if (index == 7 && score >= 100000) {
            achievements[index][1] = 100000;
         } else if (index == 8 && score >= 200000) {
            achievements[index][1] = 200000;
         } else {
            achievements[index][1] = Math.min(achievements[index][1] + 1, achievements[index][2]);
         }

         // Reaching the target sets the done flag, which freezes the row.
         if (achievements[index][1] == achievements[index][2]) {
            achievements[index][0] = 1;
         }
      }

   }


   public GameState() {
      this.active = false;
      this.chosenStage = 0;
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
      for(int i = 0; i < slotAges.length; ++i) {
         slotAges[i] = 0;
      }

   }


   // Ages every active slot and marks the given one as the newest.
   private static void pushSlot(byte slot) {
      // slotAges holds ages: 0 is inactive, 1 is newest, and larger numbers are older. Every
      // active slot ages first, so the pushed slot ends up at 1. If it was already active, its old
      // age is simply overwritten.
      for(int i = 0; i < slotAges.length; ++i) {
         if (slotAges[i] > 0) {
            ++slotAges[i];
         }
      }

      slotAges[slot] = 1;
   }


   public static final void popSlot(byte slot) {
      int age;
      // Removing a slot closes the gap by moving only the slots older than it back one step. This
      // keeps active ages running 1..n with no holes. Popping an inactive slot changes nothing.
      if ((age = slotAges[slot]) > 0) {
         slotAges[slot] = 0;

         for(int i = 0; i < slotAges.length; ++i) {
            if (slotAges[i] > age) {
               --slotAges[i];
            }
         }
      }

   }


   // Slot 4 wins outright; otherwise the most recently pushed active slot, or -1.
   public static final int findNewestSlot() {
      int found = -1;
      // 100 is only a starting bound, and ages stay far below it with five slots. Ties cannot
      // happen because pushSlot and popSlot keep ages distinct.
      int lowest = 100;
      if (slotAges[4] > 0) {
         return 4;
      } else {
         for(int i = 0; i < slotAges.length; ++i) {
            if (slotAges[i] < lowest && slotAges[i] > 0) {
               lowest = slotAges[i];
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
   }


   private static void loadZedSprite() {
      loading = true;
      loadTotal = 2;
      loadStep = 0;
      background = ResourceLoader.getInstance().loadImage("zed.png");
      bufferHeight = background.getHeight();
      bufferWidth = background.getWidth();
      halfImageWidth = bufferWidth >> 1;
      halfImageHeight = bufferHeight >> 1;
      // Centres the image on the point (160,120). For example, a 100x60 image gives imageLeft 110
      // and imageTop 90.
      imageLeft = 160 - (bufferWidth >> 1);
      imageTop = 120 - (bufferHeight >> 1);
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
         achievementsSprite = new Images(ResourceLoader.getInstance().loadSpriteData("achievements", false), 0, 1, true, false, "achievements");
         this.tickRepaint();
         selectImage = ResourceLoader.getInstance().loadImage("sel.png");
         this.tickRepaint();
         button = new Images(ResourceLoader.getInstance().loadSpriteData("ui", false), 0, 1, true, false, "ui");
         Overlay.load();
         mapImage = ResourceLoader.getInstance().loadImage("map.png");
         mapWidth = mapImage.getWidth();
         mapHeight = mapImage.getHeight();
         this.tickRepaint();
         cellImageOff = ResourceLoader.getInstance().loadImage("point.png");
         this.tickRepaint();
         handImage = ResourceLoader.getInstance().loadImage("shop.png");
         this.tickRepaint();
         cellImageOn = ResourceLoader.getInstance().loadImage("locked.png");
         this.tickRepaint();
         shipImage = ResourceLoader.getInstance().loadImage("sship.png");
         this.tickRepaint();
         ballSprites = new Images[2];
         hexagonSprites = new Images[1];
         // Both entries load the same "balls" data and differ only in palette, 1 and 3. Each has
         // its own build step because the palette is set before building.
         ballSprites[0] = new Images(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
         ballSprites[0].setPalette(1);
         ballSprites[0].build();
         ballSprites[1] = new Images(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
         ballSprites[1].setPalette(3);
         ballSprites[1].build();
         this.tickRepaint();
         hexagonSprites[0] = new Images(ResourceLoader.getInstance().loadSpriteData("hexagon", false), 0, 1, true, false);
         hexagonSprites[0].setPalette(1);
         hexagonSprites[0].build();
         this.tickRepaint();
         eballsSprite = new Images(ResourceLoader.getInstance().loadSpriteData("eballs", false), 0, 1, true, false, "eballs");
         this.tickRepaint();
         bonusSprites = new Images[4];

         for(int i = 0; i < bonusSprites.length; ++i) {
            bonusSprites[i] = new Images(ResourceLoader.getInstance().loadSpriteData(Tables.bonusSpriteNames[i], false), 0, 1, true, false, Tables.bonusSpriteNames[i]);
         }

         this.tickRepaint();
         itemsSprite = new Images(ResourceLoader.getInstance().loadSpriteData("items", false), 0, 1, true, false, "items");
         this.tickRepaint();
         cardSprite = new Images(ResourceLoader.getInstance().loadSpriteData("player", false), 0, 1, true, false, "player");
         shopSprite = new Images(ResourceLoader.getInstance().loadSpriteData("shop", false), 0, 1, true, false, "shop");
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
         mapImage = null;
         cellImageOff = null;
         cellImageOn = null;
         shipImage = null;
         handImage = null;
         cardSprite = null;
         shopSprite = null;
         achievementsSprite = null;
         ballSpritesB = null;
         eballsSprite = null;
         hexFxSprites = null;
         bonusSprites = null;
         overlay = null;
         Overlay.unload();
         System.gc();
         this.spritesLoaded = false;
      }

   }


   private void loadFonts() {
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
      pickupWeights = new int[15];
      bonusWeights = new int[5];
      bonusTimes = new int[5];
   }


   /**
    * The sprite file and the palette both come from one index: the file is "bg" plus (index/3 +
    * 1), and the palette is index % 3. For example, index 4 gives "bg2" with palette 1.
    */
   private static void loadBackground(int index) {
      bgSprite = null;
      bgSprite = new Images(ResourceLoader.getInstance().loadSpriteData(new StringBuffer().append("bg").append(index / 3 + 1).toString(), false), 0, 1, true, false);
      bgSprite.setPalette(index % 3);
   }


   private void loadLevel(boolean flag) {
      // The weight and time arrays are allocated fresh before the map loads, so values from the
      // previous level never carry over.
      allocateArrays();
      tileMap = null;
      tileMap = new TileMap((byte)1, (byte)1);
      tileMap.loadMap("level", levelIndex);
      this.tickRepaint();
      tileMap.setLayer(0, "blocks");
      tileMap.updateLayer(0, "codes.bin");
      this.tickRepaint();
      // In mode 1 every level uses background 0; otherwise the level number levelIndex picks it.
      loadBackground(mode == 1 ? 0 : levelIndex);
      this.tickRepaint();
      screen = new TileRenderer();
      screen.render(flag);
      // bgSprite is dropped once render has run; loadBackground loads it again for each level.
      bgSprite = null;
   }


   private void loadLevelSprites() {
      blocksSprite = new Images(ResourceLoader.getInstance().loadSpriteData("blocks2", false), 0, 1, true, false);
      blocksSprite.setPalette(blockVariants[levelIndex]);
      frameSprite = new Images(ResourceLoader.getInstance().loadSpriteData("frame", false), 0, 1, true, false);
      blocks3Sprite = new Images(ResourceLoader.getInstance().loadSpriteData("blocks3", false), 0, 1, true, false);
      ballSprites = new Images[2];
      hexagonSprites = new Images[1];
      ballSprites[0] = new Images(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSprites[0].setPalette(1);
      ballSprites[0].build();
      ballSprites[1] = new Images(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSprites[1].setPalette(3);
      ballSprites[1].build();
      this.tickRepaint();
      hexagonSprites[0] = new Images(ResourceLoader.getInstance().loadSpriteData("hexagon", false), 0, 1, true, false);
      hexagonSprites[0].setPalette(1);
      hexagonSprites[0].build();
      this.tickRepaint();
      // levelIndex indexes the per-level tables, so it must stay below their length of 54. The colour
      // values are 0 to 2, so they never collide with entry 3, which is filled separately below.
      int colorIndex = ballColorIndexes[levelIndex];
      // Only the entry for colorIndex and entry 3 are filled; the other entries stay null.
      // ballFxSprites and hexFxSprites hold only the colorIndex entry.
      ballSpritesB = new Images[4];
      ballFxSprites = new Images[3];
      hexFxSprites = new Images[3];
      ballSpritesB[colorIndex] = new Images(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSpritesB[colorIndex].setPalette(colorIndex);
      ballSpritesB[colorIndex].build();
      ballFxSprites[colorIndex] = new Images(ResourceLoader.getInstance().loadSpriteData("ballsfx", false), 0, 1, true, false);
      ballFxSprites[colorIndex].setPalette(colorIndex);
      ballFxSprites[colorIndex].build();
      hexFxSprites[colorIndex] = new Images(ResourceLoader.getInstance().loadSpriteData("hexagon", false), 0, 1, true, false);
      hexFxSprites[colorIndex].setPalette(colorIndex);
      hexFxSprites[colorIndex].build();
      ballSpritesB[3] = new Images(ResourceLoader.getInstance().loadSpriteData("balls", false), 0, 1, true, false);
      ballSpritesB[3].setPalette(3);
      ballSpritesB[3].build();
      this.tickRepaint();
      eballsSprite = new Images(ResourceLoader.getInstance().loadSpriteData("eballs", false), 0, 1, true, false, "eballs");
      this.tickRepaint();
      hudSprites = new Images[2];
      hudSprites[0] = new Images(ResourceLoader.getInstance().loadSpriteData("hud", false), 0, 1, true, false, "hud");
      this.tickRepaint();
      bonusSprites = new Images[4];

      for(int i = 0; i < bonusSprites.length; ++i) {
         bonusSprites[i] = new Images(ResourceLoader.getInstance().loadSpriteData(Tables.bonusSpriteNames[i], false), 0, 1, true, false, Tables.bonusSpriteNames[i]);
      }

      this.tickRepaint();
      gunsSprite = new Images(ResourceLoader.getInstance().loadSpriteData("guns", false), 0, 1, true, false, "guns");
      this.tickRepaint();
      shieldSprite = new Images(ResourceLoader.getInstance().loadSpriteData("shield", false), 0, 1, true, false, "shield");
      this.tickRepaint();
      // playerSprite and boostedPlayerSprite share one sprite sheet chosen by difficulty and differ
      // only in palette. difficulty must be a valid index into difficultySpriteNames.
      playerSprite = new Images(ResourceLoader.getInstance().loadSpriteData(Tables.difficultySpriteNames[difficulty], false), 0, 1, true, false, Tables.difficultySpriteNames[difficulty]);
      playerSprite.setPalette(0);
      playerSprite.build();
      boostedPlayerSprite = new Images(ResourceLoader.getInstance().loadSpriteData(Tables.difficultySpriteNames[difficulty], false), 0, 1, true, false, Tables.difficultySpriteNames[difficulty]);
      boostedPlayerSprite.setPalette(1);
      boostedPlayerSprite.build();
   }


   /**
    * Level resources are cleared so the garbage collector can reclaim them before the next level
    * loads.
    */
   private static void releaseLevelSprites() {
      if (cachedFrames != null) {
         cachedFrames.removeAllElements();
         cachedFrames = null;
      }

      tileMap = null;
      bonusSprites = null;
      gunsSprite = null;
      shieldSprite = null;
      playerSprite = null;
      boostedPlayerSprite = null;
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


   private static void initUpgradePrices() {
      // Only difficulties 0 and 1 replace the table. Any other value keeps whatever upgradePrices
      // already holds. Both tables have 36 entries in a repeating pattern of three.
      if (difficulty == 0) {
         int[] delays = new int[]{5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15};
         upgradePrices = delays;
      } else if (difficulty == 1) {
         int[] delays = new int[]{2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10};
         upgradePrices = delays;
      }

   }


   /**
    * The delay table is chosen first, then state 3 is queued, and only then are the counters
    * reset.
    */
   private static void resetLevel() {
      initUpgradePrices();
      queueState((byte)3);
      resetHudCache();
   }


   public static void log(String message) {
      System.out.println(message);
   }


   /**
    * The queue is created on first use. Each entry captures the time and both values in an
    * anonymous object.
    */
   public final void addBlockBreak(long when, int firstValue, int secondValue) {
      if (this.blockBreaks == null) {
         this.blockBreaks = new Vector();
      }

      this.blockBreaks.addElement(new FloatingText(when, firstValue, secondValue));
   }


	private void paintBlockBreaks(Graphics graphics) {
		if (blockBreaks != null && blockBreaks.size() > 0) {
			int scaleX = TileRenderer.scaleUnits(512);
			int scaleY = TileRenderer.scaleUnits(512);
			for (int i = 0; i < blockBreaks.size(); i++) {
				FloatingText entry = (FloatingText) blockBreaks.elementAt(i);
				// An entry is removed once drawAnimation returns -1. The i-- keeps the loop from
				// skipping the element that shifts into this slot.
				if (blocksSprite.drawAnimation(graphics, 0, clock - entry.startTime, entry.x * scaleX + 0,
						entry.y * scaleY + 4, 0, false) == -1)
					blockBreaks.removeElementAt(i--);
			}
		}
	}


	private void paintHud(Graphics graphics) {
		int lineX = 5;
		graphics.setClip(0, 0, 320, 240);
		fillRect(graphics, 240, 0, 81, 241, 0x111133);
		fillRect(graphics, 0, 0, 0, 240, 0x111133);
		fillRect(graphics, 0, 236, 240, 4, 0x111133);
		fillRect(graphics, 240, 0, 0, 232, 0x111133);
		graphics.setClip(240, 0, 81, 241);
		graphics.setColor(0x595971);
		for (int lineStart = -235; lineStart < 320; lineStart += 10, lineX += 10)
			graphics.drawLine(Math.max(0, lineStart), Math.max(0, -lineStart), Math.min(320, lineX),
					Math.min(240, 240 - (lineX - 320)));
		if (mode != 1) {
			int flash = 0;
			// Frame 15 is used only when subState is neither 0 nor 5, timeLeft is at most 10
			// and cooldownReady(100, 1) holds.
			if (subState != 0 && subState != 5 && timeLeft <= 10 && cooldownReady(100, 1))
				flash = 15;
			String label = padDigits(timeLeft, 3);
			int x = 240 + GameData.hudOffsets[0];
			int y = 0 + GameData.hudOffsets[1];
			hudSprites[frameIndex].drawFrame(graphics, flash, x, y, 0);
			int tx = 240 + GameData.hudOffsets[2];
			int ty = 0 + GameData.hudOffsets[3];
			fonts[2].drawString(graphics, label, tx, ty, 36);
			shownTime = timeLeft;
		} else {
			int x = 240 + GameData.hudOffsets[16];
			int y = 0 + GameData.hudOffsets[17];
			fonts[2].drawWrapped(graphics, strings[122], x, y, 320 - x, fonts[2].lineHeight, 3);
			fonts[2].drawWrapped(graphics, padDigits(level + 1, 2), x, y + fonts[2].lineHeight, 320 - x,
					fonts[2].lineHeight, 3);
			levelRows = hoverIndex;
			int barX = 240 + GameData.hudOffsets[14];
			int barY = 0 + GameData.hudOffsets[15];
			hudSprites[frameIndex].drawFrame(graphics, 16, barX, barY, 0);
			barX += 4;
			int fillY = barY - hudSprites[frameIndex].frameOffsetY(16);
			fillY += 4;
			int barWidth = hudSprites[frameIndex].frameWidth(16) - 8;
			int barHeight = hudSprites[frameIndex].frameHeight(16) - 8;
			// For example, barWidth 60, popsLeft 30 and levelPops 120 give 15. The covering fill
			// grows from the bar's right edge.
			int fillWidth = barWidth * popsLeft / levelPops;
			if (level == 99)
				fillWidth = barWidth;
			graphics.setColor(0x111133);
			graphics.fillRect(barX + barWidth - fillWidth, fillY, fillWidth, barHeight);
		}
		String scoreText = padDigits(score, 8);
		int scoreX = 240 + GameData.hudOffsets[10];
		int scoreY = 0 + GameData.hudOffsets[11];
		fonts[3].drawString(graphics, scoreText, scoreX, scoreY, 40);
		int spriteIndex = 2;
		if (subState == 5) {
			spriteIndex = 4;
		} else if (player.boosted) {
			spriteIndex = 3;
		}
		int livesX = 240 + GameData.hudOffsets[12];
		int livesY = 0 + GameData.hudOffsets[13];
		int iconWidth = hudSprites[frameIndex].frameWidth(4);
		String livesText = new StringBuffer().append("x").append(lives).toString();
		hudSprites[frameIndex].drawAnimation(graphics, spriteIndex, clock - scrollOffset, livesX, livesY, 0,
				spriteIndex != 3);
		if (lives >= 0)
			fonts[2].drawString(graphics, livesText, livesX + iconWidth, livesY - 1, 6);
		shownLives = lives;
		graphics.setClip(0, 0, 320, 240);
		hudSprites[frameIndex].drawFrame(graphics, walkFrame + 1, 240 + GameData.hudOffsets[4],
				0 + GameData.hudOffsets[5], 0);
		// While the player moves, walkFrame cycles 0, 1, 2, so the frame drawn above cycles 1, 2, 3.
		walkFrame = player.isMoving() ? (walkFrame + 1) % 3 : 0;
		if (player.weapon != 0)
			itemsSprite.drawFrame(graphics, player.weapon - 1, 240 + GameData.hudOffsets[4],
					0 + GameData.hudOffsets[5], 0);
	}


	private void initGame() {
		playTime = 0;
		timeLeft = 0;
		comboLevel = 1;
		pickups = new Vector();
		Enemy.setEnabled(true);
		shotGroups = new Vector();
		Track.setEnabled(true);
		bonuses = new Vector();
		Bonus.init(mode == 0);
		tickRepaint();
		particles = new Vector();
		hazards = new Vector();
		balls = new Vector();
		ballsLeft = 0;
		Ball.resetAll();
		Ball.setShown(true);
		Ball.setShown(true);
		Ball.setSpeed(1);
		tickRepaint();
		hiddenItems = new Vector();
		tileMap.runEvents();
		if (mode == 1) {
			// In mode 1, whatever runEvents put into balls is discarded and the count restarts
			// before startEndlessLevel builds the level.
			balls.removeAllElements();
			ballsLeft = 0;
			player.weapon = 2;
			startEndlessLevel(level);
		}
		tickRepaint();
		setSubState((byte) 0);
		input.reset();
		clearSlots();
		overlay = new Overlay(120, 110, 240, 139, true);
	}


	private static void loadLanguage(int index, boolean apply) {
		// The choice is stored before the file is loaded. For example, a code of "en" would read
		// "langen.dat". strings becomes null if loading fails.
		if (apply) {
			Mid.language = index;
			Mid.storeSettings();
		}
		strings = loadStrings(new StringBuffer().append("lang").append(Mid.languageCodes[index]).append(".dat")
				.toString());
	}


	public static final String replaceAll(String text, String target, String replacement) {
		if (text.length() == 0)
			return text;
		int length;
		if ((length = target.length()) == 0)
			return text;
		StringBuffer buffer = new StringBuffer();
		int indexOf;
		while ((indexOf = text.indexOf(target)) != -1) {
			// Since length equals target.length(), this prefix is text.substring(0, indexOf). For
			// example, replaceAll("a^b^", "^", "\n") gives "a\nb\n". An empty text or an empty
			// target is returned unchanged.
			if (indexOf != 0)
				buffer.append(new StringBuffer().append(
						text.substring(0, indexOf - length + target.length())).append(
						replacement).toString());
			else
				buffer.append(replacement);
			// Drop the consumed prefix and the match, so the next indexOf searches only what
			// remains.
			text = text.substring(indexOf + length);
		}
		buffer.append(text);
		return buffer.toString();
	}


	private static String[] loadStrings(String name) {
		return readLines(name, true);
	}


	public static Ball addBall(int x, int y, int kind, int level, int speed, int count,
			int extra, boolean flag) {
		Ball ball = null;
		int passes = 1;
		// For kind 0 with flag set, count + 1 copies are spawned with count zeroed, so count > 0
		// yields several balls and count <= 0 yields one.
		if (flag && kind == 0) {
			passes = count > 0 ? count + 1 : 1;
			count = 0;
		}
		for (int pass = 0; pass < passes; pass++) {
			// Insert before the first entry whose size is at least level, which keeps balls
			// sorted by ascending size.
			int insertAt = balls.size();
			for (int k = 0; k < balls.size(); k++) {
				if ((ball = (Ball) balls.elementAt(k)).size >= level) {
					insertAt = k;
					break;
				}
			}
			// The ball gets ballsLeft + 1 before ballsLeft is raised below.
			ball = new Ball(x, y, kind, level, speed, count, extra, ballsLeft + 1);
			// Each copy is advanced by its stagger offset so that copies do not overlap on the
			// first frame.
			int steps = stepOffset(pass, passes);
			for (int k = 0; k < steps; k++)
				ball.advance();
			balls.insertElementAt(ball, insertAt);
			if (mode == 1 && (kind == 1 || kind == 0)) {
				// level must be 0..4 to index ballTreeSizes. Each entry is twice the next plus one, for
				// example 31 = 2 * 15 + 1.
				ballsLeft += ballTreeSizes[level];
			} else
				++ballsLeft;
		}
		// Only the last ball created is returned.
		return ball;
	}


	// Frames to advance the given copy so that several copies start staggered.
	private static int stepOffset(int index, int count) {
		// Spacing narrows as count grows: 3 frames for up to 4 copies, 10 for 5 or 6, 5 for 7 to
		// 9, and 1 above 9. For example, 6 copies start at 0, 10, 20, 30, 40 and 50. An index past
		// the listed cases gets 0.
		if (count > 9) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			case 8:
				return 8;
			case 9:
				return 9;
			case 10:
				return 10;
			default:
				return 0;
			}
		} else if (count == 7 || count == 8 || count == 9) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 5;
			case 2:
				return 10;
			case 3:
				return 15;
			case 4:
				return 20;
			case 5:
				return 25;
			case 6:
				return 30;
			case 7:
				return 35;
			case 8:
				return 40;
			default:
				return 0;
			}
		} else if (count == 5 || count == 6) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 10;
			case 2:
				return 20;
			case 3:
				return 30;
			case 4:
				return 40;
			case 5:
				return 50;
			default:
				return 0;
			}
		} else if (count == 4) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 3;
			case 2:
				return 6;
			case 3:
				return 9;
			default:
				return 0;
			}
		} else if (count <= 3) {
			switch (index) {
			case 0:
				return 0;
			case 1:
				return 3;
			case 2:
				return 6;
			case 3:
				return 9;
			default:
				return 0;
			}
		} else
			return 0;
	}


	// Splits a UTF-8 resource into lines; '^' in a line stands for a line break.
	private static String[] readLines(String name, boolean flag) {
		try {
			byte[] bytes = ResourceLoader.getInstance().loadBytes(name, true, flag);
			Vector lines = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int read;
			// A line is emitted when byte 10 arrives, and the bytes after the last newline at the end.
			while ((read = input.read()) != -1) {
				line.write(read);
				if (read == 10) {
					lines.addElement(new String(line.toByteArray(), "UTF-8"));
					line.reset();
				}
			}
			if (line.size() > 0)
				lines.addElement(new String(line.toByteArray(), "UTF-8"));
			String[] result = new String[lines.size()];
			for (int i = 0; i < lines.size(); i++) {
				result[i] = (String) lines.elementAt(i);
				// A CRLF or a bare '\n' ending is stripped.
				if (result[i].endsWith("\r\n"))
					result[i] = result[i].substring(0, result[i].length() - 2);
				else if (result[i].endsWith("\n"))
					result[i] = result[i].substring(0, result[i].length() - 1);
				result[i] = replaceAll(result[i], "^", "\n");
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}


	private static boolean loadData(int index) {
		DataInputStream in;
		// A missing record is replaced by defaults, which resetData also writes back. The method
		// then returns false.
		if ((in = Mid.openRecord(saveFileNames[index])) == null) {
			resetData(index);
			return false;
		}
		try {
			// Each case must read fields in exactly the order and types that saveData writes them.
			switch (index) {
			case 0:
				if (topScores == null)
					topScores = new int[3][5];
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < topScores[i].length; j++)
						topScores[i][j] = in.readInt();
				break;
			case 1:
				cellProgress = in.readInt();
				doneCount = in.readInt();
				lives = in.readInt();
				tutorialSeen = in.readBoolean();
				finished = in.readBoolean();
				score = in.readInt();
				coins = in.readInt();
				difficulty = in.readInt();
				for (int i = 0; i < upgradeLevels.length; i++)
					upgradeLevels[i] = in.readInt();
				for (int i = 0; i < cellStates.length; i++)
					cellStates[i] = in.readByte();
				break;
			case 2:
				for (int i = 0; i < 10; i++)
					statCounters[i] = in.readInt();
				break;
			case 3:
				for (int i = 0; i < 12; i++) {
					achievements[i][0] = in.readInt();
					achievements[i][1] = in.readInt();
				}
				break;
			case 4:
				// The name is stored length-first, then one char per element.
				keyLayout = new char[in.readInt()];
				for (int i = 0; i < keyLayout.length; i++)
					keyLayout[i] = in.readChar();
				break;
			}
			return true;
		} catch (IOException e) {
			resetData(index);
			return false;
		}
	}


	private static void resetData(int index) {
		switch (index) {
		case 0:
			if (topScores == null)
				topScores = new int[3][5];
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < topScores[i].length; j++)
					topScores[i][j] = 500000 * (5 - j);
			break;
		case 1:
			cellProgress = 0;
			doneCount = 0;
			lives = 2;
			tutorialSeen = false;
			finished = false;
			score = 0;
			coins = 0;
			for (int i = 0; i < upgradeLevels.length; i++)
				upgradeLevels[i] = 0;
			for (int i = 0; i < cellStates.length; i++)
				cellStates[i] = (byte) (i < checkpointIndexes[cellProgress] ? 1 : 0);
			break;
		case 2:
			for (int i = 0; i < 10; i++)
				statCounters[i] = 0;
			break;
		case 3:
			for (int i = 0; i < 12; i++) {
				achievements[i][0] = 0;
				achievements[i][1] = 0;
			}
			break;
		case 4:
			keyLayout = new char[defaultLayout.length];
			System.arraycopy(defaultLayout, 0, keyLayout, 0, defaultLayout.length);
			break;
		}
		// Resetting always persists, so the next load finds a record.
		saveData(index);
	}


	public static void saveData(int index) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			switch (index) {
			case 0:
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < topScores[i].length; j++)
						out.writeInt(topScores[i][j]);
				break;
			case 1:
				out.writeInt(cellProgress);
				out.writeInt(doneCount);
				out.writeInt(lives);
				out.writeBoolean(tutorialSeen);
				out.writeBoolean(finished);
				out.writeInt(score);
				out.writeInt(coins);
				out.writeInt(difficulty);
				for (int i = 0; i < upgradeLevels.length; i++)
					out.writeInt(upgradeLevels[i]);
				for (int i = 0; i < cellStates.length; i++)
					out.writeByte(cellStates[i]);
				break;
			case 2:
				for (int i = 0; i < 10; i++)
					out.writeInt(statCounters[i]);
				break;
			case 3:
				for (int i = 0; i < 12; i++) {
					out.writeInt(achievements[i][0]);
					out.writeInt(achievements[i][1]);
				}
				break;
			case 4:
				out.writeInt(keyLayout.length);
				for (int i = 0; i < keyLayout.length; i++)
					out.writeChar(keyLayout[i]);
				break;
			}
			Mid.writeRecord(saveFileNames[index], bytes);
			out.close();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public final void showNotify() {
		showCount++;
		refreshState();
	}


	public final void hideNotify() {
		hideCount++;
		refreshState();
	}


	private static void refreshState() {
		// pausePending makes repeated show and hide notifications do this only once. States 0 and
		// 10 and an already open pauseScreen are left alone.
		if (pauseScreen == null && strings != null && !pausePending && state != 10
				&& state != 0) {
			Audio.stopAll();
			Audio.release();
			input.reset();
			pausePending = true;
			if (state == 1)
				button = new Images(ResourceLoader.getInstance().loadSpriteData("ui", false), 0, 1,
						true, false, "ui");
		}
		if (exitPending)
			Mid.instance.refresh();
	}


	public final void paint(Graphics graphics) {
		paintState(graphics);
		if (fonts != null && fpsVisible && fonts[3] != null) {
			// This uses the previous frameStart, so it measures the time since fpsStamp up to the
			// last paint.
			frameDelta = frameStart - fpsStamp;
			frameStart = System.currentTimeMillis();
			int lineHeight = fonts[3].lineHeight;
			graphics.setColor(0xFF0000);
			graphics.fillRect(133, 0, 53, lineHeight);
			// About once a second the frame count is shown and the counters restart. In between,
			// the last stored values are shown.
			if (frameDelta >= 1000) {
				graphics.setColor(0xFF00FF);
				graphics.fillRect(133, 0, 53, lineHeight);
				fonts[3].drawString(graphics, new StringBuffer().append(fpsCounter).append("").toString(),
						140, lineHeight, 33);
				heartbeat = comboBest;
				comboCount = fpsCounter;
				fpsCounter = 0;
				comboBest = 0;
				fpsStamp = frameStart;
			} else {
				fonts[3].drawString(graphics, new StringBuffer().append(comboCount).append("").toString(),
						140, lineHeight, 33);
				fonts[3].drawString(graphics, new StringBuffer().append(heartbeat).append("").toString(),
						180, lineHeight, 33);
			}
		}
	}


	private void paintState(Graphics graphics) {
		if (!running) {
			fillRect(graphics, 0, 0, 320, 240, 0xFF000000);
			return;
		}
		if (loading) {
			if (loadTotal > 0 && loadStep <= loadTotal && loadStep >= 0)
				paintProgress(graphics);
			return;
		}
		if (pauseScreen != null) {
			pauseScreen.paint(graphics);
			return;
		}
		if (pageScreen != null) {
			pageScreen.paint(graphics);
			return;
		}
		// Nothing is drawn while the state is switching and requestedState has not caught up.
		if (state != requestedState)
			return;
		if (busy)
			return;
		switch (state) {
		case 0:
			paintIntro(graphics);
			break;
		case 1:
			paintSplash(graphics);
			break;
		case 2:
		case 11:
			paintMenus(graphics);
			break;
		case 3:
			paintLevel(graphics);
			break;
		case 5:
			paintGameOver(graphics);
			break;
		case 6:
			paintWin(graphics);
			break;
		case 8:
			paintTutorial(graphics);
			break;
		case 9:
			paintLinks(graphics);
			break;
		case 12:
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			fonts[0].drawWrapped(graphics, strings[3], 0, 0, 320, 240, 3);
			// Return here so that the soft-key options are not painted over the message.
			return;
		}
		paintSoftKeys(graphics, leftSoftKeyMode, rightSoftKeyMode);
	}


	private static void paintSplash(Graphics graphics) {
		graphics.setColor(MathUtil.color(splashHue, 100, 100));
		graphics.fillRect(0, 0, 320, 240);
		graphics.drawImage(splashImages[frameIndex], 160, 120, 3);
		fonts[0].drawWrapped(graphics, strings[1], 0, 180, 320, 240, 17);
	}


	public static final void paintHighlight(Graphics graphics, int y, int anchor) {
		int width = selectImage.getWidth();
		int x = 0;

		// Using <= draws one more tile so that the right edge is covered even when 320 is not a
		// multiple of the width.
		while (x <= 320) {
			graphics.drawImage(selectImage, x, y - 2, anchor);
			x += width;
		}
	}


	private final void paintMenus(Graphics graphics) {
		paintMap(graphics);
		graphics.setClip(0, 0, 320, 240);
		if (currentState == 5) {
			paintHighlight(graphics, 9, 17);
			fonts[0].drawString(graphics, strings[menuLayouts[16][mode]], 160, 9, 17);
		} else if (currentState == 0) {
			graphics.drawImage(logoImages[frameIndex], 160, -2, 17);
		} else if (currentState == 2) {
			paintHighlight(graphics, 9, 17);
			int index = Board.cursor >= 0 ? Board.cursor : 0;
			fonts[0].drawString(graphics, Mid.languageTitles[index], 160, 9, 17);
		} else {
			paintHighlight(graphics, 9, 17);
			fonts[0].drawString(graphics, strings[sceneTitles[currentState]], 160, 9, 17);
		}
		// the shop shows the coins above its list, where its pages show them
		if (currentState == 14)
			paintCoinBox(graphics);
		// The board is hidden until the overlay reports done.
		if (overlay != null && !overlay.isOpen())
			return;
		paintBoard(graphics);
		if (overlay != null)
			overlay.paintFront(graphics);
	}


    /**
     * Draws the board map: cells up to the current checkpoint, the hand at the checkpoint, a
     * cross-hair following the camera, and the done count. The screen is taken as 320x240, centred
     * at 160,120.
     */
    private static void paintMap(Graphics graphics) {
        paintBackdrop(graphics);
        if (overlay != null) {
            overlay.paintBack(graphics);
            if (!overlay.isOpen()) {
                return;
            }
        }
        if (currentState == 8 && (overlay == null || overlay.isOpen())) {
            // Centres the map image, with the clip inset 1 px on each side.
            int leftX = (320 - mapWidth) >> 1;
            int topY = (240 - mapHeight) >> 1;
            graphics.setClip(leftX + 1, topY + 1, mapWidth - 2, mapHeight - 2);
            graphics.drawImage(mapImage, 160, 121, 3);
            // Pair 17 of cellOffsets is the last cell's position. The big image appears there only
            // at the final checkpoint.
            if (cellProgress == checkpointIndexes.length - 1) {
                graphics.drawImage(shipImage,
                        Tables.cellOffsets[34] + 160,
                        Tables.cellOffsets[35] + 120, 3);
            }
            String progressText = new StringBuffer()
                    .append(doneCount)
                    .append("/")
                    .append(18)
                    .toString();
            fonts[3].drawString(graphics, progressText, 160 + (mapWidth >> 1) - 4, 120 + (mapHeight >> 1) - 4, 40);
            graphics.setColor(0x00FFFF);

            graphics.drawLine(0, 120 + cameraY, 320, 120 + cameraY);
            graphics.drawLine(160 + cameraX, 0, 160 + cameraX, 240);

            // debugOpenStages or debugAllCleared shows all 18 cells. Otherwise cellProgress must
            // stay within 0..6 to index checkpointIndexes.
            int checkpointIdx = !debugOpenStages && !debugAllCleared ? cellProgress : checkpointIndexes.length - 1;
            for (int i = 0; i < checkpointIndexes[checkpointIdx]; ++i) {
                int px = 160 + Tables.cellOffsets[i << 1];
                int py = 120 + Tables.cellOffsets[(i << 1) + 1];
                // The current cell, and unless debugAllCleared any cell not in state 2, is lit only
                // if its state is 1 or debugOpenStages is set; otherwise nothing is drawn for it.
                // Remaining cells are drawn off.
                if ((cellStates[i] != 2 && !debugAllCleared) || (i == Board.cursor)) {
                    if (cellStates[i] == 1 || debugOpenStages) {
                        graphics.drawImage(cellImageOn, px, py, 3);
                    }
                } else {
                    graphics.drawImage(cellImageOff, px, py, 3);
                }
            }

            // Hand positions follow the 18 cell pairs, one per checkpoint, so cellOffsets needs at
            // least 25 pairs.
            int handX = 160 + Tables.cellOffsets[(18 + cellProgress) << 1];
            int handY = 120 + Tables.cellOffsets[((18 + cellProgress) << 1) + 1];
            graphics.drawImage(handImage, handX, handY, 3);

            // -1 marks an unset cursor, which then snaps to the current cell.
            if (cursorX == -1 || cursorY == -1) {
                cursorX = Tables.cellOffsets[Board.cursor << 1];
                cursorY = Tables.cellOffsets[(Board.cursor << 1) + 1];
            }
            // ease the camera a quarter of the way towards the cursor
            if (cameraX > cursorX) {
                // The step is at least 1 px, so the camera always lands exactly. A gap of 40
                // closes by 10, then 7, then 5.
                cameraX -= Math.max(1, (cameraX - cursorX) >> 2);
            } else if (cameraX < cursorX) {
                cameraX += Math.max(1, (cursorX - cameraX) >> 2);
            }
            if (cameraY > cursorY) {
                cameraY -= Math.max(1, (cameraY - cursorY) >> 2);
            } else {
                if (cameraY >= cursorY) {
                    return;
                }
                cameraY += Math.max(1, (cursorY - cameraY) >> 2);
            }
        }
    }


    /**
     * Draws up to two soft-key buttons in the bottom corners. Only the button whose key is pending
     * gets a running time; the other is drawn at time 0. Kind 0 draws nothing, 5 and 6 are text
     * buttons, and the rest pick an icon animation.
     */
    public static void paintSoftKeys(Graphics graphics, byte leftKind, byte rightKind) {
        if (button == null) {
            return;
        }
        int buttonW = button.frameWidth(0);
        int buttonH = button.frameHeight(0);
        // Advances 40 per paint, the same step tick uses for clock.
        softKeyTime += 40L;
        long leftTime;
        long rightTime;
        if (pageScreen == null && pauseScreen == null) {
            leftTime = softKeyState == 1 ? softKeyTime : 0L;
            rightTime = softKeyState == 2 ? softKeyTime : 0L;
        } else {
            leftTime = PageScreen.pendingKey == 1 ? softKeyTime : 0L;
            rightTime = PageScreen.pendingKey == 2 ? softKeyTime : 0L;
        }
        boolean hit = false;
        graphics.setClip(0, 0, 320, 240);
        int x1 = 16 + (buttonW >> 1);
        int x2 = 304 - (buttonW >> 1);
        int y0 = 205 + (buttonH >> 1);
        int y1 = y0;
        // kept across both buttons: an unknown kind reuses the previous icon
        int fontKey = 0;
        for (int i = 0; i < 2; i++) {
            byte action = i == 0 ? leftKind : rightKind;
            int y = i == 0 ? y0 : y1;
            int x = i == 0 ? x1 : x2;
            long time = i == 0 ? leftTime : rightTime;
            String text = "";
            switch (action) {
                case 0:
                    continue;
                case 7:
                    fontKey = 6;
                    break;
                case 9:
                    fontKey = 5;
                    break;
                case 5:
                    text = strings[29];
                    break;
                case 8:
                    fontKey = 7;
                    break;
                case 6:
                    text = strings[30];
                    break;
                case 4:
                    fontKey = 3;
                    break;
                case 3:
                    fontKey = 2;
                    break;
                case 1:
                    fontKey = 1;
                    break;
                case 2:
                    fontKey = 0;
                    break;
            }

            if (text != "") {
                int offset = 0;
                // On frame 50 of the text button animation the label shifts by 2 px to follow the
                // pressed button.
                if (button.frameAt(8, time, false) == 50) {
                    offset = 2;
                }
                if (button.drawAnimation(graphics, 8, time, x, y, 0, false) == -1) {
                    hit = true;
                }
                fonts[2].drawWrapped(graphics, text,
                        x - (buttonW >> 1) - offset,
                        (y + 2) - (buttonH >> 1) + offset,
                        buttonW,
                        fonts[2].lineHeight,
                        3);
            } else {
                if (button.drawAnimation(graphics, fontKey, time, x, y, 0, false) != -1) {
                    continue;
                }
                hit = true;
            }
        }
        // When drawAnimation returns -1 for a button, a pending key of 1 or 2 becomes 3 or 4. For
        // softKeyState, tick then turns 3 and 4 into game keys 0 and 1.
        if (pageScreen != null || pauseScreen != null) {
            if (hit && (PageScreen.pendingKey == 1 || PageScreen.pendingKey == 2)) {
                PageScreen.pendingKey = PageScreen.pendingKey == 1 ? (byte) 3 : (byte) 4;
            }
        } else if (hit && (softKeyState == 1 || softKeyState == 2)) {
            softKeyState = softKeyState == 1 ? (byte) 3 : (byte) 4;
        }
    }


    private static void paintBackground(Graphics graphics) {
        fillRect(graphics, 0, 0, 320, 240, 0);
    }


    private void paintProgress(Graphics graphics) {
        paintBackground(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(5, 227, 309, 7);
        // The bar scales to 306 px: step 8 of 16 gives 153. loadTotal must be nonzero; states 3
        // and 7 set it to 16 and 9 before loading.
        graphics.fillRect(7, 229, (loadStep * 306) / loadTotal, 4);
    }


    private static void paintGameOver(Graphics graphics) {
        paintBackdrop(graphics);
        spiralSprite.drawAnimation(graphics, 0, clock, 160, 120, 0, true);
        playerSprite.drawAnimation(graphics, 7, clock, 160, 120, 0, true);
        fonts[0].drawString(graphics, strings[124], 160, 60, 3);
        fonts[0].drawString(graphics, strings[125], 160, 180, 3);
    }


    /**
     * Draws a triangle from lines whose length starts at 2 * steps - 1 and shrinks by 2. Example:
     * steps 5 gives lengths 9, 7, 5, 3, 1. Dir 2 and 3 stack horizontal lines, the others vertical
     * ones. Dir 1 and 2 step towards smaller coordinates.
     */
    private static void paintArrow(Graphics graphics, int x, int y, int color, byte dir, int steps) {
        int span = (steps << 1) - 1;
        int step = 1;
        graphics.setColor(color);
        graphics.setClip(0, 0, 320, 240);
        if (dir == 1 || dir == 2) {
            step = -1;
        }
        if (dir == 2 || dir == 3) {
            int pos = x - span;
            while (span > 0) {
                graphics.drawLine(pos, y, pos + span, y);
                span -= 2;
                pos++;
                y += step;
            }
        } else {
            int pos = y - span;
            while (span > 0) {
                // Example: x 10, y 157, steps 5, dir 1. The first line runs from y 148 to 156 at x
                // 10 and the last is one pixel at x 6, so the point faces left.
                graphics.drawLine(x, pos, x, (pos + span) - 1);
                span -= 2;
                pos++;
                x += step;
            }
        }
    }


    private void paintLinks(Graphics graphics) {
        paintMap(graphics);
        graphics.setClip(0, 0, 320, 240);
        paintHighlight(graphics, 24, 17);
        fonts[0].drawString(graphics, links[linkIndex].title, 160, 24, 17);
        if (overlay != null) {
            overlay.paintBack(graphics);
            if (!overlay.isOpen()) {
                return;
            }
        }
        int textY = 60;
        int textH = 120;
        if (links[linkIndex].image != null) {
            graphics.drawImage(links[linkIndex].image, 160, 100, 3);
            textY = 144;
            textH = 72;
        }
        fonts[3].drawWrapped(graphics, links[linkIndex].text, 16, textY, 288, textH, 3);
        if (Mid.hasPointer) {
            if (linkIndex > 0) {
                paintArrow(graphics, 10, 157, 0xFFFFFF, (byte) 1, 5);
            }
            if (linkIndex < links.length - 1) {
                paintArrow(graphics, 310, 157, 0xFFFFFF, (byte) 0, 5);
            }
        }
        if (overlay != null) {
            overlay.paintFront(graphics);
        }
    }


    private static void paintTutorial(Graphics graphics) {
        fillRect(graphics, 0, 0, 320, 240, 0);
        fonts[0].drawString(graphics, strings[255], 160, 9, 3);
        tutorialSprite.drawFrame(graphics, tutorialPage, 160, 80, 0);
        // Results 1, 3 and 6 have their own strings; any other index uses 257 plus the index.
        int stringIndex = tutorialPage == 1 ? 270 : (tutorialPage == 3 ? 271 : (tutorialPage == 6 ? 272 : 257 + tutorialPage));
        fonts[3].drawWrapped(graphics, strings[stringIndex], 16, 144, 288, 60, 3);
    }


    private static void paintLevelClear(Graphics graphics) {
        if (overlay != null) {
            overlay.paintBack(graphics);
            if (!overlay.isOpen()) {
                return;
            }
        }
        fonts[0].drawString(graphics, strings[123], 120, 73, 3);
        String text = strings[1];
        if (subState == 5) {
            int fontHeight = fonts[0].lineHeight;
            int y = 166 - fontHeight;
            int height = fontHeight << 1;
            if (overlay.isOpen() && timeBonus > 0) {
                fonts[0].drawWrapped(graphics, text, 0, y, 240, height, 3);
            } else if ((clock / 200L % 2L) == 0L) {
                fonts[0].drawWrapped(graphics, text, 0, y, 240, height, 3);
            }
        } else if ((clock / 200L % 2L) == 0L) {
            fonts[0].drawString(graphics, text, 120, 166, 3);
        }
        if (mode != 1) {
            fonts[3].drawString(graphics,
                new StringBuffer().append(strings[83]).append(": ").append(Math.max(0, finalTimeLeft * 100)).toString(),
                120,
                108, 3);
        }
        String scoreText = new StringBuffer().append(strings[84]).append(": ").append(coins).toString();
        // The width includes two icon widths. The icon sits half this width right of x 120 and 5/8
        // of its height lower.
        int textW = fonts[3].stringWidth(scoreText.toCharArray()) + (itemsSprite.frameWidth(18) << 1);
        itemsSprite.drawAnimation(graphics, 12, clock, 120 + (textW >> 1), 131 + (((5 * itemsSprite.frameHeight(18)) >> 3)), 0, false);
        fonts[3].drawString(graphics, scoreText, 120, 131, 3);
        if (overlay != null) {
            overlay.paintFront(graphics);
        }
    }


    private static void paintWin(Graphics graphics) {
        graphics.drawImage(winImages[frameIndex], 160, 120, 3);
        fonts[0].drawWrapped(graphics,
            new StringBuffer().append(strings[126]).append("\n").append(strings[137]).toString(),
            0, 120, 320, 120, 3);
    }


    /**
     * One frame: apply a requested state change, read keys, advance the clock by 40, then run the
     * current state's update.
     */
    private void tick() {
        checkStateChange();
        processInput();

        // The clock stands still in states 11 and 12, in state 2 while currentState is 7, and once
        // a pause has used up its frames.
        if (!((state == 2 && currentState == 7) || state == 11 || state == 12 || (paused && pauseFrames <= 0))) {
            clock += 40L;
        }

        // While paused, pauseFrames more frames still update before ticks stop doing work.
        if (paused) {
            if (pauseFrames <= 0) return;
            pauseFrames--;
        }

        // Opens the pending page screen and resets the timing base that pauseLevel measures from.
        // The rest of this frame is skipped.
        if (pausePending) {
            PageScreen.showScreen(1, 3, strings[24].toCharArray(), null, fonts[0], this, (byte) 1, (byte) 0);
            pausePending = false;
            lastFrameMillis = clock;
            resetHudCache();
            return;
        }

        if (softKeyState == 3) {
            softKeyState = 0;
            handleGameKey((char) 0);
        } else if (softKeyState == 4) {
            softKeyState = 0;
            handleGameKey((char) 1);
        }

        switch (state) {
            case 0:
                updateIntro();
                break;
            case 1:
                // bounce between the two limits
                splashHue += splashHueStep;
                if (splashHue <= splashHueMin || splashHue >= splashHueMax) {
                    splashHueStep = -splashHueStep;
                }
                break;
            case 2:
            case 11:
                if (overlay != null) {
                    overlay.update();
                    if (!overlay.isOpen()) {
                        break;
                    }
                }
                if (currentState == 8) {
                    Board.update();
                }
                if (currentState == 12 || currentState == 10 || currentState == 19
                        || currentState == 20 || currentState == 5) {
                    if (Board.heldDirection == 1) {
                        Board.press((char) 5, clock);
                    } else if (Board.heldDirection == 0) {
                        Board.press((char) 6, clock);
                    }
                }
                break;
            case 3:
                updateLevel();
                break;
            // Falls through, so state 4 also updates the overlay.
            case 4:
                resetLevel();
            case 9:
                if (overlay != null) {
                    overlay.update();
                }
                break;
        }
    }


    /**
     * -1 means no selection for each of these.
     */
    private static void resetHudCache() {
        shownLives = -1;
        hoverIndex = -1;
        shownTime = -1;
        levelRows = -1;
    }


    /**
     * Adds the clock time since lastFrameMillis to playTime before leaving for state 2.
     */
    private void pauseLevel() {
        playTime += clock - lastFrameMillis;
        if (subState != 2) {
            setSubState((byte) 2);
        }
        queueState((byte) 2);
    }


    /**
     * Sub state 2 saves the previous sub state in pausedSubState, which is why subState is assigned
     * last. Sub state 5 sets timeBonus to timeLeft * 100 (3 gives 300), or 0 in mode 1.
     */
    public static void setSubState(byte newSub) {
        if (newSub == 2) {
            pausedSubState = subState;
        } else if (newSub == 5) {
            overlay = new Overlay(120, 120, 240, 139, true);
            popupStartTime = clock;
            finalTimeLeft = timeLeft;
            timeBonus = mode != 1 ? timeLeft * 100 : 0;
            levelIndex++;
            clearSlots();
        } else if (newSub == 1) {
            Audio.stopMusic();
            Audio.stopSounds();
            playSound(gameMusic, true, true, false);
        }
        subState = newSub;
    }


    /**
     * previousState records the state in effect when the change was queued.
     */
    private static void queueState(byte queued) {
        previousState = state;
        requestedState = queued;
    }


    /**
     * requestedState holds the requested state. exitState runs while state still holds the old one, and
     * enterState sets state last, so both can see old and new.
     */
    private void checkStateChange() {
        if (state == requestedState) return;
        softKeyState = 0;
        exitState();
        enterState(requestedState);
    }


    private void exitState() {
        input.reset();
        switch (state) {
            case 0:
                releaseZedSprite();
                return;
            case 1:
                setScene(0, (byte) 1, (byte) 0, 0, true, false);
                freeSplash();
                return;
            case 2:
                // Sprites stay loaded when moving to state 9 or while currentState is 7.
                if (currentState == 7 || requestedState == 9) return;
                else unloadSprites();
                return;
            case 3:
                // Level sprites are kept for sub states 2 and 3.
                if (subState == 2 || subState == 3) return;
                releaseLevelSprites();
                return;
            case 4:
                return;
            case 5:
                freeSpiral();
                break;
            case 6:
                freeWinScreen();
                return;
            case 8:
                freeTutorial();
                return;
        }
    }


    private void enterState(byte newState) {
        switch (newState) {
            case 0:
                loadZedSprite();
                break;
            case 1:
                setScene(currentState, (byte) 0, (byte) 0, 5, false, false);
                loadSplash();
                splashHue = splashHueMin + ((splashHueMax - splashHueMin) >> 1);
                splashHueStep = 5;
                break;
            case 2:
                if (subState == 2) {
                    stopAllSounds();
                    clearSlots();
                    setScene(7, (byte) 1, (byte) 0, 0, true, false);
                    break;
                } else {
                    loadMainSprites();
                    break;
                }
            case 3:
                if (currentState != 7) {
                    loading = true;
                    loadStep = 0;
                    loadTotal = 16;
                    tickRepaint();
                    setScene(currentState, (byte) 0, (byte) 0, 5, false, false);
                    loadLevel(true);
                    tickRepaint();
                    initGame();
                    tickRepaint();
                    loadLevelSprites();
                    tickRepaint();
                    loading = false;
                }
                if (subState == 1 || subState == 4) {
                    setScene(currentState, (byte) 0, (byte) 4, menuStyle, false, false);
                } else if (subState == 5) {
                    setScene(currentState, (byte) 0, (byte) 0, menuStyle, false, false);
                }
                break;
            case 4:
                loadEmptyScreen();
                break;
            case 5:
                insertHighScore();
                stopAllSounds();
                loadSpiral();
                setScene(currentState, (byte) 5, (byte) 6, 5, false, false);
                break;
            case 6:
                insertHighScore();
                loadWinScreen();
                setScene(currentState, (byte) 1, (byte) 0, 5, false, false);
                break;
            case 7:
                loading = true;
                loadStep = 0;
                loadTotal = 9;
                tickRepaint();
                loadLevel(false);
                tickRepaint();
                initGame();
                resetHudCache();
                setScene(currentState, (byte) 0, (byte) 0, 5, false, false);
                // State 7 ends in state 3. Setting requestedState as well stops checkStateChange from
                // entering state 3 again next frame.
                requestedState = 3;
                newState = 3;
                tickRepaint();
                loading = false;
                break;
            case 8:
                loadTutorial();
                tutorialPage = 0;
                break;
            case 9:
                loadMoreGames();
                break;
        }
        state = newState;
    }


    private static void advancePhase(int amount) {
        fadeStartTime = clock;
        phase += amount;
    }


    /**
     * Draws a ring of diameter barWidths[index] + 2, darkened by an amount that grows with time.
     * The amount is 10 + offset at fadeStartTime and 330 + offset after 400 ms, when every channel
     * has clamped to 0. Both loops run once, with the counter at 0.
     */
    private void drawRing(Graphics graphics, int index, long time, int offset) {
        int radius = (int) ((320 * (time - fadeStartTime) / 400) + 10 + offset);
        graphics.setColor(blendColor(ringColor, -radius));
        for (int i = 0; i < 1; i++) {
            graphics.drawArc(imageLeft + halfImageWidth - (barWidths[index] >> 1) - (1 - i),
                imageTop + halfImageHeight - (barWidths[index] >> 1) - (1 - i),
                barWidths[index] + ((1 - i) << 1),
                barWidths[index] + ((1 - i) << 1), 0, 360);

        }
        // The second ring is drawn only when barOffsets holds a size. Before 150 ms its amount is
        // negative, so blendColor brightens it instead.
        if (barOffsets[index] > 0) {
            radius = (int) ((350 * (time - fadeStartTime - 150) / 200) + 50 + offset);
            graphics.setColor(blendColor(ringColor, -radius));
            for (int j = 0; j < 1; j++) {
                graphics.drawArc(imageLeft + halfImageWidth - (barOffsets[index] >> 1) - (1 - j),
                    imageTop + halfImageHeight - (barOffsets[index] >> 1) - (1 - j),
                    barOffsets[index] + ((1 - j) << 1),
                    barOffsets[index] + ((1 - j) << 1), 0, 360);
            }
        }
    }


    /**
     * Adds delta to each of the three low colour bytes, clamps each to 0..255 and keeps the top
     * byte. The low byte is named red here. Example: 0xFF95ED03 with delta -20 gives 0xFF81D900.
     */
    private static int blendColor(int color, int delta) {
        int red = (0xFF & color) + delta;
        int green = ((0xFF00 & color) >> 8) + delta;
        int blue = ((0xFF0000 & color) >> 16) + delta;
        // The shift is arithmetic, so an alpha of 0xFF becomes -1 here. The 0xFF mask in the
        // return restores it.
        int alpha = (0xFF000000 & color) >> 24;
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        return (0xFF & alpha) << 24 |
            (0xFF & blue) << 16 |
            (0xFF & green) << 8 |
            0xFF & red;
    }


    /**
     * Grows a disc in a 70x70 buffer over the 150 ms after fadeStartTime. The radius reaches 35,
     * half the buffer width, at 150 ms. Example: 75 ms gives alpha 75 and radius 17. Pixels
     * outside the radius keep what earlier calls wrote, and initGlowBuffers must have allocated the
     * buffer.
     */
    private static void renderGlow(int bufferIndex, long time) {
        int alpha = (int) (150 * (time - fadeStartTime) / 150);
        int radius = (int) (35 * (time - fadeStartTime) / 150);
        if (alpha > 0xFF) {
            alpha = 0xFF;
        }
        int color = blendColor(glowColor, alpha);
        // Base opacity falls as alpha rises. At 75 ms the centre pixel gets (255 + 125) / 2 = 190,
        // fading towards the edge.
        int inv = 200 - alpha;
        for (int y = 0; y < 70; y++) {
            for (int x = 0; x < 70; x++) {
                int dist;
                // The comparison is strict, so at 0 ms the radius is 0 and nothing is written.
                if ((dist = (x - 35) * (x - 35) + (y - 35) * (y - 35)) < radius * radius) {
                    int fade;
                    int shade;
                    if ((shade = ((fade = 255 - 255 * dist / (radius * radius)) + inv) / 2) > 255) {
                        shade = 255;
                    }
                    glowBuffers[bufferIndex][y * 70 + x] = shade << 24 | color & 0xFFFFFF;
                }
            }
        }
    }


    private void allocBuffer() {
        pixelBuffer = new int[bufferHeight * bufferWidth];
        fillBuffer(backgroundColor);
    }


    /**
     * Fills row 0, then copies it into every other row. pixelBuffer must already hold bufferWidth
     * * bufferHeight entries, as allocBuffer ensures.
     */
    private static void fillBuffer(int color) {
        for (int i = 0; i < bufferWidth; i++) {
            pixelBuffer[i] = color;
        }
        for (int row = 1; row < bufferHeight; row++) {
            System.arraycopy(pixelBuffer, 0, pixelBuffer, row * bufferWidth, bufferWidth);
        }
    }


    /**
     * 70 * 70 matches the loops in renderGlow.
     */
    private static void initGlowBuffers() {
        glowBuffers[0] = new int[70 * 70];
        glowBuffers[1] = new int[70 * 70];
    }


	private void loadMenuResources()
	{
		loadData(4);
		loading = true;
		loadTotal = 10 + 6;
		loadStep = 0;
		tickRepaint();
		loadFonts();
		tickRepaint();
		if (logoImages == null)
		{
			logoImages = new Image[2];
			logoImages[0] = ResourceLoader.getInstance().loadImage("logo.png");
		}
		loadSounds();
		if (Mid.language == -1)
		{
			Mid.language = 0;
			firstRun = true;
		}
		loadLanguage(Mid.language, true);
		backdrop = new Images(ResourceLoader.getInstance().loadSpriteData("mbg", false), 0, 1, true, false);
		tickRepaint();
		loadStep = loadTotal;
		tickRepaint();
		highscores = new Board();
		loading = false;
	}


	private static void freeMenuResources()
	{
		backdrop = null;
		fonts = null;
		itemsSprite = null;
		mapImage = null;
		cellImageOff = null;
		cellImageOn = null;
		shipImage = null;
		handImage = null;
		System.gc();
	}


	private final void loadSounds()
	{
		Audio.getInstance();
		menuMusic = Audio.load("menu.mid");
		tickRepaint();
		Audio.getInstance();
		gameMusic = Audio.load("game.mid");
		Audio.getInstance();
		confirmMusic = Audio.load("MenuConfirm.mid");
		tickRepaint();
		Audio.getInstance();
		deadMusic = Audio.load("dead.mid");
		tickRepaint();
	}


	private void loadSplash()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 5;
		tickRepaint();
		loadData(1);
		tickRepaint();
		loadData(0);
		tickRepaint();
		loadData(2);
		tickRepaint();
		loadData(3);
		tickRepaint();

		splashImages = new Image[2];
		splashImages[0] = ResourceLoader.getInstance().loadImage("splash.png");

		tickRepaint();
		loading = false;
	}


	private static void freeSplash()
	{
		splashImages = null;
	}


	private static void loadEmptyScreen()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 1 + 1;
		loading = false;
	}


	private void loadWinScreen()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 2;
		winImages = new Image[2];
		winImages[0] = ResourceLoader.getInstance().loadImage("win.png");
		tickRepaint();
		loading = false;
	}


	private static void freeWinScreen()
	{
		winImages = null;
	}


	private void loadTutorial()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 1;
		tutorialSprite = new Images(ResourceLoader.getInstance().loadSpriteData("tuto_", false), 0, 1, true, false, "tuto_");
		tickRepaint();
		loading = false;
	}


	private static void freeTutorial()
	{
		tutorialSprite = null;
	}


	private void loadSpiral()
	{
		loading = true;
		loadStep = 0;
		loadTotal = 1 + 1;
		tickRepaint();
		playerSprite = new Images(ResourceLoader.getInstance().loadSpriteData(Tables.difficultySpriteNames[difficulty], false), 0, 1, true, false, Tables.difficultySpriteNames[difficulty]);
		playerSprite.setPalette(0);
		tickRepaint();
		spiralSprite = new Images(ResourceLoader.getInstance().loadSpriteData("spiral", false), 0, 1, true, false);
		tickRepaint();
		loading = false;
	}


	private static void freeSpiral()
	{
		playerSprite = null;
		boostedPlayerSprite = null;
		spiralSprite = null;
	}


	private void loadMoreGames()
	{
		int menuIcon = 0;
		int menuType = Mid.openedOnStart ? Mid.onlineEnabled ? 2 : 9 : Mid.openedOnExit ? 7 : 6;
		if (Mid.onlineEnabled)
		{
			menuIcon = 5;
		}
		setScene(currentState, (byte) menuIcon, (byte) menuType, 0, true, false);
		int fixedItems = 1;
		int count = Mid.entryCount + fixedItems;
		loading = true;
		loadStep = 0;
		loadTotal = 2 + 1;
		if (Mid.hasEntries)
		{
			loadTotal += count - 1;
		}
		tickRepaint();
		sleepBriefly();
		links = new LinkEntry[count];
		links[count - 1] = new LinkEntry();
		links[count - 1].title = strings[12];
		if (!Mid.onlineEnabled)
		{
			links[count - 1].text = replaceAll(strings[13], "$MGINFOURL", Mid.infoUrl);
		}
		else
		{
			links[count - 1].text = Mid.chargeMode.equals("off") ? strings[15] : strings[14];
			if (!Mid.skipNotice)
			{
				links[count - 1].text += strings[16];
			}
			links[count - 1].text += strings[17];
		}
		links[count - 1].url = Mid.infoUrl;
		tickRepaint();
		for (int idx = 0; idx < count - 1; idx++)
		{
			links[idx] = Mid.getEntry(idx);
			tickRepaint();
		}
		overlay = null;
		overlay = new Overlay(160, 124, 320, 158, false);
		linkIndex = 0;
		sleepBriefly();
		tickRepaint();
		loading = false;
	}


	private static void sleepBriefly()
	{
		try
		{
			Thread.sleep(250L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}


	private static int[] newFilledArray(int n, int val)
	{
		int[] a = new int[n];
		for (int i = 0; i < a.length; i++)
		{
			a[i] = val;
		}
		return a;
	}


	public static void setScene(int scene, byte leftKeyMode, byte rightKeyMode, int style, boolean withOverlay, boolean push)
	{
		softKeyState = 0;
		input.reset();
		clearSlots();
		if (scene == 0)
		{
			sceneDepth = -1;
		}
		if (push)
		{
			pushScene();
		}
		GameState.currentState = scene;
		leftSoftKeyMode = leftKeyMode;
		rightSoftKeyMode = rightKeyMode;
		menuStyle = style;
		sceneWithOverlay = withOverlay;
		if (style != 5 && scene >= 0)
		{
			buildLayout(style, withOverlay);
			setupMenu(style);
		}
	}


	private static void setupMenu(int style)
	{
		if (style == 5)
		{
			menuRows = null;
			Board.style = style;
			return;
		}

		if (style == 7)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, fonts[3].lineHeight), 4, 1, 0, 0, 0);
		}
		else if (style == 10)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, fonts[2].lineHeight), 0, 1, 0, 0, 0);
		}
		else if (style == 12)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, 18), 2, 1, 0, 0, 0);
		}
		else if (style == 8)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, 41), 4, 0, 1, 0, 0);
		}
		else if (style == 13 || style == 14)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, 60), 4, 0, 1, 0, 0);
		}
		else if (style == 11)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, 30), 4, 0, 1, 0, 0);
		}
		else if (style == 4)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, 158), 4, 0, 0, 0, 0);
			int firstActive = -1;
			int si = 0;

			// find the first cell whose state is 1
			while (si < 18)
			{
				if (cellStates[si] == 1)
				{
					firstActive = si;
					si = 18;
				}
				si++;
			}

			int focusIndex;
			if (firstActive != -1)
			{
				Board.topIndex = firstActive;
				Board.anchorIndex = firstActive;
				focusIndex = firstActive;
			}
			else
			{
				focusIndex = 17;
			}
			Board.setCursor(focusIndex);
			cameraX = 0;
			cameraY = 0;
			cursorX = -1;
			cursorY = -1;
		}
		else if (style == 3)
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, fonts[2].lineHeight), 4, 0, 1, 0, 0);
		}
		else
		{
			Board.setup(style, menuBounds, newFilledArray(menuRows.length, fonts[2].lineHeight), 4, 1, 0, 0, 0);
		}
	}


	private static void buildLayout(int style, boolean withOverlay)
	{
		if (style == 3)
		{
			menuRows = new short[topScores[mode].length];
		}
		else if (GameState.currentState == 8)
		{
			int cpIdx = (GameState.debugOpenStages || GameState.debugAllCleared) ? (checkpointIndexes.length - 1) : cellProgress;
			menuRows = new short[checkpointIndexes[cpIdx] + 1];
			int si = 0;

			while (si < menuRows.length - 1)
			{
				menuRows[si] = (short) (86 + si * 2 + 0);
				si++;
			}
			menuRows[menuRows.length - 1] = 68;
		}
		else if (GameState.currentState == 10)
		{
			menuRows = new short[13];
			int si = 0;

			while (si < menuRows.length)
			{
				menuRows[si] = (short) (186 + si);
				si++;
			}
		}
		else if (GameState.currentState == 14)
		{
			menuRows = new short[11];
			int si = 0;

			while (si < menuRows.length)
			{
				menuRows[si] = (short) (171 + si);
				si++;
			}
		}
		else if (GameState.currentState == 11)
		{
			menuRows = new short[9];
			int si = 0;

			while (si < menuRows.length)
			{
				menuRows[si] = (short) (142 + si);
				si++;
			}
		}
		else if (GameState.currentState == 12)
		{
			menuRows = new short[12];
			int si = 0;

			while (si < menuRows.length)
			{
				menuRows[si] = (short) (152 + si);
				si++;
			}
		}
		else if (GameState.currentState == 19)
		{
			menuRows = new short[8];
			int si = 0;

			while (si < menuRows.length)
			{
				menuRows[si] = (short) (235 + si);
				si++;
			}
		}
		else if (GameState.currentState == 20)
		{
			menuRows = new short[4];
			int si = 0;

			while (si < menuRows.length)
			{
				menuRows[si] = (short) (248 + si);
				si++;
			}
		}
		else if (GameState.currentState == 21)
		{
			menuRows = new short[10];
			int si = 0;

			while (si < menuRows.length)
			{
				menuRows[si] = (short) (48 + si);
				si++;
			}
		}
		else
		{
			menuRows = menuLayouts[GameState.currentState];
		}

		// menuBounds holds x, y, width and height
		switch (GameState.currentState)
		{
			case 0:
				menuBounds[0] = 0;
				menuBounds[1] = -2 + logoImages[frameIndex].getHeight();
				menuBounds[2] = 320;
				menuBounds[3] = 135;
				break;
			case 8:
				menuBounds[0] = 0;
				menuBounds[1] = 0;
				menuBounds[2] = 320;
				menuBounds[3] = 228 + (fonts[3].lineHeight << 1);
				break;
			case 14:
				menuBounds[0] = 0;
				menuBounds[1] = 60;
				menuBounds[2] = 320;
				menuBounds[3] = 120;
				break;
			case 17:
				menuBounds[0] = 16;
				menuBounds[1] = 45;
				menuBounds[2] = 288;
				menuBounds[3] = 122;
				break;
			default:
				menuBounds[0] = 0;
				menuBounds[1] = 52;
				menuBounds[2] = 320;
				menuBounds[3] = 135;
				break;
		}

		if (withOverlay)
		{
			GameState.overlay = null;
			GameState.overlay = GameState.currentState == 8 ? new Overlay(160, 120, GameState.mapWidth, GameState.mapHeight, false) : new Overlay(GameState.menuBounds[0] + (GameState.menuBounds[2] >> 1), GameState.menuBounds[1] + (GameState.menuBounds[3] >> 1), GameState.menuBounds[2], GameState.menuBounds[3], false);
		}
	}


	// each saved scene takes six slots of sceneStack
	private static void pushScene()
	{
		if (GameState.sceneDepth >= 10)
		{
			return;
		}
		GameState.sceneDepth++;
		int slot = GameState.sceneDepth * 6;
		GameState.sceneStack[slot] = GameState.currentState;
		slot++;
		GameState.sceneStack[slot] = Board.style;
		slot++;
		GameState.sceneStack[slot] = GameState.leftSoftKeyMode;
		slot++;
		GameState.sceneStack[slot] = GameState.rightSoftKeyMode;
		slot++;
		GameState.sceneStack[slot] = Board.cursor;
		slot++;
		GameState.sceneStack[slot] = GameState.sceneWithOverlay ? 1 : 0;
	}


	private static void popScene()
	{
		int slot = GameState.sceneDepth * 6;
		GameState.currentState = GameState.sceneStack[slot];
		slot++;
		final int menuMode = GameState.sceneStack[slot];
		slot++;
		final byte softKeyMode = (byte) GameState.sceneStack[slot];
		slot++;
		final byte next = (byte) GameState.sceneStack[slot];
		slot++;
		final int selected = GameState.sceneStack[slot];
		slot++;
		final int wasSaved = GameState.sceneStack[slot];
		GameState.sceneDepth--;
		setScene(GameState.currentState, softKeyMode, next, menuMode, wasSaved != 0, false);
		Board.setCursor(selected);
		clearSlots();
	}


	private static void markLooping(final byte n)
	{
		GameState.looping[n] = true;
	}


	public static void stopAllSounds()
	{
		Audio.getInstance();
		Audio.stopAll();
		for (int i = 0; i < 6; i++)
		{
			GameState.looping[i] = false;
		}
	}


	public static void resumeSounds()
	{
		if (Mid.soundEnabled)
		{
			Audio.getInstance();
			Audio.stopAll();
			int i = 0;
			while (i < 6)
			{
				if (GameState.looping[i])
				{
					Audio.getInstance().play(i, true);
				}
				i++;
			}
		}
	}


	// stops the sounds but keeps their looping flags, so that resumeSounds starts them again
	public static void suspend()
	{
		Audio.stopAll();
	}


	// a sound effect that is not one of the loaded tracks plays only if it is there
	public static void playSound(int note)
	{
		playSound((byte) note, false, false, false);
	}


	public static void playSound(byte note, boolean stopOthers, boolean forceStart, boolean preloadNote)
	{
		if(!Mid.soundEnabled)
		{
			return;
		}
		try
		{
			if(note == GameState.lastSoundKey)
			{
				return;
			}
			if(forceStart)
			{
				GameState.markLooping(note);
			}
			if(stopOthers)
			{
				Audio.getInstance();
				Audio.stopAll();
			}
			if(preloadNote)
			{
				Audio.getInstance();
				Audio.prefetch(note);
			}
			Audio.getInstance().play(note, forceStart);
		}
		catch(final Exception e)
		{
			return;
		}
	}


	public final void keyPressed(final int n)
	{
		if(!GameState.loading && GameState.acceptingKeys)
		{
			GameState.input.pressKey(n);
		}
	}


	public final void keyReleased(final int n)
	{
		if(!GameState.loading && GameState.acceptingKeys)
		{
			GameState.input.releaseKey(n);
		}
	}


	// process input from the queue
	private void processInput()
	{
		if(GameState.input == null || !GameState.acceptingKeys || GameState.loading)
		{
			return;
		}
		while(GameState.input.hasPending)
		{
			final char key = GameState.input.nextChar();
			switch(GameState.input.mode)
			{
				case 0:
					if(shouldIgnoreKey(key))
					{
						return;
					}
					this.handleGameKey(key);
					break;
				case 1:
					this.handleKeyRelease(key);
					break;
				default:
					continue;
			}
			GameState.input.mode = -100;
		}
	}


	public final void handleKeyRelease(final char key)
	{
		switch(state)
		{
			case 2:
				handleMenuRelease(key);
				return;
			case 3:
				handleLevelRelease(key);
				break;
		}
	}


	private static void handleLevelRelease(final char key)
	{
		if(GameState.subState == 5)
		{
			return;
		}
		byte dir = -1;
		if (key == GameState.keyLayout[2] || key == '\u0003')
		{
			dir = 2;
		}
		else if (key == GameState.keyLayout[3] || key == '\u0004')
		{
			dir = 3;
		}
		else if (key == GameState.keyLayout[0] || key == '\u0005')
		{
			dir = 0;
		}
		else if (key == GameState.keyLayout[1] || key == '\u0006')
		{
			dir = 1;
		}
		if (dir == -1)
		{
			return;
		}
		popSlot(dir);
	}


	private static void handleMenuRelease(final char key)
	{
		if(GameState.overlay != null && !GameState.overlay.isOpen())
		{
			return;
		}
		Board.update();
		if(Board.status == 1 && (key == GameState.keyLayout[2] || key == GameState.keyLayout[3] || key == GameState.keyLayout[0] || key == GameState.keyLayout[1] || key == GameState.keyLayout[4] || key == '\u0003' || key == '\u0004' || key == '\u0005' || key == '\u0006' || key == '\u0002'))
		{
			popSlot((byte) 2);
			popSlot((byte) 3);
			popSlot((byte) 0);
			popSlot((byte) 1);
		}
	}


	private void handleGameKey(final char key)
	{
		switch(GameState.state)
		{
			case 0:
				break;
			case 1:
				if(key == '\u0002')
				{
					queueState((byte) 2);
					if(Mid.soundEnabled)
					{
						playSound(menuMusic, true, true, false);
					}
				}
				break;
			case 2:
				this.handleMenuKey(key);
				break;
			case 3:
				this.handleLevelKey(key);
				break;
			case 4:
				break;
			case 5:
				if(key != '\u0000' && key != '\u0001')
				{
					break;
				}
				GameState.acceptingKeys = false;
				if(GameState.mode == 1)
				{
					final int savedElapsed = GameState.coins, difficulty = GameState.difficulty;
					loadData(1);
					GameState.difficulty = ((difficulty == GameState.difficulty) ? GameState.difficulty : difficulty);
					GameState.coins = savedElapsed;
					saveData(1);
					GameState.resetHudCache();
				}
				GameState.saveData(3);
				if(key == '\u0000')
				{
					switch(GameState.mode)
					{
						case 0:
							loadData(1);
							GameState.score = 0;
							GameState.lives = 2;
							GameState.currentState = 8;
							GameState.levelIndex = this.chosenStage * 3;
							stopAllSounds();
							saveData(1);
							GameState.resetLevel();
							break;
						case 1:
							stopAllSounds();
							loadData(1);
							GameState.resetEndless();
							GameState.resetLevel();
							break;
						case 2:
							GameState.score = 0;
							GameState.lives = 2;
							GameState.resetLevel();
							break;
					}
				}
				else
				{
					queueState((byte) 2);
					if(Mid.soundEnabled)
					{
						playSound(menuMusic, true, true, false);
					}
					setScene(0, (byte) 1, (byte) 0, 0, true, false);
				}
				GameState.acceptingKeys = true;
				break;
			case 6:
				if(key == '\u0000')
				{
					if(GameState.mode == 1)
					{
						final int savedElapsed = GameState.coins;
						loadData(1);
						GameState.coins = savedElapsed;
					}
					else
					{
						GameState.finished = true;
					}
					queueState((byte) 2);
					setScene(0, (byte) 1, (byte) 0, 0, true, false);
					saveData(1);
				}
				break;
			case 8:
				if(key == '\u0000')
				{
					if(GameState.tutorialPage == 6)
					{
						GameState.tutorialSeen = true;
						saveData(1);
						queueState((byte) 3);
						GameState.resetHudCache();
						break;
					}
					GameState.tutorialPage = Math.min(6, GameState.tutorialPage + 1);
					break;
				}
				else if(key == '\u0001')
				{
					if(GameState.tutorialPage == 0)
					{
						this.showMap();
						break;
					}
					GameState.tutorialPage = Math.max(0, GameState.tutorialPage - 1);
					break;
				}
				break;
			case 9:
				if(GameState.overlay != null && !GameState.overlay.isOpen())
				{
					return;
				}
				if(Mid.hasEntries && (key == GameState.keyLayout[2] || key == '\u0003'))
				{
					GameState.linkIndex = Math.max(0, GameState.linkIndex - 1);
					return;
				}
				if(Mid.hasEntries && (key == GameState.keyLayout[3] || key == '\u0004'))
				{
					GameState.linkIndex = Math.min(GameState.links.length - 1, GameState.linkIndex + 1);
					return;
				}
				if(key == '\u0000')
				{
					if(Mid.onlineEnabled)
					{
						try
						{
							Audio.getInstance();
							Audio.stopAll();
							openUrl(GameState.links[GameState.linkIndex].url);
						}
						catch(final Exception e)
						{
							break;
						}
						break;
					}
				}
				if(key == '\u0001')
				{
					if(Mid.openedFromMenu)
					{
						queueState((byte) 2);
						setScene(0, (byte) 1, (byte) 0, 0, true, false);
					}
					else if(Mid.openedOnExit)
					{
						final int answer = PageScreen.openScreen(1, 1, GameState.strings[41].toCharArray(), null, GameState.fonts[3], this, (byte) 5, (byte) 6);
						if(answer == 1)
						{
							GameState.running = false;
						}
						else
						{
							queueState((byte) 2);
							setScene(0, (byte) 1, (byte) 0, 0, true, false);
						}
					}
					else if(Mid.openedOnStart)
					{
						queueState((byte) 1);
						setScene(GameState.currentState, (byte) 0, (byte) 0, 0, false, false);
					}
					if(GameState.requestedState == 2 && GameState.currentState == 0)
					{
						int index = 0;
						while(index < GameState.menuLayouts[0].length)
						{
							if(GameState.menuLayouts[0][index] == 12)
							{
								Board.setCursor(index);
								break;
							}
							index++;
						}
					}
					break;
				}
				break;
			case 11:
				this.handleDebugKey(key);
				break;
		}
	}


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


   public static void addHazard(int x, int y) {
      if(hazards == null) {
         hazards = new Vector();
      }

      // {x, y, tile count, state, state start time}
      long[] entry = new long[5];
      int tileX;
      int tileY;
      Layer layer = tileMap.getLayer(0);
      // Integer division snaps the point to the 512-unit tile grid, so x 1300 gives tile x 1024.
      short tile = (short)layer.cellAt(tileX = (x / 512) * 512, tileY = (y / 512) * 512);
      int count = 0;
      if(layer.isSolid(tile)) {
         entry[0] = (long)tileX;
         entry[1] = (long)tileY;
         count = 1;
         // A solid left neighbour moves the start one tile left, so a run covers at most the left
         // neighbour, the hit tile and the right neighbour.
         if(layer.isSolid((short)layer.cellAt(tileX - 512, tileY))) {
            entry[0] = (long)(tileX - 512);
            count = 2;
         }

         if(layer.isSolid((short)layer.cellAt(tileX + 512, tileY))) {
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
   private static void updateHazards() {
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


   private static void drawHazards(Graphics graphics) {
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


   public static boolean fireShot(int type, int x, int y, boolean fromPlayer) {
      Vector group = new Vector();
      boolean spawned = false;
      int level = 0;
      // Type 0 never reads upgradeLevels; other types read upgradeLevels[type - 1] as their level, and the
      // switches below cover levels 0 to 3.
      if(type > 0) {
         level = upgradeLevels[type - 1];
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

            for(int i = 0; i < shotGroups.size(); ++i) {
               found = (Vector)shotGroups.elementAt(i);

               for(int j = 0; j < found.size(); ++j) {
                  Track track;
                  if((track = (Track)found.elementAt(j)).getType() == 4 && track.visible && track.isActive()) {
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
                  shotGroups.removeElementAt(i);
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
         shotGroups.addElement(group);
      }

      return spawned;
   }


   private static int countActive(int type) {
      int count = 0;

      for(int i = 0; i < shotGroups.size(); ++i) {
         Vector group = (Vector)shotGroups.elementAt(i);

         for(int j = 0; j < group.size(); ++j) {
            Sprite entity;
            // Only visible shots count. Every element of shotGroups must be a Vector of Track, since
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

         short tile = (short)tileMap.getLayer(0).cellAt(x, probeY);
         if(tileMap.getLayer(0).isSolid(tile)) {
            done = true;
            probeY = probeY / 512 * 512;
         }
      } while(!done);

      return probeY;
   }


   public static void hideItem(int row, int col, int kind) {
      GameState.Hit hit = new GameState.Hit();
      hit.row = row;
      hit.col = col;
      hit.kind = kind;
      // hiddenItems must already exist; unlike hazards and cachedFrames it is not created here.
      hiddenItems.addElement(hit);
   }


   public static void cacheFrame(Images source, int col, int row) {
      if(cachedFrames == null) {
         cachedFrames = new Vector();
      }

      cachedFrames.addElement(new GameState.CachedFrame(source, col, row));
   }


   public static Image findCachedFrame(int col, int row) {
      // Needs cacheFrame to have run at least once, since cachedFrames is created there. The first
      // frame matching col and row is returned.
      for(int i = 0; i < cachedFrames.size(); ++i) {
         GameState.CachedFrame frame;
         if((frame = (GameState.CachedFrame)cachedFrames.elementAt(i)).col == col && frame.row == row) {
            return frame.image;
         }
      }

      return null;
   }


   // Firing is allowed again once half the cooldown is left; a new cooldown starts only after the old one ran out.
   private static boolean cooldownReady(int cooldown, int slot) {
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


   static class Hit {
      public int row;
      public int col;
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

    // ends the frame loop; runGameLoop then shuts the game down
    private static void exitGame() {
        running = false;
    }

    // tells the MIDlet that the game has ended
    private static void quit() {
        Mid.storeSettings();
        Mid.instance.notifyDestroyed();
    }
}

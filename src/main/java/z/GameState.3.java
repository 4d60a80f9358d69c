package z;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;
import z.playw.pang.Mid$1;

public final class GameState extends Canvas {

    public static TileRenderer screen = null;
    public static TileMap screen2 = null;

    public static Vector effects;
    public static Vector items;
    public static Vector effects2 = null;

    public static AnimatedSprite achievementsSprite = null;
    public static AnimatedSprite background2 = null;
    public static AnimatedSprite hud = null;
    public static AnimatedSprite arrow = null;
    public static AnimatedSprite layerTitle = null;
    public static AnimatedSprite button = null;
    public static AnimatedSprite fieldSprite = null;

    public static int menuIndex = 0;
    public static int selectedIndex;
    public static int frameIndex;
    public static PageScreen dialog2 = null;
    public static PageScreen dialogB = null;

    public static byte state = -1;
    public static byte nextState = -1;
    public static byte mode2 = -1;
    public static int currentState = 0;
    public static byte subState = 0;
    public static byte defaultAction = -1;

    private int[] barWidths = new int[2];
    private int[] barOffsets = new int[2];

    public static int glowColor = 0xFF00FF00;
    public static int[][] glowBuffers = new int[2][];

    public static int[] pixelBuffer;
    public static int centerX;
    public static int centerY;
    public static int bufferHeight;
    public static int bufferWidth;
    public static int offsetX2;
    public static int offsetY;

    public static long fadeStartTime;
    public static int phase = 0;
    public static int backgroundColor = 0xFF000000;
    public static int textColor = 0xFF95ED03;

    public static String[] strings = null;

    public static final byte[] checkpointIndexes = {1, 3, 7, 11, 15, 17, 18};
    public static final byte[] cellStates = new byte[18];

    public static int roundsPlayed = 0;
    public static int counter = 0;
    public static int cellProgress = 0;
    public static int doneCount = 0;
    public static int hoverIndex = -1;
    public static int bonusTimer = 0;
    public static int animationTick = 0;
    public static int elapsed = 0;
    public static long lastTapTime = 0L;
    public static long lastFrameMillis = 0L;
    public static int cursorIndex = -1;
    public static int dragDistance = 0;
    public static byte gameMusic;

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

    public static Overlay dialog = null;
    public static Image[] icons = null;
    public static TextLayout[] fonts = null;
    public static int mode;

    public static int levelRows;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static T9InputBuffer input;
    public static byte endReason;
    public static long animTime;
    public static int stageIndex;
    public static int menuCursor;
    public static int loadStep;
    public static int loadTotal;
    public static boolean loading;
    public static int offsetX;
    public static int fpsCounter;
    public static int comboCount;
    public static int delayCounter;
    private static int pendingSound;
    private static int pendingMusic;
    private static int bounceFrames;
    private static int shakeMax;
    public static long clock;
    public static long popupStartTime;
    public static boolean pendingDialog;
    public static Mid$1[] menuItems;
    public static int menuSelected;
    public static boolean paused;
    public static boolean endless;
    public static boolean gameOver;
    public static int pauseFrames;

    /**
     * Draws the board map: cells up to the current checkpoint, the hand at the checkpoint, a
     * cross-hair following the camera, and the done count. The screen is taken as 320x240, centred
     * at 160,120.
     */
    private static void paintHud2(Graphics graphics) {
        paintBackdrop(graphics);
        if (dialog != null) {
            dialog.paintBack(graphics);
            if (!dialog.isOpen()) {
                return;
            }
        }
        if (currentState == 8 && dialog.isOpen()) {
            // Centres the frame image, with the clip inset 1 px on each side.
            int leftX = (320 - cellY) >> 1;
            int topY = (240 - frameHeight) >> 1;
            graphics.setClip(leftX + 1, topY + 1, cellY - 2, frameHeight - 2);
            graphics.drawImage(frameImage, 160, 121, 3);
            // Pair 17 of cellOffsets is the last cell's position. The big image appears there only
            // at the final checkpoint.
            if (cellProgress == checkpointIndexes.length - 1) {
                graphics.drawImage(bigImage,
                        Tables.cellOffsets[34] + 160,
                        Tables.cellOffsets[35] + 120, 3);
            }
            String progressText = new StringBuffer()
                    .append(doneCount)
                    .append("/")
                    .append(18)
                    .toString();
            fonts[3].drawString(graphics, progressText, 160 + (cellY >> 1) - 4, 120 + (frameHeight >> 1) - 4, 40);
            graphics.setColor(0x00FFFF);

            graphics.drawLine(0, 120 + cameraY, 320, 120 + cameraY);
            graphics.drawLine(160 + cameraX, 0, 160 + cameraX, 240);

            // Endless or game over shows all 18 cells. Otherwise cellProgress must stay within
            // 0..6 to index checkpointIndexes.
            int checkpointIdx = !endless && !gameOver ? cellProgress : checkpointIndexes.length - 1;
            for (int i = 0; i < checkpointIndexes[checkpointIdx]; ++i) {
                int px = 160 + Tables.cellOffsets[i << 1];
                int py = 120 + Tables.cellOffsets[(i << 1) + 1];
                // The current cell, and outside game over any cell not in state 2, is lit only if
                // its state is 1 or in endless; otherwise nothing is drawn for it. Remaining cells
                // are drawn off.
                if ((cellStates[i] != 2 && !gameOver) || (i == Board.currentCell)) {
                    if (cellStates[i] == 1 || endless) {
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
            graphics.drawImage(cursorImage, handX, handY, 3);

            // -1 marks an unset cursor, which then snaps to the current cell.
            if (cursorX == -1 || cursorY == -1) {
                cursorX = Tables.cellOffsets[Board.currentCell << 1];
                cursorY = Tables.cellOffsets[(Board.currentCell << 1) + 1];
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
    public static void paintOptions(Graphics graphics, byte leftKind, byte rightKind) {
        if (button == null) {
            return;
        }
        int buttonW = button.frameWidth(0);
        int buttonH = button.frameHeight(0);
        // Advances 40 per paint, the same step tick uses for clock.
        animTime += 40L;
        long leftTime;
        long rightTime;
        if (dialog2 == null && dialogB == null) {
            leftTime = endReason == 1 ? animTime : 0L;
            rightTime = endReason == 2 ? animTime : 0L;
        } else {
            leftTime = PageScreen.pendingKey == 1 ? animTime : 0L;
            rightTime = PageScreen.pendingKey == 2 ? animTime : 0L;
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
                int frame;
                // On frame 50 of the text button animation the label shifts by 2 px to follow the
                // pressed button.
                if ((frame = button.frameAt(8, time, false)) == 50) {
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
        // endReason, tick then turns 3 and 4 into game keys 0 and 1.
        if (dialog2 != null || dialogB != null) {
            if (hit && (PageScreen.pendingKey == 1 || PageScreen.pendingKey == 2)) {
                PageScreen.pendingKey = PageScreen.pendingKey == 1 ? (byte) 3 : (byte) 4;
            }
        } else if (hit && (endReason == 1 || endReason == 2)) {
            endReason = endReason == 1 ? (byte) 3 : (byte) 4;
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

    private static void paintTitle(Graphics graphics) {
        paintBackdrop(graphics);
        layerTitle.drawAnimation(graphics, 0, clock, 160, 120, 0, true);
        hud.drawAnimation(graphics, 7, clock, 160, 120, 0, true);
        fonts[0].drawString(graphics, strings[124], 160, 60, 3);
        fonts[0].drawString(graphics, strings[125], 160, 180, 3);
    }

    /**
     * Draws a triangle from lines whose length starts at 2 * steps - 1 and shrinks by 2. Example:
     * steps 5 gives lengths 9, 7, 5, 3, 1. Dir 2 and 3 stack horizontal lines, the others vertical
     * ones. Dir 1 and 2 step towards smaller coordinates.
     */
    private static void paintWipe(Graphics graphics, int x, int y, int color, byte dir, int steps) {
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

    private void paintPageSelect(Graphics graphics) {
        paintHud2(graphics);
        graphics.setClip(0, 0, 320, 240);
        fillTiles(graphics, 24, 17);
        fonts[0].drawString(graphics, menuItems[menuSelected].title, 160, 24, 17);
        if (dialog != null) {
            dialog.paintBack(graphics);
            if (!dialog.isOpen()) {
                return;
            }
        }
        int textY = 60;
        int textH = 120;
        if (menuItems[menuSelected].image != null) {
            graphics.drawImage(menuItems[menuSelected].image, 160, 100, 3);
            textY = 144;
            textH = 72;
        }
        fonts[3].drawWrapped(graphics, menuItems[menuSelected].text, 16, textY, 288, textH, 3);
        if (Mid.hasPointer) {
            if (menuSelected > 0) {
                paintWipe(graphics, 10, 157, 0xFFFFFF, (byte) 1, 5);
            }
            if (menuSelected < menuItems.length - 1) {
                paintWipe(graphics, 310, 157, 0xFFFFFF, (byte) 0, 5);
            }
        }
        if (dialog != null) {
            dialog.paintFront(graphics);
        }
    }

    private static void paintResult(Graphics graphics) {
        fillRect(graphics, 0, 0, 320, 240, 0);
        fonts[0].drawString(graphics, strings[255], 160, 9, 3);
        fieldSprite.drawFrame(graphics, menuIndex, 160, 80, 0);
        // Results 1, 3 and 6 have their own strings; any other index uses 257 plus the index.
        int stringIndex = menuIndex == 1 ? 270 : (menuIndex == 3 ? 271 : (menuIndex == 6 ? 272 : 257 + menuIndex));
        fonts[3].drawWrapped(graphics, strings[stringIndex], 16, 144, 288, 60, 3);
    }

    private static void paintScore(Graphics graphics) {
        if (dialog != null) {
            dialog.paintBack(graphics);
            if (!dialog.isOpen()) {
                return;
            }
        }
        fonts[0].drawString(graphics, strings[123], 120, 73, 3);
        String text = strings[1];
        if (subState == 5) {
            int fontHeight = fonts[0].lineHeight;
            int y = 166 - fontHeight;
            int height = fontHeight << 1;
            if (dialog.isOpen() && bonusTimer > 0) {
                fonts[0].drawWrapped(graphics, text, 0, y, 240, height, 3);
            } else if ((clock / 200L % 2L) == 0L) {
                fonts[0].drawWrapped(graphics, text, 0, y, 240, height, 3);
            }
        } else if ((clock / 200L % 2L) == 0L) {
            fonts[0].drawString(graphics, text, 120, 166, 3);
        }
        if (mode != 1) {
            fonts[3].drawString(graphics,
                new StringBuffer().append(strings[83]).append(": ").append(Math.max(0, animationTick * 100)).toString(),
                120,
                108, 3);
        }
        String scoreText = new StringBuffer().append(strings[84]).append(": ").append(elapsed).toString();
        // The width includes two icon widths. The icon sits half this width right of x 120 and 5/8
        // of its height lower.
        int textW = fonts[3].stringWidth(scoreText.toCharArray()) + (background2.frameWidth(18) << 1);
        background2.drawAnimation(graphics, 12, clock, 120 + (textW >> 1), 131 + (((5 * background2.frameHeight(18)) >> 3)), 0, false);
        fonts[3].drawString(graphics, scoreText, 120, 131, 3);
        if (dialog != null) {
            dialog.paintFront(graphics);
        }
    }

    private static void paintMessage(Graphics graphics) {
        graphics.drawImage(icons[frameIndex], 160, 120, 3);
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
        processKeyQueue();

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

        // Opens the pending page screen and resets the timing base that finishLevel measures from.
        // The rest of this frame is skipped.
        if (pendingDialog) {
            PageScreen.showScreen(1, 3, strings[24].toCharArray(), null, fonts[0], Mid.instance, (byte) 1, (byte) 0);
            pendingDialog = false;
            System.currentTimeMillis();
            lastFrameMillis = clock;
            resetCounters();
            return;
        }

        if (endReason == 3) {
            endReason = 0;
            handleGameKey((char) 0);
        } else if (endReason == 4) {
            endReason = 0;
            handleGameKey((char) 1);
        }

        switch (state) {
            case 0:
                updateTransition();
                break;
            case 1:
                // bounce between the two limits
                pendingSound += pendingMusic;
                if (pendingSound <= bounceFrames || pendingSound >= shakeMax) {
                    pendingMusic = -pendingMusic;
                }
                break;
            case 2:
            case 11:
                if (dialog != null) {
                    dialog.update();
                    if (!dialog.isOpen()) {
                        break;
                    }
                }
                if (currentState == 8) {
                    Board.update();
                }
                if (currentState == 12 || currentState == 10 || currentState == 19
                        || currentState == 20 || currentState == 5) {
                    if (Board.playerSide == 1) {
                        Board.sendEvent((char) 5, clock);
                    } else if (Board.playerSide == 0) {
                        Board.sendEvent((char) 6, clock);
                    }
                }
                break;
            case 3:
                updateState();
                break;
            // Falls through, so state 4 also updates the dialog.
            case 4:
                resetLevel();
            case 9:
                if (dialog != null) {
                    dialog.update();
                }
                break;
        }
    }

    /**
     * -1 means no selection for each of these.
     */
    private static void resetCounters() {
        selectedIndex = -1;
        hoverIndex = -1;
        cursorIndex = -1;
        levelRows = -1;
    }

    /**
     * Adds the clock time since lastFrameMillis to lastTapTime before leaving for state 2.
     */
    private void finishLevel() {
        lastTapTime += clock - lastFrameMillis;
        if (subState != 2) {
            setState((byte) 2);
        }
        queueState((byte) 2);
    }

    /**
     * Sub state 2 saves the previous sub state in defaultAction, which is why subState is assigned
     * last. Sub state 5 sets bonusTimer to dragDistance * 100 (3 gives 300), or 0 in mode 1.
     */
    public static void setState(byte newSub) {
        if (newSub == 2) {
            defaultAction = subState;
        } else if (newSub == 5) {
            dialog = new Overlay(120, 120, 240, 139, true);
            popupStartTime = clock;
            animationTick = dragDistance;
            bonusTimer = mode != 1 ? dragDistance * 100 : 0;
            roundsPlayed++;
            clearSlots();
        } else if (newSub == 1) {
            Audio.stopMusic();
            Audio.stopSounds();
            sendKey(gameMusic, true, true, false);
        }
        subState = newSub;
    }

    /**
     * nextState records the state in effect when the change was queued.
     */
    private static void queueState(byte queued) {
        nextState = state;
        mode2 = queued;
    }

    /**
     * mode2 holds the requested state. exitState runs while state still holds the old one, and
     * enterState sets state last, so both can see old and new.
     */
    private void checkStateChange() {
        if (state == mode2) return;
        endReason = 0;
        exitState();
        enterState(mode2);
    }

    private void exitState() {
        input.reset();
        switch (state) {
            case 0:
                releaseZedSprite();
                return;
            case 1:
                setScene(0, (byte) 1, (byte) 0, 0, true, false);
                unloadSplash();
                return;
            case 2:
                // Sprites stay loaded when moving to state 9 or while currentState is 7.
                if (currentState == 7 || mode2 == 9) return;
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
                unloadSpiral();
                break;
            case 6:
                unloadWinImages();
                return;
            case 8:
                unloadTutorial();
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
                pendingSound = bounceFrames + ((shakeMax - bounceFrames) >> 1);
                pendingMusic = 5;
                break;
            case 2:
                if (subState == 2) {
                    clearKeys();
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
                    startLevel(true);
                    tickRepaint();
                    initGame();
                    tickRepaint();
                    loadLevelSprites();
                    tickRepaint();
                    loading = false;
                }
                if (subState == 1 || subState == 4) {
                    setScene(currentState, (byte) 0, (byte) 4, stageIndex, false, false);
                } else if (subState == 5) {
                    setScene(currentState, (byte) 0, (byte) 0, stageIndex, false, false);
                }
                break;
            case 4:
                resetLoadState();
                break;
            case 5:
                insertHighScore();
                clearKeys();
                loadSpiral();
                setScene(currentState, (byte) 5, (byte) 6, 5, false, false);
                break;
            case 6:
                insertHighScore();
                loadWinImages();
                setScene(currentState, (byte) 1, (byte) 0, 5, false, false);
                break;
            case 7:
                loading = true;
                loadStep = 0;
                loadTotal = 9;
                tickRepaint();
                startLevel(false);
                tickRepaint();
                initGame();
                resetCounters();
                setScene(currentState, (byte) 0, (byte) 0, 5, false, false);
                // State 7 ends in state 3. Setting mode2 as well stops checkStateChange from
                // entering state 3 again next frame.
                mode2 = 3;
                newState = 3;
                tickRepaint();
                loading = false;
                break;
            case 8:
                loadTutorial();
                menuIndex = 0;
                break;
            case 9:
                enterStage();
                break;
        }
        state = newState;
    }

    private static void markTime(int amount) {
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
        graphics.setColor(blendColor(textColor, -radius));
        for (int i = 0; i < 1; i++) {
            graphics.drawArc(centerX + offsetX2 - (barWidths[index] >> 1) - (1 - i),
                centerY + offsetY - (barWidths[index] >> 1) - (1 - i),
                barWidths[index] + ((1 - i) << 1),
                barWidths[index] + ((1 - i) << 1), 0, 360);

        }
        // The second ring is drawn only when barOffsets holds a size. Before 150 ms its amount is
        // negative, so blendColor brightens it instead.
        if (barOffsets[index] > 0) {
            radius = (int) ((350 * (time - fadeStartTime - 150) / 200) + 50 + offset);
            graphics.setColor(blendColor(textColor, -radius));
            for (int j = 0; j < 1; j++) {
                graphics.drawArc(centerX + offsetX2 - (barOffsets[index] >> 1) - (1 - j),
                    centerY + offsetY - (barOffsets[index] >> 1) - (1 - j),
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
     * outside the radius keep what earlier calls wrote, and initTextures must have allocated the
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
    private static void initTextures() {
        glowBuffers[0] = new int[70 * 70];
        glowBuffers[1] = new int[70 * 70];
    }
}

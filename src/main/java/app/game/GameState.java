package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.playw.pang.Mid;

/**
 * Canvas whose game state lives in static fields shared across the game; painting reads these
 * fields directly.
 */
public final class GameState extends Canvas {

    public static TileRenderer screen = null;
    public static TileMap screen2 = null;
    public static int hintFlag = 0;
    public static Effect player;
    public static Vector effects;
    public static Vector bullets;
    public static Vector items;
    public static Vector bonuses;
    public static Vector effects2 = null;
    public static Vector particles;
    public static Images[] colorSprites = null;
    public static Images achievementsSprite = null;
    public static Images background2 = null;
    public static Images indexSprite = null;
    public static Images[] ballSprites = null;
    public static Images eballsSprite = null;
    public static Images[] hexagonSprites = null;
    public static Images arrow = null;
    public static Images progressSprite = null;
    public static int currentState = 0;
    public static byte inputMode = 0;
    public static byte subState = 0;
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
    public static String[] strings = null;
    public static final byte[] checkpointIndexes = {1, 3, 7, 11, 15, 17, 18};
    /**
     * Per-cell state for 18 cells; state 2 gets the off image in the panel view.
     */
    public static final byte[] cellStates = new byte[18];
    public static int[] costs = new int[11];
    public static int tick = 0;
    public static int counter = 0;
    public static int doneCount = 0;
    public static int elapsed = 0;
    public static Image frameImage = null;
    public static Image cellImageOff = null;
    public static Images backdrop = null;
    public static Overlay dialog = null;
    public static TextLayout[] fonts = null;
    public static int mode;
    public static int[][] bestTimes = (int[][]) null;
    public static char[] digitChars;
    public static short[] keyActions;
    public boolean active;
    public static boolean blinkToggle;
    public static long clock;
    public static boolean soundEnabled;
    public static boolean toggleB;
    public static boolean endless;
    public static boolean gameOver;
    public static boolean pauseRequested;
    public static boolean debugOverlay;
    public static int scoreValue;
    public static int helpPage;
    public static int bonusPoints;
    public static int messageIndex;

    private void paintByState(Graphics graphics) {
        TileRenderer.drawBuffer(graphics, 0, 0);
        switch (subState) {
            case 0: {
                int nCountTxt = 0;
                int nUserClickBtn = 0;
                // The total shown is 3 for every step except counter 17, which shows 2; the
                // current step cycles 1..3 with tick.
                nCountTxt = 3;
                if (counter == 17) {
                    nCountTxt = 2;
                }
                if(dialog != null) {
                    dialog.drawBase(graphics);
                    if (dialog.isReady()) {
                        if (mode == 0) {
                            if (counter == 16) {
                                // Only on step 16 of mode 0, when tick % 3 is 2.
                                if((tick % 3 + 1) == 3) {
                                    player.flag = 1;
                                }
                            }

                            // Each step uses every second string from index 86, e.g. counter 16
                            // reads strings[118].
                            fonts[0].draw(graphics,strings[86 + (counter << 1)],120,73, 3);
                            nUserClickBtn = tick % 3 + 1;
                            fonts[0].draw(graphics,"(" + nUserClickBtn + "/" + nCountTxt + ")", 120, 96, 3);
                        } else {
                            fonts[0].draw(graphics,strings[59],120,73,3);
                            fonts[3].drawWrapped(graphics,strings[85],12,73,216,69,3);
                        }
                        dialog.draw(graphics);
                        // The "next" prompt blinks: shown for 200 clock units, hidden for 200.
                        if (clock / 200L % 2L == 0L) {
                            String nJumpToNextTxt = strings[1];
                            int nTxtHeight = fonts[0].height;
                            // The box is two lines tall with its first line ending at y 154.
                            fonts[0].drawWrapped(graphics,nJumpToNextTxt,0,154 - nTxtHeight,240,nTxtHeight << 1,3);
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
                paintFloatingTexts(graphics);
                drawPickups(graphics);
                Track track = null;
                Ball ball = null;
                Bonus bonus = null;
                // Items is a list of rows, each a Vector of tracks; only visible tracks are drawn.
                for (int nRow = 0; nRow < items.size(); ++nRow) {
                    Vector row = (Vector) items.elementAt(nRow);
                    for (int nCol = 0; nCol < row.size(); ++nCol) {
                        track = (Track) row.elementAt(nCol);
                        if (track.visible) {
                            track.draw(graphics);
                        }
                    }
                }

                player.draw(graphics);
                if (Ball.isActive()) {
                    for (int nBalID = 0; nBalID < effects.size(); ++nBalID) {
                        ball = (Ball) effects.elementAt(nBalID);
                        ball.draw(graphics);
                    }
                }

                for (int nDecID = 0; nDecID < bullets.size(); ++nDecID) {
                    Bullet bullet = (Bullet) bullets.elementAt(nDecID);
                    bullet.draw(graphics);
                }

                // Clip goes back to the full 320x240 screen before bonuses, particles and the HUD,
                // so they are not cut by a clip left from earlier drawing.
                graphics.setClip(0,0,320,240);
                for (int nCldID = 0; nCldID < bonuses.size(); ++nCldID) {
                    bonus = (Bonus) bonuses.elementAt(nCldID);
                    bonus.draw(graphics);
                }

                int[] nPrefixAry = null;
                for (int nPreID = 0; nPreID < particles.size(); ++nPreID) {
                    nPrefixAry = (int[]) particles.elementAt(nPreID);
                    // Particle arrays hold the number shown in [0], world x and y in [1] and [2],
                    // and a font selector in [3]: 0 picks fonts[5], any other value fonts[4].
                    if (nPrefixAry[3] == 0) {
                        fonts[5].draw(graphics,nPrefixAry[0] + "",TileRenderer.toScreenX(nPrefixAry[1]),TileRenderer.toScreenY(nPrefixAry[2]),33);
                    } else {
                        fonts[4].draw(graphics,nPrefixAry[0] + "",TileRenderer.toScreenX(nPrefixAry[1]),TileRenderer.toScreenY(nPrefixAry[2]),33);
                    }
                }

                Vector events = player.events;
                if (events != null) {
                    for (int nRecID = 0; nRecID < events.size(); ++nRecID) {
                        long[] nRecordAry = (long[]) events.elementAt(nRecID);
                        int nColorNum = (int) nRecordAry[0];
                        if (nColorNum == 9) {
                            // Event records hold the kind in [0] and an end time in [1]; kind 9 is
                            // a countdown shown in whole seconds, e.g. an end time 5300 units
                            // ahead of clock shows 5.
                            int nColorCount = (int) ((nRecordAry[1] - clock) / 1000L);
                            fonts[2].draw(graphics, nColorCount + "",120,120,3);
                            // Balls stay active while more than 2 seconds remain; once the count
                            // drops to 2 or lower, canFire decides each frame.
                            Ball.setActive(nColorCount > 2 || canFire(100,2));
                        }
                    }
                }
                paintHud(graphics);
                break;
            }
            case 5: {
                player.draw(graphics);
                paintHud(graphics);
                paintScore(graphics);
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

    private void paintTransition(Graphics graphics) {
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
                graphics.drawRGB(pixelBuffer,0,bufferWidth,centerX,centerY,bufferWidth,bufferHeight,true);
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
                    graphics.drawRGB(glowBuffers[0],0,70,centerX + offsetX2 - 35,centerY + offsetY - 35,70,70,true);
                }
                if (clock - fadeStartTime > 150L) {
                    drawRing(graphics,1,clock - 150L,-10);
                    if (clock - 150L - fadeStartTime < 100L) {
                        graphics.drawRGB(glowBuffers[1],0,70,centerX + offsetX2 - 35,centerY + offsetY - 35,70,70,true);
                    }
                }
                break;
            }
        }
        active = true;
    }

    private void paintBoard(Graphics graphics) {
        int nTotalHeight = Board.startOffset();
        if (Board.variant != 1 && Board.variant != 100) {
            // The clip is inset one pixel on each side; variants 1 and 100 are also limited to the
            // board's own height, others use the full screen height.
            graphics.setClip(Board.left + 1,0,Board.width - 2,240);
        } else {
            graphics.setClip(Board.left + 1,Board.top,Board.width - 2,Board.height);
        }

        boolean nIsCenter = false;
        for (int nIndex = Board.firstIndex; nIndex <= Board.lastIndex; ++nIndex) {
            nIsCenter = false;
            if (Board.selectable) { // 此菜单有选择项
                // Only boards with selectable items mark the cursor row.
                nIsCenter = nIndex == Board.cursor;
            }

            paintItem(graphics,nIndex,nTotalHeight,nIsCenter);
            nTotalHeight += Board.itemHeight(nIndex);
        }

        paintBoardExtras(graphics);
        if (currentState == 7) {
            graphics.setClip(0,0,320,240);
        }

        if (Board.scrollable) {
            // Outside state 8 a scrollable board only gets its white border; in state 8 it gets
            // left and right arrows while items remain on that side.
            if (currentState != 8) {
                Board.drawBorder(graphics,16777215);
                return;
            }
            if (Board.cursor > 0) {
                paintWipe(graphics,10,120,16777215,(byte) 1,5);
            }
            if (Board.cursor < keyActions.length - 1) {
                paintWipe(graphics,310,120,16777215,(byte) 0,5);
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
                // The prompt is shown only when canFire(200,1) holds; otherwise nothing is drawn.
                if (canFire(200,1)) {
                    fonts[3].drawWrapped(graphics,strings[78] + strings[keyActions[Board.cursor]],16,167,288,42,3);
                    return;
                }
            }
        }
    }

    private void paintItem(Graphics graphics, int nIndex, int nHeight, boolean nIsCenter) {
        // Styles not listed here draw nothing for the item.
        switch (Board.style) {
            case 7:
            case 13: {
                paintIcon(graphics,nIndex,nHeight);
                return;
            }
            case 0:
                paintTextRow(graphics,nIndex,nHeight,nIsCenter);
                return;
            case 3:
                paintNumbers(graphics,nIndex,nHeight);
                return;
            case 4:
                paintPanel(graphics,nIndex,nIsCenter);
                return;
            case 9: {
                paintCard(graphics,nIndex,nIsCenter);
                if (nIsCenter) {
                    // Labels run downwards from strings[67], e.g. item 1 shows strings[66].
                    fonts[0].draw(graphics,strings[67 - nIndex],160,200,3);
                }
                return;
            }
            case 10: {
                paintValueRow(graphics,nIndex,nHeight,nIsCenter);
                return;
            }
            case 11:
                paintItemRow(graphics,nIndex,nHeight);
                return;
            case 12: {
                paintInputRow(graphics,nIndex,nHeight,nIsCenter);
                return;
            }
            case 15: {
                paintLabelRow(graphics,nIndex,nHeight,nIsCenter);
                return;
            }
            case 14:
                paintBanner(graphics,nIndex,nHeight);
                return;
            case 8:
                paintTitle(graphics,nIndex,nHeight);
                return;
        }
    }

    private static void paintLabelRow(Graphics graphics, int nIndex, int nHeight, boolean nIsCenter) {
        String juu = null;
        if (nIsCenter) {
            fillTiles(graphics,nHeight,17);
        }

        Object idx = null;
        int nInitRectSize = 0;
        int nResultWidth = 0;
        // Rows are matched as 48 + index, so case 48 is row 0 (sound) and case 57 is row 9. Flags
        // are drawn as a square that is green (0x00FF00) when on and red (0xFF0000) when off.
        switch (48 + nIndex) {
            default: {
                break;
            }
            case 56: {
                graphics.setColor(gameOver ? 65280 : 16711680);
                nInitRectSize = fonts[2].height >> 1;
                // The square's side is half the font height with its right edge at x 300; e.g. a
                // font height of 20 gives a 10-pixel square from x 290, 5 pixels below the row
                // top.
                graphics.fillRect(300 - nInitRectSize,nHeight + (nInitRectSize >> 1),nInitRectSize,nInitRectSize);
                break;
            }
            case 55: {
                fonts[2].draw(graphics,bonusPoints + "",300,nHeight,24);
                break;
            }
            case 48: {
                graphics.setColor(soundEnabled ? 65280 : 16711680);
                nInitRectSize = fonts[2].height >> 1;
                graphics.fillRect(300 - nInitRectSize,nHeight + (nInitRectSize >> 1),nInitRectSize,nInitRectSize);
                break;
            }
            case 53: {
                // A negative help page cannot select a frame, so it is shown as the text "-1".
                if (helpPage >= 0) {
                    nResultWidth = 300 - (background2.frameWidth(helpPage) >> 1);
                    background2.drawFrame(graphics,helpPage,clock,nResultWidth,nHeight + (3 * background2.frameHeight(helpPage) >> 1),0,true);
                } else {
                    fonts[2].draw(graphics,"-1",300,nHeight,24);
                }
                break;
            }
            case 54: {
                juu = Mid.menuTexts[messageIndex];
                fonts[2].draw(graphics,juu,300,nHeight,24);
                break;
            }
            case 52: {
                graphics.setColor(endless ? 65280 : 16711680);
                nInitRectSize = fonts[2].height >> 1;
                graphics.fillRect(300 - nInitRectSize,nHeight + (nInitRectSize >> 1),nInitRectSize,nInitRectSize);
                break;
            }
            case 49: {
                fonts[2].draw(graphics,scoreValue + "",300,nHeight,24);
                break;
            }
            case 50: {
                graphics.setColor(pauseRequested ? 65280 : 16711680);
                nInitRectSize = fonts[2].height >> 1;
                graphics.fillRect(300 - nInitRectSize,nHeight + (nInitRectSize >> 1),nInitRectSize,nInitRectSize);
                break;
            }
            case 51: {
                graphics.setColor(debugOverlay ? 65280 : 16711680);
                nInitRectSize = fonts[2].height >> 1;
                graphics.fillRect(300 - nInitRectSize,nHeight + (nInitRectSize >> 1),nInitRectSize,nInitRectSize);
                break;
            }
            case 57: {
                graphics.setColor(toggleB ? 65280 : 16711680);
                nInitRectSize = fonts[2].height >> 1;
                graphics.fillRect(300 - nInitRectSize,nHeight + (nInitRectSize >> 1),nInitRectSize,nInitRectSize);
            }
        }

        fonts[2].draw(graphics,strings[keyActions[nIndex]],20,nHeight,20);
    }

    private static void paintTextRow(Graphics graphics, int nIndex, int nHeight, boolean nIsCenter) {
        String juu = null;
        if (currentState == 2) {
            juu = Mid.menuTexts[nIndex];
        } else if (keyActions[nIndex] == 8 && currentState == 7) {
            juu = strings[keyActions[nIndex]] + " ";
            juu = Mid.optionEnabled ? juu + strings[29] : juu + strings[30];
        } else {
            juu = strings[keyActions[nIndex]];
        }
        if (Board.style == 4) {
            if (nIndex != 18 && cellStates[nIndex] != 2 && !juu.equals(strings[68])) {
                juu = "(*) " + juu;
            }
            fonts[3].draw(graphics,doneCount + "/" + 18,316,Board.top + Board.height + 20,40);
        }
        if (nIsCenter) {
            fillTiles(graphics,nHeight,17);
            fonts[0].draw(graphics,juu,160,nHeight,17);
        } else {
            fonts[2].draw(graphics,juu,160,nHeight,17);
        }
    }

    private static void paintIcon(Graphics graphics, int index, int nHeight) {
        if (index == 0) {
            ballSprites[0].drawAt(graphics,2,160,nHeight + (TileRenderer.scaleUnits(Tables.ballOffsets[0]) >> 1),0);
        } else if (index == 1) {
            hexagonSprites[0].drawFrame(graphics,2,clock,160,nHeight + (TileRenderer.scaleUnits(Tables.ballOffsets[0]) >> 1),0,true);
        } else if (index == 2) {
            ballSprites[1].drawAt(graphics,2,160,nHeight + (TileRenderer.scaleUnits(Tables.ballOffsets[0]) >> 1),0);
        } else {
            // Items from 3 on use eballs frames from 0, placed by that frame's pattern offset.
            int juu = index - 3;
            eballsSprite.drawAt(graphics,juu,160,nHeight + (TileRenderer.scaleUnits(Tables.ballOffsets[
                    Sprite.framePattern[juu]]) >> 1),0);
        }
        // The text starts one scaled ball offset below the row top.
        nHeight = nHeight + TileRenderer.scaleUnits(Tables.ballOffsets[0]);
        fonts[3].drawWrapped(graphics,strings[keyActions[index]],4,nHeight,312,60,17);
    }

    private static void paintBanner(Graphics graphics, int nIndex, int nHeight) {
        int nPosY = TileRenderer.scaleUnits(Tables.itemSizes[nIndex][1]);
        if (nIndex == 2) {
            colorSprites[nIndex].drawAt(graphics,0,160,nHeight + nPosY,0);
        } else {
            colorSprites[nIndex].drawFrame(graphics,0,clock,160,nHeight + nPosY,0,true);
        }

        fonts[3].drawWrapped(graphics,strings[244 + nIndex] + "\n" + strings[keyActions[nIndex]],0,nHeight + nPosY,320,60,17);
    }

    public static void paintHearts(Graphics graphics, int nIndex, int x, int y) {
        // Draws nIndex filled frames, then empty frames up to a total of 3, 21 pixels apart; e.g.
        // 2 gives filled at x and x+21 and empty at x+42. A value above 3 draws that many filled
        // frames and no empty one.
        for (int i = 0; i < nIndex; ++i) {
            progressSprite.drawFrame(graphics, 1, 0L, x + 21 * i, y, 0, false);
        }
        for (int i = nIndex; i < 3; ++i) {
            progressSprite.drawFrame(graphics, 2, 0L, x + 21 * i, y, 0, false);
        }
    }

    private static void paintCard(Graphics graphics, int nIndex, boolean nIsCenter) {
        // Cards sit 160 pixels apart from x 80: index 0 at 80, index 1 at 240.
        int nPosX = 80 + (nIndex * 320 >> 1);
        int nPosY = Tables.rowWidths[nIndex];

        int nStatus = 2;
        graphics.setColor(65535);
        graphics.drawRoundRect(nPosX - 42,66,84,84,1,1);
        // The selected card is drawn with font 0 and the next frame, over frame 0.
        if (nIsCenter) {
            nStatus = 0;
            nPosY += 1;
            indexSprite.drawFrame(graphics,0,clock,nPosX,108,0,true);
        }
        indexSprite.drawFrame(graphics,nPosY,clock,nPosX,108,0,true);
        fonts[nStatus].draw(graphics,strings[keyActions[nIndex]],nPosX,168,3);
    }

    private static void paintValueRow(Graphics graphics, int nIndex, int nHeight, boolean nIsCenter) {
        String anArray = strings[keyActions[nIndex]];
        int nVirColumnPos = Board.rowHeights[nIndex] >> 1;
        if (nIsCenter) {
            fillTiles(graphics,nHeight,17);
            fonts[3].draw(graphics,anArray,66,nHeight + nVirColumnPos,6);
        } else {
            fonts[3].draw(graphics,anArray,66,nHeight + nVirColumnPos,6);
        }

        background2.drawFrame(graphics,nIndex,0L,33,nHeight + nVirColumnPos * 2,0,false);
        paintHearts(graphics,costs[nIndex],246,nHeight + nVirColumnPos);
    }

    private void paintInputRow(Graphics graphics, int nIndex, int nHeight, boolean nIsCenter) {
        String juu = strings[keyActions[nIndex]];
        int nVirColumnPos = Board.rowHeights[nIndex] >> 1;

        graphics.setClip(Board.left + 1,Board.top,Board.width - 2,Board.height);
        if (nIsCenter) {
            fillTiles(graphics,nHeight - 3,17);
        }

        fonts[3].draw(graphics,juu,25,nHeight + nVirColumnPos,6);
        String digitText = "";

        if (nIndex < keyActions.length - 1) {
            // Key action codes start at 72 for the first digit, so action 72 reads digitChars[0];
            // the last row has no digit and shows an empty string.
            digitText = digitToString(digitChars[keyActions[nIndex] - 72]); // 数字
        }
        switch (inputMode) {
            case 2:
            case 0: {
                fonts[3].draw(graphics,digitText,295,nHeight + nVirColumnPos,10);
                break;
            }
            case 1: {
                // While editing, the selected row shows "_" in place of its digit.
                if (nIsCenter) {
                    fonts[3].draw(graphics,"_",295,nHeight + nVirColumnPos,10);
                }
                else
                {
                    fonts[3].draw(graphics,digitText,295,nHeight + nVirColumnPos,10);
                }
                break;
            }
        }
    }

    private static String digitToString(char nDigit)
    {
        if (nDigit >= '0' && nDigit <= '9')
        {
            StringBuffer buffer = new StringBuffer("");
            buffer.append(nDigit);
            return buffer.toString();
        }
        else
        {
            StringBuffer buffer = new StringBuffer("");
            buffer.append(nDigit);
            return buffer.toString();
        }
    }

    private static void paintTitle(Graphics graphics, int nIndex, int nHeight) {
        background2.drawFrame(graphics,nIndex,clock,26,nHeight + 26,0,true);
        fonts[3].drawWrapped(graphics,strings[171 + nIndex] + strings[186 + nIndex],53,nHeight,240,41,20);
    }

    private static void paintItemRow(Graphics graphics, int nIndex, int nHeight) {
        // Unless column 0 is 1, the frame from column 3 is rounded down to a multiple of 4, e.g. 7
        // becomes 4.
        if (rankTable[nIndex][0] == 1) {
            achievementsSprite.drawAt(graphics,rankTable[nIndex][3],16,nHeight,0);
        } else {
            achievementsSprite.drawAt(graphics,rankTable[nIndex][3] / 4 * 4,16,nHeight,0);
        }
        fonts[3].drawWrapped(graphics,strings[keyActions[nIndex]],48,nHeight,256,Board.rowHeights[nIndex],20);
    }

    private static void paintNumbers(Graphics graphics, int nIndex, int nHeight) {
        fonts[2].draw(graphics,nIndex + 1 + ".",64,nHeight,20);
        fonts[2].draw(graphics,bestTimes[mode][nIndex] + "",256,nHeight,24);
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
                backdrop.drawAt(graphics,0,nX,120,0);
                backdrop.drawAt(graphics,0,nX,120,1);
            }
        }
    }

    public static void paintScoreBox(Graphics graphics) {
        background2.drawFrame(graphics,12,0L,280,54,0,false);
        fonts[0].draw(graphics,elapsed + "",261,48,10);
    }

    private static void paintPanel(Graphics graphics, int nIndex, boolean nIsCenter) {
        if (!nIsCenter) {
            return;
        }
        graphics.setClip(0,0,320,240);
        // Centres the frame image on the 320x240 screen; e.g. a 200x100 image gives left 60 and
        // bottom 170.
        int nCenteredSignboardLeft = 320 - frameImage.getWidth() >> 1;
        int nCenteredSignboardBottom = (240 - frameImage.getHeight() >> 1) + frameImage.getHeight();
        fonts[3].draw(graphics,strings[keyActions[nIndex]],nCenteredSignboardLeft + 34,nCenteredSignboardBottom + 14,36);
        int nCurPosX;
        int nCurPosY;
        // The last entry has no cell position; cellPositions holds x,y pairs relative to the
        // screen centre.
        if (nIndex != keyActions.length - 1) {
            nCurPosX = Tables.cellPositions[nIndex << 1] + 160;
            nCurPosY = Tables.cellPositions[(nIndex << 1) + 1] + 120;
            // blinkToggle flips on every paint, so a cell in state 2 shows the off image every
            // other frame.
            if (blinkToggle && cellStates[nIndex] == 2) {
                graphics.drawImage(cellImageOff,nCurPosX,nCurPosY,3);
            }
            blinkToggle = !blinkToggle;
            // The description string is stored right after the entry's title string.
            fonts[3].draw(graphics,strings[keyActions[nIndex] + 1],160,192,3);
        }
    }
}

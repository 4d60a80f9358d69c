package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import app.game.playw.pang.Mid;

// Game canvas: key handling, menu commands, the frame loop and the frame timing.
// Drawing, scene setup, saving and the other members are declared in the remaining parts of this class.
public final class GameState extends Canvas {

    public static TileRenderer screen = null;
    public static TileMap screen2 = null;
    public static Spawner player;
    public static Vector bullets;
    public static Vector items;
    public static Vector effects2 = null;
    public static Images achievementsSprite = null;
    public static Images hud = null;
    public static Images button = null;
    public static int difficulty = 1;
    public static int ballsLeft;
    public static int lives;
    public static int[] bonusWeights;
    public static PageScreen dialog2 = null;
    public static byte state = -1;
    public static byte nextState = -1;
    public static byte mode2 = -1;
    public static int currentState = 0;
    public static byte inputMode = 0;
    public static boolean firstRun = false;
    public static byte subState = 0;
    public static byte defaultAction = -1;
    public static int backgroundColor = -16777216;
    public static String[] strings = null;
    public static final byte[] slotCodes = {1, 3, 7, 11, 15, 17, 18};
    public static int[] costs = new int[11];
    public static int tick = 0;
    public static int counter = 0;
    public static int cellProgress = 0;
    public static int doneCount = 0;
    public static boolean cleared = false;
    public static int score = 0;
    public static int bonusTimer = 0;
    public static int animationTick = 0;
    public static int elapsed = 0;
    public static long lastTapTime = 0L;
    public static long lastFrameMillis = 0L;
    public static int dragDistance = 0;
    public static int cellX;
    public static int[] ballDelays = {2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10,
            2, 5, 10, 2, 5, 10, 2, 5, 10};
    public static byte menuMusic;
    public static byte alternateMenu;
    public static int cursorX;
    public static int cursorY;
    public static Overlay dialog = null;
    public static TextLayout[] fonts = null;
    public static int mode;
    public static int level;
    public static int frameCount;
    public static KeyInput input;
    public static boolean inTurn;
    public static final char[] defaultLayout;
    public static char[] saveNameChars;
    public static char[] digitChars;
    public static byte endReason;
    public static long animTime;
    public static byte leftSoftKeyMode;
    public static byte nextFlag;
    public static int stageIndex;
    public static short[] keyActions;
    public static int menuCursor;
    public static int[] popupBounds;
    public static int loadStep;
    public static int loadTotal;
    public static boolean loading;
    public static int fpsCounter;
    public static int updateCount;
    public static int heartbeat;
    public static long fpsStamp;
    public static int backTarget;
    private static int pendingSound;
    private static int pendingMusic;
    public static long clock;
    public static long deadlineMillis;
    public static int menuSelected;
    public int level2;
    public static boolean soundEnabled;
    public static boolean toggleB;
    public static boolean endless;
    public static boolean gameOver;
    public static boolean pauseRequested;
    public static boolean debugOverlay;
    public static int debugOption;
    public static int scoreValue;
    public static int helpPage;
    public static int bonusPoints;
    public static int messageIndex;
    public static boolean running;
    public static boolean frameUpdated;
    public static boolean busy;
    public static long totalElapsed;
    public static long lastFrameTime;
    public static int accumulatedTime;

    private static boolean shouldIgnoreKey(char key) {
        if (endReason != 0) {
            return true;
        }
        if (dialog != null && !dialog.isDone()) {
            return true;
        }
        if (leftSoftKeyMode != 0 && key == '\u0000') {
            endReason = 1;
            animTime = 0L;
            return true;
        }
        if (nextFlag != 0 && key == '\u0001') {
            endReason = 2;
            animTime = 0L;
            return true;
        }
        return false;
    }

    private void handleKey(char key) {
        if (dialog != null && !dialog.isDone()) {
            return;
        }
        if (key == '\u0001') {
            if (pauseRequested) {
                subState = 4;
                deadlineMillis = clock;
                ballsLeft = 0;
                pauseRequested = false;
            }
            if (messageIndex != Mid.currentTrack) {
                Mid.currentTrack = messageIndex;
                loadLanguage(messageIndex, false);
            }
            if (helpPage != -1 && nextState == 3) {
                addEffect(helpPage, 0, 0);
                ((Enemy) bullets.elementAt(bullets.size() - 1)).triggerAction(true);
            }
            if (scoreValue != -1 && nextState == 3 && player != null && player.count > 0) {
                costs[player.count - 1] = scoreValue;
            }
            if (bonusPoints > 0) {
                elapsed += bonusPoints;
            }
            if (debugOverlay) {
                difficulty = difficulty == 0 ? 1 : 0;
                hud = new Images(Resources.getInstance().loadImage(Tables.hudImageIds[difficulty], false), 0, 1, true, false);
                hud.setFrame(0);
            }
            state = nextState;
            mode2 = nextState;
            if (state != 3) {
                popState();
            } else {
                currentState = -1;
            }
            resetCounters();
            return;
        }
        if (key == '\u0003' || key == '\u0004' || key == saveNameChars[3] || key == saveNameChars[2]) {
            int option = 48 + Board.cursor;
            int delta = key != '\u0004' && key != '6' ? 0 : 1;
            switch (option) {
                case 48:
                    soundEnabled = !soundEnabled;
                    return;
                case 49:
                    scoreValue += delta != 0 ? 1 : -1;
                    scoreValue = scoreValue < -1 ? -1 : scoreValue;
                    scoreValue = scoreValue > 3 ? 3 : scoreValue;
                    return;
                case 50:
                    pauseRequested = !pauseRequested;
                    return;
                case 51:
                    debugOverlay = !debugOverlay;
                    return;
                case 52:
                    endless = !endless;
                    return;
                case 53:
                    helpPage += delta != 0 ? 1 : -1;
                    if (helpPage < -1) {
                        helpPage = 47;
                    }
                    if (helpPage > 47) {
                        helpPage = -1;
                        return;
                    }
                    break;
                case 54:
                    messageIndex += delta != 0 ? 1 : -1;
                    if (messageIndex > 4) {
                        messageIndex = 4;
                        return;
                    }
                    if (messageIndex < 0) {
                        messageIndex = 0;
                        return;
                    }
                    break;
                case 55:
                    bonusPoints += delta != 0 ? 15 : -15;
                    bonusPoints = bonusPoints < 0 ? 0 : bonusPoints;
                    return;
                case 56:
                    gameOver = !gameOver;
                    return;
                case 57:
                    toggleB = !toggleB;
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
        if (key != saveNameChars[2] && key != '\u0003') {
            if (key != saveNameChars[3] && key != '\u0004') {
                if (key != saveNameChars[0] && key != '\u0005') {
                    if (key != saveNameChars[1] && key != '\u0006') {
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

    private void handleEditKey(char key) {
        if (dialog != null && !dialog.isDone()) {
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
                        placeCharacter(keyActions[Board.cursor] - 72, key);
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
                        setScene(stateIndex, kind, extra, stageIndex, false, false);
                        Board.setCursor(savedCursor);
                        return;
                    }
                    if (key == '\u0001') {
                        int savedCursor = Board.cursor;
                        inputMode = 0;
                        setScene(currentState, (byte) 8, (byte) 3, stageIndex, false, false);
                        Board.setCursor(savedCursor);
                        return;
                    }
                }
            } else {
                if (key == '\u0000') {
                    if (keyActions[Board.cursor] == 77) {
                        System.arraycopy(defaultLayout, 0, digitChars, 0, defaultLayout.length);
                        inputMode = 2;
                        setScene(currentState, (byte) 8, (byte) 3, stageIndex, false, false);
                        return;
                    }
                    inputMode = 1;
                    int savedCursor = Board.cursor;
                    setScene(currentState, (byte) 0, (byte) 2, stageIndex, false, false);
                    Board.setCursor(savedCursor);
                    return;
                }
                if (key == '\u0001' && nextFlag == 3) {
                    int same = 1;
                    for (int idx = 0; idx < saveNameChars.length; idx++) {
                        if (saveNameChars[idx] != digitChars[idx]) {
                            same = 0;
                            break;
                        }
                    }
                    if (same == 0) {
                        System.arraycopy(digitChars, 0, saveNameChars, 0, digitChars.length);
                        saveData(4);
                        PageScreen.openScreen(0, 1, strings[79].toCharArray(), strings[69].toCharArray(), fonts[3], this, (byte) 1, (byte) 0);
                    }
                    popState();
                    return;
                }
            }
        }
        Board.press(mapKeyToCode(key), clock);
        GameState target;
        short keyCode;
        if (key == '\u0001') {
            if (nextFlag != 0) {
                if (menuCursor >= 0) {
                    popState();
                } else if (currentState == 0) {
                    target = this;
                    keyCode = 34;
                    target.handleMenuCommand(keyCode);
                }
            }
        } else if (key == '\u0000' && leftSoftKeyMode != 0) {
            target = this;
            keyCode = keyActions[Board.cursor];
            target.handleMenuCommand(keyCode);
        }
        if (currentState == 8) {
            int base = Board.cursor << 1;
            if (keyActions[Board.cursor] == 68) {
                base = 18 + (!endless && !gameOver ? cellProgress : slotCodes.length - 1) << 1;
            }
            if (cursorX != Tables.coords[base] || cursorY != Tables.coords[base + 1]) {
                cursorX = Tables.coords[base];
                cursorY = Tables.coords[base + 1];
            }
        }
    }

    private static boolean containsSpace() {
        for (int idx = 0; idx < digitChars.length; idx++) {
            if (digitChars[idx] == ' ') {
                return true;
            }
        }
        return false;
    }

    private static void placeCharacter(int index, char key) {
        for (int idx = 0; idx < digitChars.length; idx++) {
            if (digitChars[idx] == key) {
                digitChars[idx] = ' ';
            }
        }
        digitChars[index] = key;
    }

    private void handleMenuCommand(int item) {
        switch (currentState) {
            case 2:
                inTurn = false;
                loading = true;
                loadTotal = 2;
                loadStep = 0;
                tickRepaint();
                updateLoading();
                loadLanguage(Mid.musicTracks[Board.cursor], true);
                updateLoading();
                tickRepaint();
                loading = false;
                if (menuCursor < 0) {
                    showLevelIntro();
                } else {
                    popState();
                }
                inTurn = true;
                return;
            case 8:
                if (keyActions[Board.cursor] == 68) {
                    setScene(14, (byte) 1, (byte) 3, 10, true, true);
                    return;
                }
                clearKeys();
                counter = Board.cursor;
                level2 = counter;
                tick = counter * 3;
                lives = 2;
                saveData(1);
                if (cleared) {
                    resetLevel();
                    loadData(1);
                    return;
                }
                setScene(currentState, (byte) 1, (byte) 3, stageIndex, false, false);
                queueState((byte) 8);
                return;
            case 14: {
                cellX = Board.cursor;
                int cost = costs[cellX];
                int spare = 0;
                Object placeholder = null;
                if (cost >= 3) {
                    int textIndex = 223 + cellX;
                    PageScreen.openScreen(3, 1, strings[textIndex].toCharArray(), strings[keyActions[cellX]].toCharArray(), fonts[3], this, (byte) 0,
                            (byte) 3);
                } else if (ballDelays[cellX * 3 + cost] > elapsed) {
                    int textIndex = 201 + costs[cellX] * 11 + cellX;
                    PageScreen.openScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ").append(ballDelays[cellX * 3 + cost]).toString()
                            .toCharArray(),
                            strings[keyActions[cellX]].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
                } else {
                    int textIndex = 201 + costs[cellX] * 11 + cellX;
                    int choice;
                    if ((choice = PageScreen.openScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ").append(ballDelays[cellX * 3 + cost]).toString()
                            .toCharArray(),
                            strings[keyActions[cellX]].toCharArray(), fonts[3], this, (byte) 5, (byte) 6)) == 1) {
                        elapsed -= ballDelays[cellX * 3 + cost];
                        costs[cellX] = Math.min(3, costs[cellX] + 1);
                        if (costs[cellX] == 3) {
                            advanceUnlock(3);
                            advanceUnlock(4);
                            advanceUnlock(5);
                            saveData(3);
                        }
                        saveData(1);
                    }
                }
                dialog = new Overlay(popupBounds[0] + (popupBounds[2] >> 1), popupBounds[1] + (popupBounds[3] >> 1), popupBounds[2], popupBounds[3],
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
                startTurn();
                return;
            case 26: {
                int choice;
                if ((choice = PageScreen.openScreen(1, 1, strings[39].toCharArray(), strings[26].toCharArray(), fonts[3], this, (byte) 5, (byte) 6)) == 1) {
                    int savedDifficulty = difficulty;
                    loadData(1);
                    difficulty = savedDifficulty == difficulty ? difficulty : savedDifficulty;
                    score = 0;
                    lives = 2;
                    currentState = 8;
                    tick = level2 * 3;
                    clearKeys();
                    saveData(1);
                    resetLevel();
                    return;
                }
                return;
            }
            case 27: {
                int choice;
                if ((choice = PageScreen.openScreen(1, 1, strings[40].toCharArray(), strings[27].toCharArray(), fonts[3], this, (byte) 5, (byte) 6)) == 1) {
                    releaseLevelSprites();
                    loadMainSprites();
                    subState = 0;
                    setScene(0, (byte) 1, (byte) 0, 0, true, false);
                    if (Mid.musicEnabled) {
                        playMusic(menuMusic, true, true, false);
                    }
                    return;
                } else {
                    dialog = new Overlay(popupBounds[0] + (popupBounds[2] >> 1), popupBounds[1] + (popupBounds[3] >> 1), popupBounds[2], popupBounds[3],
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
                if (doneCount == 0 && !cleared) {
                    int savedElapsed = elapsed;
                    resetData(1);
                    elapsed = savedElapsed;
                    setScene(13, (byte) 1, (byte) 3, 9, true, true);
                    return;
                }
                setScene(15, (byte) 1, (byte) 3, 0, true, true);
                return;
            case 59:
                resetGame();
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;
            case 60:
                mode = 2;
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;
            case 61: {
                int choice;
                if ((choice = PageScreen.openScreen(1, 1, strings[38].toCharArray(), strings[42].toCharArray(), fonts[3], this, (byte) 5, (byte) 6)) == 1) {
                    resetData(1);
                    setScene(13, (byte) 1, (byte) 3, 9, true, true);
                    menuCursor--;
                    return;
                } else {
                    dialog = new Overlay(popupBounds[0] + (popupBounds[2] >> 1), popupBounds[1] + (popupBounds[3] >> 1), popupBounds[2], popupBounds[3],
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
                initFrameTable();
                if (mode == 0) {
                    setScene(8, (byte) 1, (byte) 3, 4, true, true);
                    return;
                }
                clearKeys();
                resetLevel();
                return;
            case 69:
                inputMode = 0;
                setScene(17, (byte) 8, (byte) 3, 12, true, true);
                digitChars = new char[saveNameChars.length];
                System.arraycopy(saveNameChars, 0, digitChars, 0, saveNameChars.length);
                return;
            case 138: {
                int choice;
                if ((choice = PageScreen.openScreen(1, 1, strings[37].toCharArray(), strings[42].toCharArray(), fonts[3], this, (byte) 5, (byte) 6)) == 1) {
                    resetData(1);
                    resetData(0);
                    resetData(2);
                    resetData(3);
                    PageScreen.openScreen(0, 1, strings[139].toCharArray(), strings[138].toCharArray(), fonts[3], this, (byte) 1, (byte) 0);
                    return;
                } else {
                    dialog = new Overlay(popupBounds[0] + (popupBounds[2] >> 1), popupBounds[1] + (popupBounds[3] >> 1), popupBounds[2], popupBounds[3],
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

    private void startTurn() {
        resetCounters();
        inTurn = false;
        lastFrameMillis = clock;
        queueState((byte) 3);
        setState(defaultAction);
        inTurn = true;
    }

    private void showHelp() {
        Object placeholder = null;
        PageScreen.openScreen(0, 1, strings[276].toCharArray(), strings[20].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
    }

    private void showCredits() {
        PageScreen.openScreen(0, 1, strings[164].toCharArray(), strings[21].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
    }

    private void showHighScores() {
        pushState();
        queueState((byte) 9);
    }

    private void confirmQuit() {
        if (Mid.sfxDisabled) {
            queueState((byte) 9);
            return;
        }
        int choice;
        if ((choice = PageScreen.openScreen(1, 1, strings[41].toCharArray(), strings[34].toCharArray(), fonts[3], this, (byte) 5, (byte) 6)) == 1) {
            running = false;
        }
    }

    private void showVersion() {
        PageScreen.openScreen(0, 1, new StringBuffer().append(strings[0]).append("\nV ").append(Mid.version).append(strings[23]).toString().toCharArray(),
                strings[22].toCharArray(), fonts[3], this, (byte) 0, (byte) 3);
    }

    private void stopMusic() {
        Mid.musicEnabled = false;
        Audio.stopAll();
        Audio.release();
        if (menuCursor >= 0) {
            popState();
            return;
        }
        queueState(Mid.returnToGame ? (byte) 9 : (byte) 1);
    }

    private void startMusic() {
        if (!Mid.musicEnabled) {
            Mid.musicEnabled = true;
            playMusic(menuMusic, true, true, false);
        }
        if (menuCursor >= 0) {
            popState();
            return;
        }
        queueState(Mid.returnToGame ? (byte) 9 : (byte) 1);
    }

    private static void toggleSound() {
        Mid.musicEnabled = !Mid.musicEnabled;
        if (Mid.musicEnabled) {
            playMusic(alternateMenu, true, false, false);
        }
    }

    private void handleGameKey2(char key) {
        if (subState == 5) {
            if (!dialog.isDone()) {
                return;
            }
            if (key == '\u0002') {
                if (bonusTimer > 0) {
                    score += bonusTimer;
                    bonusTimer = 0;
                    dragDistance = 0;
                    return;
                }
                finishLevel();
            }
            return;
        }
        if (subState == 0) {
            if (!dialog.isDone()) {
                return;
            }
            if (key == '\u0002') {
                setState((byte) 1);
                lastFrameMillis = clock;
                lastTapTime = 0L;
                System.currentTimeMillis();
                setScene(currentState, (byte) 0, (byte) 4, 5, false, false);
            }
            return;
        }
        if (key == saveNameChars[2] || key == '\u0003') {
            pushSlot((byte) 2);
            return;
        }
        if (key == saveNameChars[3] || key == '\u0004') {
            pushSlot((byte) 3);
            return;
        }
        if (key == saveNameChars[0] || key == '\u0005') {
            pushSlot((byte) 0);
            return;
        }
        if (key == saveNameChars[1] || key == '\u0006') {
            pushSlot((byte) 1);
            return;
        }
        if (key == saveNameChars[4] || key == '\u0002') {
            pushSlot((byte) 4);
            return;
        }
        if (key == '\u0001') {
            checkStateChange();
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
                update();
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
                    InterruptedException ie2 = ie;
                    ie.printStackTrace();
                }
            } catch (Exception ex) {
                Exception ex2 = ex;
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
        freeResources();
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
}

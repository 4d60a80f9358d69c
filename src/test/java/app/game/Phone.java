/*
 * Starts the game once per JVM in MicroEmulator's headless runner and gives tests two tools.
 * waitFor polls a condition on the game's static state. press sends a key only when the game is
 * ready to take it. A daemon thread keeps painting the canvas onto an offscreen image, so drawing
 * code runs as on a display. Later calls to start return at once, so all callers in one JVM share
 * one running game.
 */
package app.game;

import app.game.playw.pang.Mid;

/**
 * Runs the game in MicroEmulator without a display, once per test JVM, and presses its keys.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static javax.microedition.lcdui.Image screen;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        start("memory");
    }

    // a first start, up to its language list
    static void startAtLanguageList() throws Exception {
        start();
        waitFor(() -> GameState.state == 2 && GameState.currentState == 2, 20000);
    }

    // "file" keeps the record stores under user.home between runs
    static synchronized void start(String recordStores) throws Exception {
        // A non-null Mid.gameState marks a game already started; synchronized keeps two callers
        // from both launching the emulator.
        if (Mid.gameState != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", recordStores, "--appclassloader", "system",
                "--resizableDevice", "320", "240", "app.game.playw.pang.Mid"});
        waitFor(() -> Mid.gameState != null, 10000);
        screen = javax.microedition.lcdui.Image.createImage(320, 240);
        // the headless device has no screen: paint the canvas as the phone's display would
        Thread painter = new Thread(() -> {
            while (true) {
                try {
                    Mid.gameState.paint(screen.getGraphics());
                    Thread.sleep(40);
                } catch (Exception e) {
                    // a frame painted while the game switches state may fail; the next one is drawn
                }
            }
        });
        // As a daemon, the painter never keeps the JVM alive after the tests end.
        painter.setDaemon(true);
        painter.start();
    }

    static void waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; a condition still false after ms milliseconds fails the caller with
        // an AssertionError, as a failed assert would.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    // waits until keys are taken, then presses and releases the key
    static void press(int code) throws InterruptedException {
        // The key is sent only when the game takes keys, is not loading, has reached the state it
        // asked for and has no soft key in progress, and any overlay is fully open.
        waitFor(() -> GameState.acceptingKeys && !GameState.loading && GameState.state == GameState.requestedState && GameState.softKeyState == 0
                && (GameState.overlay == null || GameState.overlay.isOpen()), 10000);
        Mid.gameState.keyPressed(code);
        // The key is held 120 ms before release, and 200 ms pass after release before the caller
        // goes on.
        Thread.sleep(120);
        Mid.gameState.keyReleased(code);
        Thread.sleep(200);
    }
}

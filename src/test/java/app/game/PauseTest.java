/*
 * Checks three ways a running level is paused: the right soft key's pause menu, hiding and showing
 * the canvas, and the emulator pausing the MIDlet. All tests share one game, started once in
 * playTheFirstLevel. So each test begins and ends with the level running, which assertPlaying
 * confirms by watching playTime advance. While the game is paused, clock and playTime must stand
 * still for half a second.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.playw.pang.Mid;

public class PauseTest {
    @BeforeClass
    public static void playTheFirstLevel() throws Exception {
        Phone.startAtLanguageList();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 8, 10000);
        Phone.press(Phone.LEFT_SOFT);
        // seven help pages, then the level's start page
        for (int i = 0; i < 7; i++) {
            Phone.waitFor(() -> GameState.state == 8, 10000);
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.subState == 1, 5000);
    }

    // the played time of the level moves on while it is played
    static void assertPlaying() throws Exception {
        // The value is held in a local so the lambda compares against playTime at entry; a rise of
        // more than 200 within two seconds counts as moving.
        long played = GameState.playTime;
        Phone.waitFor(() -> GameState.playTime > played + 200, 2000);
        assertEquals(3, GameState.state);
    }

    @Test
    public void theRightSoftKeyPausesTheLevelAndResumeGoesOn() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.state == 2 && GameState.currentState == 7, 5000);
        // Both counters are read after the pause menu is up, so any change in the next half second
        // would mean the level kept running behind it.
        long played = GameState.playTime, clock = GameState.clock;
        Thread.sleep(500);
        assertEquals(played, GameState.playTime);
        assertEquals(clock, GameState.clock);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.state == 3, 5000);
        // Resume returns to the same play subState, not to the level's start page.
        assertEquals(1, GameState.subState);
        assertPlaying();
    }

    @Test
    public void hidingTheGameShowsThePausePageUntilAKeyIsPressed() throws Exception {
        assertPlaying();
        // Calls the canvas's visibility callbacks directly, hide then show, in the order the
        // platform would.
        Mid.gameState.hideNotify();
        Mid.gameState.showNotify();
        Phone.waitFor(() -> GameState.pauseScreen != null, 5000);
        assertEquals(GameState.strings[24], new String(GameState.pauseScreen.title));
        long clock = GameState.clock;
        Thread.sleep(500);
        assertEquals(clock, GameState.clock);
        // the level's music is still marked as playing, to start again after the page
        assertTrue(GameState.looping[GameState.gameMusic]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.pauseScreen == null, 5000);
        // The key both closes the page and leaves no pause pending.
        assertEquals(false, GameState.pausePending);
        assertPlaying();
    }

    @Test
    public void thePhonePausingTheGameStopsTheLevelUntilAKeyIsPressed() throws Exception {
        assertPlaying();
        // Uses MicroEmulator's MIDletAccess to call the MIDlet's pauseApp; the game answers with
        // the same pause page as when it is hidden.
        org.microemu.MIDletBridge.getMIDletAccess(Mid.instance).pauseApp();
        Phone.waitFor(() -> GameState.pauseScreen != null, 5000);
        long clock = GameState.clock;
        Thread.sleep(500);
        assertEquals(clock, GameState.clock);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.pauseScreen == null, 5000);
        assertPlaying();
    }
}

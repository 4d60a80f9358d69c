/*
 * Runs the menus in one session started with a language already set, so the sound question is
 * asked first. choose moves Board.cursor one row at a time with UP and DOWN, then confirms with
 * the left soft key. waitScene waits until state, scene and requested state agree, which means no
 * change of screen is still pending. Tests rely on name order and on each other's end state, and
 * the last one exits the MIDlet.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.playw.pang.Mid;

/** One run through the menus: each test starts and ends on the main menu, the last one leaves the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void secondStart() throws Exception {
        // Set before Phone.start so that startup skips the language list.
        Mid.language = 0; // as if the settings record of an earlier start held English
        Phone.start();
    }

    // opens the given rows one after the other
    static void choose(int... rows) throws Exception {
        for (int row : rows) {
            for (int i = 0; Board.cursor != row; i++) {
                // Fails if the cursor does not reach the row within 8 presses.
                assertTrue(i < 8);
                Phone.press(Board.cursor < row ? Phone.DOWN : Phone.UP);
            }
            Phone.press(Phone.LEFT_SOFT);
        }
    }

    static void waitScene(int st, int scene) throws Exception {
        // requestedState must equal st too, so a switch that is still pending does not pass.
        Phone.waitFor(() -> GameState.state == st && GameState.currentState == scene && GameState.requestedState == st, 10000);
    }

    @Test
    public void a_secondStartAsksSoundThenShowsTheSplashThenTheMainMenu() throws Exception {
        waitScene(2, 3);
        // Row 1 of the sound question turns sound off, and the splash in state 1 follows.
        choose(1);
        Phone.waitFor(() -> GameState.state == 1, 10000);
        assertFalse(Mid.soundEnabled);
        Phone.press(Phone.FIRE);
        waitScene(2, 0);
        assertArrayEquals(new short[] {6, 7, 140, 12, 19, 22, 34}, GameState.menuRows);
        // Opens row 1 and returns with the right soft key. The cursor is still on row 1
        // afterwards.
        choose(1);
        waitScene(2, 1);
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 0);
        assertEquals(1, Board.cursor);
    }

    @Test
    public void b_soundQuestionInOptionsSwitchesTheSettingAndTheMenuMusic() throws Exception {
        // Options row 0 reopens the sound question, where row 0 turns sound on and starts looping
        // the menu music.
        choose(1, 0);
        waitScene(2, 3);
        choose(0);
        waitScene(2, 1);
        assertTrue(Mid.soundEnabled);
        assertTrue(GameState.looping[GameState.menuMusic]);
        choose(0, 1);
        waitScene(2, 1);
        assertFalse(Mid.soundEnabled);
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 0);
    }

    @Test
    public void c_languageChoiceInOptionsLoadsTheOtherStringsAndStoresIt() throws Exception {
        // Options, then row 1, then the language row 1, which is language 1.
        choose(1, 1, 1);
        waitScene(2, 1);
        assertEquals(1, Mid.language);
        assertEquals("Optionen", GameState.strings[7]);
        // The first byte of the settings record is the language, as storeSettings writes it.
        assertEquals(1, Mid.openRecord("settings").readByte());
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 0);
    }

    @Test
    public void d_resetDataAfterSomeProgressPutsTheRecordsBackToTheirDefaults() throws Exception {
        GameState.score = 1234;
        GameState.cellProgress = 2;
        GameState.topScores[0][0] = 7;
        GameState.statCounters[0] = 9;
        GameState.achievements[0][1] = 3;
        for (int i = 0; i < 4; i++) {
            // Slots 0..3 are saved so the records hold values that differ from the defaults before
            // the reset.
            GameState.saveData(i);
        }
        choose(1, 2);
        Phone.waitFor(() -> GameState.pageScreen != null, 10000);
        Phone.press(Phone.LEFT_SOFT);
        // After the left soft key confirms, the test waits for the message page, whose left key is
        // 1.
        Phone.waitFor(() -> GameState.pageScreen != null && GameState.pageScreen.leftKey == 1, 10000);
        assertEquals(0, GameState.score);
        assertEquals(0, GameState.cellProgress);
        assertEquals(2500000, GameState.topScores[0][0]);
        assertEquals(0, GameState.statCounters[0]);
        assertEquals(0, GameState.achievements[0][1]);
        assertEquals(0, Mid.openRecord("gd197").readInt());
        // The reset also rewrites the gd197 and hs197 records.
        assertEquals(2500000, Mid.openRecord("hs197").readInt());
        // the message runs in the confirmation's frame loop, where GameState's own overlay stays shut
        Mid.gameState.keyPressed(Phone.LEFT_SOFT);
        Mid.gameState.keyReleased(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.pageScreen == null, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 0);
    }

    @Test
    public void e_helpPageScrollsWithDownAndUpAndClosesWithItsSoftKey() throws Exception {
        // Row 4 opens scene 4, and its row 0 opens the help page.
        choose(4, 0);
        Phone.waitFor(() -> GameState.pageScreen != null, 10000);
        PageScreen page = GameState.pageScreen;
        assertTrue(page.scrollable);
        Thread.sleep(400); // the page takes keys once its window has opened
        Phone.press(Phone.DOWN);
        // DOWN must raise scrollOffset and UP must lower it again.
        int down = page.scrollOffset;
        assertTrue(down > 0);
        Phone.press(Phone.UP);
        assertTrue(page.scrollOffset < down);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.pageScreen == null, 10000);
        waitScene(2, 4);
    }

    @Test
    public void f_itemsListShowsItsStringsAndScrollsWithoutASelection() throws Exception {
        // From scene 4, row 2 opens scene 10: 13 rows starting with string 186 and no selection,
        // so DOWN moves topIndex instead of the cursor.
        choose(2);
        waitScene(2, 10);
        assertEquals(13, GameState.menuRows.length);
        assertEquals(186, GameState.menuRows[0]);
        assertFalse(Board.selectable);
        Phone.press(Phone.DOWN);
        assertEquals(1, Board.topIndex);
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 4);
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 0);
    }

    @Test
    public void g_moreGamesPageShowsTheInfoUrlAndGoesBackToItsRow() throws Exception {
        choose(3);
        Phone.waitFor(() -> GameState.state == 9, 10000);
        String text = GameState.links[GameState.links.length - 1].text;
        // The last entry's text must hold Mid.infoUrl in place of the "$MGINFOURL" placeholder.
        assertTrue(text.indexOf(Mid.infoUrl) >= 0 && text.indexOf("$MGINFOURL") < 0);
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 0);
        assertEquals(3, Board.cursor);
        Mid.onlineEnabled = true; // as the application properties may set it: the left soft key opens the link
        choose(3);
        Phone.waitFor(() -> GameState.state == 9, 10000);
        // With onlineEnabled set, the first entry's text begins with string 15, and the left soft
        // key follows the link until linkReturned is set.
        assertTrue(GameState.links[0].text.startsWith(GameState.strings[15]));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.linkReturned, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        waitScene(2, 0);
        // Set back so later tests see the value read from the properties.
        Mid.onlineEnabled = false;
    }

    @Test
    public void h_exitConfirmedEndsTheMidlet() throws Exception {
        choose(6);
        Phone.waitFor(() -> GameState.pageScreen != null, 10000);
        Phone.press(Phone.LEFT_SOFT);
        // Row 6 asks for confirmation, and confirming it makes another MIDlet current and clears
        // GameState.running.
        Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Mid.instance, 10000);
        assertFalse(GameState.running);
    }
}

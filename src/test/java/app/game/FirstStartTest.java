/*
 * Checks the first start with no settings record. Moving to the second language row and confirming
 * loads the German strings and opens state 8. The right soft key then leads to the main menu,
 * whose row list and cursor are checked.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.playw.pang.Mid;

public class FirstStartTest {
    @Test
    public void firstStartAsksTheLanguageThenOpensTheMapOverTheMainMenu() throws Exception {
        Phone.startAtLanguageList();
        Phone.press(Phone.DOWN);
        // A single DOWN moves to row 1, which languageRows maps to language 1.
        assertEquals(1, Board.cursor);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 8, 10000);
        assertEquals(1, Mid.language);
        assertEquals("Welt", GameState.strings[70].substring(0, 4));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 0, 10000);
        // These are the string numbers of the main menu rows, the same list MenusTest expects.
        assertArrayEquals(new short[] {6, 7, 140, 12, 19, 22, 34}, GameState.menuRows);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Board.cursor);
    }
}

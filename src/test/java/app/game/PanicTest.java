/*
 * Plays an Endless game through one rise in level and then a restart. It drives the real game
 * through Phone's key presses and reads GameState's static fields between them. The menus are
 * walked first. Pops are then forced with Ball.splitAll until the level counter moves. Finally the
 * game is restarted from the pause menu, and its counters must start over.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PanicTest {
    @Test
    public void ballsDropInOverTimeAndPoppingThemSpendsTheBudgetThenTheLevelRises() throws Exception {
        Phone.startAtLanguageList();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 8, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 0, 10000);
        // Play, Endless, the first difficulty, then fire to begin
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.state == 3, 10000);
        assertEquals(1, GameState.mode);
        assertEquals(0, GameState.balls.size());
        Phone.press(Phone.FIRE);
        GameState.player.startEffect(6, 60000, 99);
        // the first ball comes from above the field and falls into it
        Phone.waitFor(() -> GameState.balls.size() > 0 && inField((Ball) GameState.balls.elementAt(0)), 10000);
        assertEquals(10, GameState.popsLeft);
        // pop whatever is on the field until ten pops have spent the level's budget
        for (long end = System.currentTimeMillis() + 30000; GameState.level == 0 && System.currentTimeMillis() < end;) {
            Ball.splitAll(1);
            Thread.sleep(200);
        }
        assertEquals(1, GameState.level);
        // Worked: the first level's budget was 10 pops and the next one's is 12, and popsLeft
        // starts full at that new budget.
        assertEquals(12, GameState.levelPops);
        assertEquals(12, GameState.popsLeft);
        // the pause menu's Restart, then Yes: a new Endless game
        GameState.score = 900;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 10000);
        assertEquals(1, GameState.mode);
        assertEquals(53, GameState.levelIndex);
        assertEquals(0, GameState.level);
        assertEquals(0, GameState.score);
    }

    static boolean inField(Ball b) {
        // A ball still coming in from above fails the first check, because ballY less its radius
        // is below 512 until the ball is inside.
        return b.ballY - b.radius() >= 512 && b.ballX > 512 && b.ballX < 14848;
    }
}

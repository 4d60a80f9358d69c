/*
 * Plays one Tour game through its tests, which JUnit runs in name order, a to e. They share a
 * single game started by the first, and each picks up on the screen where the previous one
 * stopped. Levels are cleared by shootAll, which schedules a hit on every ball, and closed with
 * tally. Game over is forced by setting a score and resetting the player. Between steps the tests
 * read GameState's fields and the records gd197, ac197 and hs197 to check what the game counted
 * and saved.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.playw.pang.Mid;

/**
 * One Tour game, in order: a cell played to the map, game over and retry, the last cell to the
 * win screen, then the records.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TourTest {
    // every ball is hit as a shot hits it (Track schedules action 1), until the level is clear
    static void shootAll() throws Exception {
        // Scheduling begins only once the level is in play, subState 1.
        Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 1, 10000);
        GameState.player.startEffect(15, 60000, 0); // the grace after a hit: no ball costs a life here
        long end = System.currentTimeMillis() + 20000;
        // Each pass covers every ball present, including ones that appeared since the last pass,
        // until the level leaves play or 20 seconds pass. Balls already scheduled or handled are
        // skipped, so none gets a second hit.
        while (GameState.subState == 1 && System.currentTimeMillis() < end) {
            try {
                for (int i = 0; i < GameState.balls.size(); i++) {
                    Ball b = (Ball) GameState.balls.elementAt(i);
                    if (b.actionType == 0 && !b.handled) b.schedule(GameState.clock, 1, 0);
                }
            } catch (RuntimeException e) {
                // the game removed a ball meanwhile
            }
            Thread.sleep(50);
        }
        // The level counts as cleared when subState reaches 5 with its overlay fully open, the
        // tally screen that tally() then answers.
        Phone.waitFor(() -> GameState.subState == 5 && GameState.overlay.isOpen(), 10000);
    }

    // the level-clear tally: fire adds what is left of the time bonus at once, fire again goes on
    static void tally() throws Exception {
        // Read before fire: total is the score the tally reaches once all of the time bonus is
        // added.
        assertTrue(GameState.timeBonus > 0);
        int total = GameState.score + GameState.timeBonus;
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.timeBonus);
        // The score may differ from that total by up to 100 rather than match it exactly.
        assertTrue(Math.abs(GameState.score - total) <= 100);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_tourCellFromTheMapThroughItsThreeLevelsBackToTheMap() throws Exception {
        Phone.startAtLanguageList();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 8, 10000);
        // The map row count rises to 4 once cell 0 is done.
        assertEquals(2, GameState.menuRows.length); // cell 0 and the shop
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.state == 8, 10000);
        for (int page = 0; page < 7; page++) Phone.press(Phone.LEFT_SOFT);
        for (int level = 0; level < 3; level++) {
            Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 10000);
            // Cell 0's three levels come as levelIndex 0, 1 and 2, one per pass.
            assertEquals(level, GameState.levelIndex);
            Phone.press(Phone.FIRE);
            shootAll();
            tally();
        }
        Phone.waitFor(() -> GameState.state == 2 && GameState.currentState == 8, 10000);
        // Clearing cell 0 sets it to 2 and cells 1 and 2 to 1, leaving cell 3 at 0.
        assertEquals(2, GameState.cellStates[0]);
        assertEquals(1, GameState.cellStates[1]);
        assertEquals(1, GameState.cellStates[2]);
        assertEquals(0, GameState.cellStates[3]);
        assertEquals(4, GameState.menuRows.length);
        // gd197 begins with two ints, cellProgress then doneCount.
        DataInputStream in = Mid.openRecord("gd197");
        assertEquals(1, in.readInt()); // cellProgress
        assertEquals(1, in.readInt()); // doneCount
        in = Mid.openRecord("ac197");
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt()); // "clear 5 stages" at 1
    }

    @Test
    public void b_gameOverPutsTheScoreInTheTableAndRetryRestartsTheCell() throws Exception {
        Phone.press(Phone.LEFT_SOFT); // the cell under the cursor, with the tutorial done
        // The cell just opened is read back as chosenStage for the retry check below.
        int cell = Mid.gameState.chosenStage;
        // Three attempts, one per life: lives reads 2, 1, then 0 on each start page, and losing at
        // 0 ends the game.
        for (int life = 2; life >= 0; life--) {
            Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 10000);
            assertEquals(life, GameState.lives);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> GameState.subState == 1, 10000);
            GameState.score = 1234567;
            // The wait after this lasts until the game leaves play, which ends the attempt.
            GameState.player.reset(); // the time is up
            Phone.waitFor(() -> GameState.state != 3 || GameState.subState != 1, 10000);
        }
        Phone.waitFor(() -> GameState.state == 5, 10000);
        // 1234567 lands in slot 3 of mode 0's table, and slot 4 holds 1000000 below it.
        assertEquals(1234567, GameState.topScores[0][3]);
        assertEquals(1000000, GameState.topScores[0][4]);
        DataInputStream in = Mid.openRecord("hs197");
        // Twelve bytes skip three ints, so the next read is slot 3.
        in.skipBytes(12);
        assertEquals(1234567, in.readInt());
        Phone.press(Phone.LEFT_SOFT); // yes
        Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 10000);
        // Retry starts the cell over from its first level, cell * 3: cell 4 would give levelIndex
        // 12, with lives back at 2 and score 0.
        assertEquals(cell * 3, GameState.levelIndex);
        assertEquals(2, GameState.lives);
        assertEquals(0, GameState.score);
    }

    @Test
    public void c_clearingTheLastCellShowsTheWinScreenAndFinishesTheGame() throws Exception {
        // the Tour as it stands before its last cell: the other 17 done, 17 stages on "clear 18"
        int cell = Mid.gameState.chosenStage;
        // Every cell is marked 2 except the chosen one, which is left at 1, so clearing it brings
        // the done cells to all 18.
        for (int i = 0; i < 18; i++) GameState.cellStates[i] = (byte) (i == cell ? 1 : 2);
        GameState.doneCount = 17;
        GameState.cellProgress = 6;
        GameState.achievements[2][1] = 17;
        for (int level = 0; level < 3; level++) {
            Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 10000);
            Phone.press(Phone.FIRE);
            shootAll();
            tally();
        }
        Phone.waitFor(() -> GameState.state == 6, 10000);
        // A frame of the win screen is drawn from the test thread before the records are read.
        Mid.gameState.paint(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
        DataInputStream in = Mid.openRecord("ac197");
        // Sixteen bytes skip four ints; the next two belong to "clear all 18 stages": done at 1,
        // and its count up from the 17 set above to 18.
        in.skipBytes(16);
        assertEquals(1, in.readInt()); // "clear all 18 stages" done
        assertEquals(18, in.readInt());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.state == 2 && GameState.currentState == 0, 10000);
        assertTrue(GameState.finished);
    }

    @Test
    public void d_theHighScoreListOfTheModeShowsTheScore() throws Exception {
        // From the main menu left by test c, two DOWN presses reach the records entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT); // records
        Phone.press(Phone.LEFT_SOFT); // high scores
        Phone.waitFor(() -> GameState.currentState == 16, 10000);
        Phone.press(Phone.LEFT_SOFT); // Tour
        Phone.waitFor(() -> GameState.currentState == 5, 10000);
        assertEquals(0, GameState.mode);
        assertEquals(5, GameState.menuRows.length);
        // The Tour table shows five rows in Board.style 3, and test b's 1234567 is still in slot
        // 3.
        assertEquals(3, Board.style);
        assertEquals(1234567, GameState.topScores[GameState.mode][3]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 16, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 9, 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT); // achievements
        Phone.waitFor(() -> GameState.currentState == 12, 10000);
        // The achievements list shows twelve rows.
        assertEquals(12, GameState.menuRows.length);
        assertEquals(152, GameState.menuRows[0]);
    }

    @Test
    public void e_retryAfterAPanicGameOverStartsANewEndlessGame() throws Exception {
        // Two RIGHT_SOFT presses back out to the main menu, and UP twice moves the cursor back to
        // Play.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 9, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 0, 10000);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT); // play
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT); // Panic
        Phone.press(Phone.LEFT_SOFT); // difficulty
        // The same forced game over as in test b, but with Panic chosen, so mode is 1.
        for (int life = 2; life >= 0; life--) {
            Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 10000);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> GameState.subState == 1, 10000);
            GameState.score = 500;
            GameState.player.reset();
            Phone.waitFor(() -> GameState.state != 3 || GameState.subState != 1, 10000);
        }
        Phone.waitFor(() -> GameState.state == 5, 10000);
        assertEquals(1, GameState.mode);
        Phone.press(Phone.LEFT_SOFT); // yes
        Phone.waitFor(() -> GameState.state == 3 && GameState.subState == 0, 10000);
        // Retry starts a new Endless game at levelIndex 53, the same level PanicTest sees after a
        // restart, with lives 2 and score 0.
        assertEquals(53, GameState.levelIndex);
        assertEquals(2, GameState.lives);
        assertEquals(0, GameState.score);
    }
}

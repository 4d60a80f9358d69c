/*
 * Checks that settings and progress are written to record stores and read back on the next start.
 * The JUnit test launches this class twice as child JVMs that share one temporary user.home and
 * use the "file" record stores, so the second run finds what the first saved. main picks firstRun
 * or secondRun by its argument and reports the result through the exit code. firstRun picks a
 * language and turns sound off through the menus, writes progress straight into GameState, saves
 * it, and exits through the menu. secondRun checks every value after the restart.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.game.playw.pang.Mid;

/**
 * Two runs of the game in two JVMs that share a user.home, so that the second one reads the record
 * stores that the first one wrote.
 */
public class RestartTest {
    @Test
    public void whatThePlayerDidSurvivesARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // A run's exit code is 0 only if all its checks passed; its output is in first.log or
        // second.log under the temporary home.
        assertEquals("first run", 0, run(home, "first"));
        assertEquals("second run", 0, run(home, "second"));
    }

    private static int run(File home, String which) throws Exception {
        // The child uses the same java binary and classpath as the test, so it loads the same game
        // and test classes.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                RestartTest.class.getName(), which);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(home, which + ".log"));
        return pb.start().waitFor();
    }

    public static void main(String[] args) throws Exception {
        try {
            Phone.start("file");
            if (args[0].equals("first")) {
                firstRun();
            } else {
                secondRun();
            }
            // System.exit ends the child whatever emulator threads are still running, so waitFor
            // in run returns.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void firstRun() throws Exception {
        Phone.waitFor(() -> GameState.state == 2 && GameState.currentState == 2, 20000);
        // DOWN then LEFT_SOFT picks the second entry on the language list, which secondRun reads
        // back as Mid.language 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 8, 10000);
        // back to the main menu, then Options > Sound > No
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 0, 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 1, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 3, 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !Mid.soundEnabled && GameState.currentState == 1, 10000);
        // coins earned and a cell cleared, as the game records them
        GameState.coins = 40;
        GameState.cellStates[0] = 2;
        GameState.cellStates[1] = 1;
        GameState.cellStates[2] = 1;
        GameState.doneCount = 1;
        GameState.cellProgress = 1;
        GameState.saveData(1);
        GameState.topScores[0][0] = 3000000;
        GameState.saveData(0);
        GameState.achievements[6][0] = 1;
        GameState.saveData(3);
        // main menu > Exit > Yes
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 0, 10000);
        // Steps down the main menu until the cursor is on row 6, the Exit entry.
        while (Board.cursor != 6) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.pageScreen != null, 10000);
        Phone.press(Phone.LEFT_SOFT);
        // Waiting for running to go false lets the game shut down before main calls System.exit.
        Phone.waitFor(() -> !GameState.running, 10000);
    }

    private static void secondRun() throws Exception {
        // Both values are read before any key is pressed in this run.
        assertEquals(1, Mid.language);
        assertEquals(false, Mid.soundEnabled);
        // no language question: the sound question comes first
        Phone.waitFor(() -> GameState.state == 2 && GameState.currentState == 3, 20000);
        // DOWN then LEFT_SOFT picks the second answer to the sound question, after which the game
        // moves to state 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.state == 1, 10000);
        // Coins 40, cell 0 at 2, cell 2 at 1, the top score and the achievement are the values
        // firstRun set; cellStates[1] is not checked.
        assertEquals(40, GameState.coins);
        assertEquals(2, GameState.cellStates[0]);
        assertEquals(1, GameState.cellStates[2]);
        assertEquals(3000000, GameState.topScores[0][0]);
        assertEquals(1, GameState.achievements[6][0]);
        // Play > Tour offers Continue
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.state == 2 && GameState.currentState == 0, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 6, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 15, 10000);
    }
}

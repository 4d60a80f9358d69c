/*
 * Drives a real game through Phone key presses and direct canvas key events, then checks GameState
 * statics and the live Player. play enters a level only when one is not already running, so each
 * test continues from the state the previous one left. Waits poll a condition with a timeout
 * instead of counting frames. Some tests add balls, pickups or bonuses directly to watch a single
 * rule act.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.playw.pang.Mid;

// the tests share one game and run in name order; the last one ends it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    // first start: language, stage 1 on the map, the seven help pages, then fire; level 1 of the
    // map file (two balls, breakable runs with a coin in each) stands in for the first stage
    static Player play() throws Exception {
        // State 3 is the running level that start-up waits for below. Start-up is done only once
        // per run.
        if (GameState.state != 3) {
            Phone.startAtLanguageList();
            for (int i = 0; i < 8; i++)
                Phone.press(Phone.LEFT_SOFT);
            // Set before the last press, so the level that press starts is level 1.
            GameState.levelIndex = 1;
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor(() -> GameState.state == 3, 10000);
        }
        // FIRE is pressed only while the level waits for it in subState 0, and the test then waits
        // for subState 1.
        if (GameState.subState == 0)
            Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameState.subState == 1, 5000);
        // The live Player object: its fields keep changing as the loop runs.
        return GameState.player;
    }

    /**
     * With 40 ms frames, holding a key for 300 ms covers about seven frames.
     */
    static void hold(int key, long ms) throws Exception {
        Mid.gameState.keyPressed(key);
        Thread.sleep(ms);
        Mid.gameState.keyReleased(key);
    }

    @Test
    public void a_walkFireBreakTheRunAboveTakeItsCoinAndSplitABall() throws Exception {
        Player p = play();
        int x = p.posX, coins = GameState.coins;
        hold(Phone.LEFT, 300);
        assertTrue(p.posX < x);
        // Walks back until the player is at least at the start x, under the breakable run, before
        // firing.
        Mid.gameState.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> p.posX >= x, 2000);
        Mid.gameState.keyReleased(Phone.RIGHT);
        // the run over the start (row 13, columns 15 to 18) hides a coin in column 16
        int broken = GameState.achievements[9][1];
        Phone.press(Phone.FIRE);
        // The tile must clear and exactly one hidden item must appear from it.
        Phone.waitFor(() -> GameState.tileMap.tileAt(13, 16) == 0 && GameState.hiddenItems.size() == 1, 3000);
        assertEquals(broken + 1, GameState.achievements[9][1]); // "Break 20 blocks"
        // Coin reward 12 is the same amount that drop(p, 12) checks in b.
        Phone.waitFor(() -> GameState.coins == coins + GameData.rewards[12], 3000);
        int balls = GameState.balls.size();
        // Keeps firing for up to 15 s until a ball is hit, which shows as a score above 0.
        for (long end = System.currentTimeMillis() + 15000; GameState.score == 0 && System.currentTimeMillis() < end;)
            Phone.press(Phone.FIRE);
        assertTrue(GameState.score > 0);
        Phone.waitFor(() -> GameState.balls.size() > balls, 2000);
        // the hit empties the shot's group: the multiplier rises
        Phone.waitFor(() -> GameState.comboLevel == 2, 2000);
    }

    @Test
    public void b_itemsOnThePlayerAct() throws Exception {
        Player p = play();
        // Effect 9 runs for 60000 ms here and in c. d ends it with stop(9) before it needs a ball
        // to reach the player.
        p.startEffect(9, 60000, 0);
        int[] weapons = {1, 2, 3, 4, 5, 6};
        for (int t = 0; t < 6; t++) {
            // Item types 0..5 each set weapon t + 1.
            drop(p, t);
            assertEquals(weapons[t], p.weapon);
        }
        int hint = GameState.timeLimit, lives = GameState.lives, coins = GameState.coins, score = GameState.score;
        drop(p, 10);
        drop(p, 11);
        drop(p, 12);
        drop(p, 13);
        // delays[10] is 10000 ms, so the time limit grows by 10.
        assertEquals(hint + Tables.delays[10] / 1000, GameState.timeLimit);
        assertEquals(lives + 1, GameState.lives);
        assertEquals(coins + GameData.rewards[12], GameState.coins);
        assertTrue(GameState.score >= score + GameData.rewards[13]);
        // the roll's slot 14 drops the 500-point item (14), not the 100-point one (13)
        int[] weights = GameState.pickupWeights.clone();
        java.util.Arrays.fill(GameState.pickupWeights, 0);
        GameState.pickupWeights[14] = 100;
        // Type -1 rolls the type from pickupWeights. Here only slot 14 has weight, so the roll
        // must give 14.
        GameState.addPickup(-1, p.posX, p.posY - 2048);
        System.arraycopy(weights, 0, GameState.pickupWeights, 0, weights.length);
        assertEquals(14, ((Enemy) GameState.pickups.lastElement()).getType());
    }

    static void drop(Player p, int type) throws Exception {
        // The item is placed 2048 units (32 px) above the player. The test waits up to 3 s for it
        // to be taken, which shows as visible turning false.
        GameState.addPickup(type, p.posX, p.posY - 2048);
        Enemy item = (Enemy) GameState.pickups.lastElement();
        Phone.waitFor(() -> !item.visible, 3000);
    }

    @Test
    public void c_aShotBallSplitsIntoTwoOfTheNextSizeAndKindTheSmallestVanishes() throws Exception {
        Player p = play();
        p.startEffect(9, 60000, 0);
        for (int kind = 0; kind < 2; kind++) {
            int before = count(kind, 4);
            // A size 3 ball is added at 7680, 4096, tile 15 across and tile 8 down. Hitting it
            // must leave two more unhandled size 4 balls of the same kind.
            Ball b = GameState.addBall(7680, 4096, kind, 3, 0, 0, colour(), false);
            b.schedule(GameState.clock, 1, 0);
            Phone.waitFor(() -> b.handled, 2000);
            assertEquals(before + 2, count(kind, 4));
        }
        int balls = count(-1, -1);
        Ball b = GameState.addBall(7680, 4096, 0, 4, 0, 0, colour(), false);
        b.schedule(GameState.clock, 1, 0);
        // A size 4 ball leaves the list without adding new balls, so the unhandled count returns
        // to its earlier value.
        Phone.waitFor(() -> !GameState.balls.contains(b), 3000);
        assertEquals(balls, count(-1, -1));
    }

    // the level's ball colour: only its sheets are loaded
    static int colour() {
        return GameState.ballColorIndexes[GameState.levelIndex];
    }

    // unhandled balls of a kind and size, -1 for any
    static int count(int kind, int size) {
        int n = 0;
        for (int i = 0; i < GameState.balls.size(); i++) {
            Ball b = (Ball) GameState.balls.elementAt(i);
            // Balls already marked handled are excluded, so a ball being split is not counted.
            if ((kind < 0 || b.getType() == kind) && (size < 0 || b.size == size) && !b.handled)
                n++;
        }
        return n;
    }

    @Test
    public void cb_aShotEndsAtTheBirdThatTakesItsLastHit() throws Exception {
        Player p = play();
        p.weapon = 0;
        Mid.gameState.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> !GameState.shotGroups.isEmpty(), 2000);
        Mid.gameState.keyReleased(Phone.FIRE);
        // the bird comes into the shot's trail below its head
        Track flying = (Track) ((java.util.Vector) GameState.shotGroups.lastElement()).firstElement();
        // Waits until the head is 4096 units (64 px) above the player.
        Phone.waitFor(() -> flying.getPosY() < p.posY - 4096, 2000);
        int at = flying.getPosY();
        // A type 2 bonus, 1024 by 768 units, is placed 1536 units below the head, inside the
        // trail.
        GameState.bonuses.addElement(new Bonus(2, flying.getPosX(), at + 1536));
        Phone.waitFor(() -> !flying.visible, 3000);
        // The head must stop within 1536 units above where the bonus was placed, rather than
        // flying on.
        assertTrue(flying.getPosY() > at - 1536);
    }

    @Test
    public void d_aBallOnThePlayerOrTheTimeUpCostsALifeAndTheLastEndsTheGame() throws Exception {
        Player p = play();
        p.stop(9);
        int lives = GameState.lives;
        // A size 2 ball is placed 1024 units above the player, so it lands on the player.
        GameState.addBall(p.posX, p.posY - 1024, 0, 2, 0, 0, colour(), false);
        Phone.waitFor(() -> GameState.lives == lives - 1 && GameState.subState == 0, 5000);
        // Each pass restarts the level and sets timeLimit to 0, so time runs out and costs a life.
        // Score 60000 is set for the checks at the end. On the last life, subState is not required
        // to return to 0.
        while (GameState.lives >= 0) {
            int left = GameState.lives;
            play();
            GameState.score = 60000;
            GameState.timeLimit = 0;
            Phone.waitFor(() -> GameState.lives == left - 1 && (GameState.subState == 0 || left == 0), 5000);
        }
        // State 5 follows the loss of the last life.
        Phone.waitFor(() -> GameState.state == 5, 5000);
        // the final score reaches "Score 50000 points", not the 100000 one, and is stored
        assertEquals(1, GameState.achievements[6][0]);
        assertEquals(0, GameState.achievements[7][0]);
        java.io.DataInputStream in = Mid.openRecord("ac197");
        // Skips twelve ints, then expects the stored value to be 1.
        in.skipBytes(48);
        assertEquals(1, in.readInt());
    }
}

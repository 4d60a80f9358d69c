/*
 * Tests buying upgrades in the shop opened from the map. openTheShopFromTheMap runs once for the
 * class: it moves the map cursor one step right onto the shop row and opens the shop. Each test
 * then sets coins and the selected upgrade's level directly and opens that upgrade's page with
 * choose. It answers the page and checks coins, level and the saved record. Prices sit three per
 * upgrade in upgradePrices, one for each step up.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.playw.pang.Mid;

public class ShopTest {
    @BeforeClass
    public static void openTheShopFromTheMap() throws Exception {
        Phone.startAtLanguageList();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 8, 10000);
        Phone.press(Phone.RIGHT);
        // Confirms that RIGHT put the cursor on row entry 68, which the test opens as the shop.
        assertEquals(68, GameState.menuRows[Board.cursor]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.currentState == 14, 10000);
    }

    // opens the page of the selected upgrade and presses a soft key there
    static void choose(int softKey) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.pageScreen != null, 5000);
        // press waits on overlay and state, not on pageScreen, so a fixed 600 ms passes before the
        // answer is sent.
        Thread.sleep(600);
        Phone.press(softKey);
    }

    @Test
    public void yesBuysTheUpgradeForItsPriceAndSavesIt() throws Exception {
        // Going from level 0 to 1 costs the upgrade's first price; for cursor 2 that is
        // upgradePrices[6].
        int price = GameState.upgradePrices[Board.cursor * 3];
        GameState.upgradeLevels[Board.cursor] = 0;
        GameState.coins = price + 5;
        choose(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.pageScreen == null, 5000);
        // Worked: coins start at price + 5 and the purchase takes exactly price, leaving 5.
        assertEquals(5, GameState.coins);
        assertEquals(1, GameState.upgradeLevels[Board.cursor]);
        DataInputStream in = Mid.openRecord(GameState.saveFileNames[1]);
        // Upgrade k's level is the int at byte 26 + 4k of the record, so for cursor 2 the read
        // starts at byte 34.
        in.skipBytes(18 + 8 + Board.cursor * 4);
        assertEquals(1, in.readInt());
        // the last level completes the first of the three shop achievements
        GameState.upgradeLevels[Board.cursor] = 2;
        GameState.coins = 100;
        choose(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameState.pageScreen == null, 5000);
        assertEquals(3, GameState.upgradeLevels[Board.cursor]);
        // Going from level 2 to 3 charges the third price, index cursor * 3 + 2.
        assertEquals(100 - GameState.upgradePrices[Board.cursor * 3 + 2], GameState.coins);
        assertEquals(1, GameState.achievements[3][0]);
        assertEquals(1, GameState.achievements[4][1]);
    }

    @Test
    public void tooFewCoinsOrTheLastLevelShowThePageWithoutBuying() throws Exception {
        // Each case is {level, coins}: level 0 with one coin less than its price, and level 3 with
        // 100 coins, which the test treats as the last level.
        int[][] cases = {{0, GameState.upgradePrices[Board.cursor * 3] - 1}, {3, 100}};
        for (int i = 0; i < cases.length; i++) {
            GameState.upgradeLevels[Board.cursor] = cases[i][0];
            GameState.coins = cases[i][1];
            choose(Phone.LEFT_SOFT);
            assertNotNull(GameState.pageScreen);
            // RIGHT_SOFT closes the page; level and coins must be exactly as they were set.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(() -> GameState.pageScreen == null, 5000);
            assertEquals(cases[i][0], GameState.upgradeLevels[Board.cursor]);
            assertEquals(cases[i][1], GameState.coins);
        }
    }
}

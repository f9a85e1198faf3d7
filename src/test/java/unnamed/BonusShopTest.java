/*
 * Opens the bonus shop from the map with the soft-right key, checks that the cursor wraps through
 * the categories and through each category's items, then opens two purchase pages and confirms
 * them while billing refuses. It shares one harness with BonusPlay, which gives the scene number,
 * the page title and the confirm step. ShopScreen's state tells which list is open: 1 for the
 * categories, 2 plus the category for an item list. A refusal is proven by taking a snapshot of
 * gold, seven item counts and the bonus levels before confirming, and comparing them after.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The bonus shop from the map: its four categories and their items wrap both ways; a picked item's purchase
 * page shows its title and price; the unpaid billing refuses it and nothing changes; cancel goes back.
 */
class BonusShopTest {
    /**
     * Set from the BonusPlay game at the start of the test; every helper below reads through it,
     * so none may run before that.
     */
    private GameHarness game;

    private Object shop() {
        return game.get("GameView", "menuBattle");
    }

    private int shopState() {
        return game.getInt("ShopScreen", "state");
    }

    private int item() {
        return game.getInt("ShopScreen", "selectedItem");
    }

    /**
     * Counts of seven fixed item ids, kept in array order so that assertArrayEquals can compare
     * the two snapshots slot by slot.
     */
    private int[] goods() {
        int[] n = new int[7];
        short[] ids = {28, 29, 32, 33, 73, 74, 75};
        for (int i = 0; i < ids.length; i++) {
            n[i] = (Integer) game.call("Inventory", "getItemCount", ids[i]);
        }
        return n;
    }

    @Test
    void categoriesItemsAndARefusedPurchase() {
        BonusPlay play = BonusPlay.newGame();
        game = play.game;
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(91, play.scene(), "bonus shop");
        assertEquals(1, shopState());
        // From the first category, UP wraps to the last one, index 3 of the four.
        game.press(GameHarness.UP);
        assertEquals(3, game.getInt(shop(), "cursor"), "categories wrap");
        // The cursor starts each pass one below the previous category: from 3, DOWN wraps to 0,
        // then goes to 1, 2 and 3. So the cursor matches the loop index on every pass.
        for (int category = 0; category < 4; category++) {
            game.press(GameHarness.DOWN);
            assertEquals(category, game.getInt(shop(), "cursor"));
            game.press(GameHarness.FIRE);
            assertEquals(2 + category, shopState(), "item list of category " + category);
            // The item count comes from the category's row of option texts, so UP from item 0 must
            // land on its last index.
            int items = ((String[][]) game.get(shop(), "optionTexts"))[category].length;
            game.press(GameHarness.UP);
            assertEquals(items - 1, item(), "items wrap");
            game.press(GameHarness.DOWN);
            assertEquals(0, item());
            game.press(GameHarness.SOFT_RIGHT);
            assertEquals(1, shopState());
        }

        // The loop left the cursor on category 3. DOWN wraps it to 0, FIRE opens that list, and
        // DOWN moves to item 1, whose price is prices[0][1].
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(90, play.scene(), "purchase page");
        assertEquals(18, game.getInt("BattleBonus", "currentMode"));
        assertEquals("大礼包2", play.title());
        int listed = ((int[][]) game.get("ShopScreen", "prices"))[0][1];
        assertEquals(4, listed);
        assertEquals(listed, game.call("BattleBonus", "price", (byte) 18), "the page asks the listed price");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(91, play.scene(), "cancel goes back to the list");
        assertEquals(2, shopState());

        // The levels array is cloned so that later changes to the game's array cannot alter the
        // snapshot.
        int gold = (Integer) game.call("Inventory", "getGold");
        int[] goods = goods();
        byte[] bought = ((byte[]) game.get("BattleBonus", "levels")).clone();
        // FIRE on the same item reopens its page. confirm returns the page state, 3 for refused,
        // and the game is back on the list.
        game.press(GameHarness.FIRE);
        assertEquals(3, play.confirm(), "refused");
        assertEquals(91, play.scene());
        assertEquals(gold, game.call("Inventory", "getGold"));
        assertArrayEquals(goods, goods());
        assertArrayEquals(bought, (byte[]) game.get("BattleBonus", "levels"));

        // Leaving the item list keeps the cursor on category 0, so DOWN picks category 1 and the
        // two FIREs open its first item's page.
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals("双倍经验", play.title());
        assertEquals(3, play.confirm(), "refused");
        // After the refusal the exp rate stays at 1 and the shop still offers the first tier.
        assertEquals(1, game.call("BattleBonus", "expRate"));
        assertEquals("双倍经验", ((String[][]) game.get(shop(), "optionTexts"))[1][0]);
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(18, play.scene(), "back on the map");
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The town shop of 店小二 (xiaoer.s: 金创药 50, 大还丹 200, 回气丹 60), from a new game (500 gold,
 * 金创药×3, 回气丹×2): buy with a quantity, the gold caps the quantity, sell for half the price, and
 * with too little gold a purchase is refused (its offer to buy gold can be declined).
 */
class TownShopTest {
    private GameHarness game;

    private Object menu() {
        return MenuPlay.menu(game);
    }

    private int shopState() {
        return game.getInt(menu(), "shopState");
    }

    private int quantity() {
        return game.getInt(menu(), "quantity");
    }

    private int max() {
        return game.getInt(menu(), "maxQuantity");
    }

    /** In the buy or sell list: moves the cursor to the row and opens its quantity box. */
    private void pickRow(int row, int boxState) {
        // The cursor is read again after every press, so this works from any starting row. The row
        // must exist in the list.
        while (game.getInt("MenuScreen", "itemCursor") < row) {
            game.press(GameHarness.DOWN);
        }
        while (game.getInt("MenuScreen", "itemCursor") > row) {
            game.press(GameHarness.UP);
        }
        game.press(GameHarness.FIRE);
        // The box state differs by list: 3 when buying, 4 when selling.
        assertEquals(boxState, shopState(), "quantity box");
    }

    @Test
    void buySellAndRefuse() {
        game = TownPlay.toShopkeeper();
        TownPlay.talk(game, GameHarness.LEFT, "店小二");
        TownPlay.closeDialog(game);
        assertEquals(7, WorldPlay.scene(game), "shop open");
        assertEquals(0, shopState(), "买 / 卖 / 取消");
        short[][] wares = (short[][]) game.get("GameView", "shopItems");
        // Rows follow shopItems: row 0 is item 20 (金创药), row 1 is 21 (大还丹), row 2 is 22 (回气丹).
        // pickRow uses these indexes.
        assertArrayEquals(new short[] {20, 21, 22}, new short[] {wares[0][0], wares[1][0], wares[2][0]});

        // Buy 3 回气丹: the quantity starts at 1, up raises it, down lowers it.
        game.press(GameHarness.FIRE);
        assertEquals(1, shopState(), "buy list");
        pickRow(2, 3);
        assertEquals(1, quantity());
        // The maximum is the gold divided by the price, rounded down: 500 / 60 = 8.
        assertEquals(8, max(), "500 gold buys 8 at 60");
        // Three ups take the quantity from 1 to 4, and one down brings it back to 3.
        game.press(GameHarness.UP, 3);
        game.press(GameHarness.DOWN);
        assertEquals(3, quantity());
        game.screenshot("target/screens/town-shop-buy.png");
        game.press(GameHarness.FIRE);
        assertEquals(1, shopState(), "back on the buy list");
        assertEquals(320, TownPlay.gold(game), "500 - 3 x 60");
        // The new game's 2 回气丹 plus the 3 bought make 5.
        assertEquals(5, MenuPlay.bagCount(game, 22));

        // 大还丹 at 200: 320 gold affords one, and up cannot raise the quantity past it.
        pickRow(1, 3);
        // 320 / 200 rounds down to 1.
        assertEquals(1, max(), "320 gold buys one at 200");
        game.press(GameHarness.UP, 3);
        assertEquals(1, quantity(), "no more than the gold allows");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, shopState(), "F2 leaves the box without buying");
        assertEquals(320, TownPlay.gold(game));
        assertEquals(0, MenuPlay.bagCount(game, 21));

        // Sell 2 金创药 at half its price.
        game.press(GameHarness.SOFT_RIGHT);
        // One F2 steps from the buy list back to 买 / 卖 / 取消. DOWN moves to 卖.
        assertEquals(0, shopState());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(2, shopState(), "sell list");
        pickRow(0, 4);
        // Selling is capped by the count held, not by gold.
        assertEquals(3, max(), "all 3 held may be sold");
        game.press(GameHarness.UP);
        assertEquals(2, quantity());
        game.screenshot("target/screens/town-shop-sell.png");
        game.press(GameHarness.FIRE);
        assertEquals(2, shopState(), "back on the sell list");
        // Half of 50 is 25 per unit, so 320 + 50 = 370.
        assertEquals(370, TownPlay.gold(game), "320 + 2 x 25");
        assertEquals(1, MenuPlay.bagCount(game, 20));

        // Spend nearly all: 370 gold buys at most 6 回气丹, leaving 10.
        game.press(GameHarness.SOFT_RIGHT);
        // From the sell list, F2 returns to the top menu and UP moves back to 买.
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        assertEquals(1, shopState(), "buy list");
        pickRow(2, 3);
        // Eight ups ask for 9, but 370 / 60 caps it at 6: 370 - 360 leaves 10 gold.
        game.press(GameHarness.UP, 8);
        assertEquals(6, quantity(), "capped by the gold");
        game.press(GameHarness.FIRE);
        assertEquals(10, TownPlay.gold(game));
        // 5 held plus 6 bought make 11.
        assertEquals(11, MenuPlay.bagCount(game, 22));

        // 10 gold cannot buy a 金创药: the box offers 0 of 0 and buying is refused.
        pickRow(0, 3);
        // 10 gold is below the price of 50, so both the maximum and the quantity are 0.
        assertEquals(0, max());
        assertEquals(0, quantity());
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, game.get("MenuScreen", "messageActive"), "refusal shown");
        assertEquals("金钱不足", game.get("MenuScreen", "messageText"));
        game.screenshot("target/screens/town-shop-refused.png");
        // Enter on it opens the offer to buy gold; F2 there declines and the shop is back.
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.FALSE, game.get("MenuScreen", "messageActive"));
        assertEquals(90, WorldPlay.scene(game), "purchase page");
        assertEquals(3, game.getInt("BattleBonus", "currentMode"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(7, WorldPlay.scene(game), "back in the shop");
        assertEquals(1, shopState(), "on the buy list");
        assertEquals(10, TownPlay.gold(game), "nothing paid");
        assertEquals(1, MenuPlay.bagCount(game, 20), "nothing bought");

        // Leave: the shopkeeper says goodbye and the purchases stay.
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, shopState());
        game.press(GameHarness.SOFT_RIGHT);
        // The second F2 leaves the shop, and the goodbye arrives as a dialog scene within 3 s.
        assertTrue(game.waitScene(10, 3000), "goodbye");
        assertTrue(TownPlay.text(game).contains("慢走"), TownPlay.text(game));
        TownPlay.finish(game);
        assertEquals(10, TownPlay.gold(game));
        assertEquals(1, MenuPlay.bagCount(game, 20));
        assertEquals(11, MenuPlay.bagCount(game, 22));
    }
}

/*
 * Buys gift pack 2 from the shop with billing answering paid. It checks that each listed item
 * count rose by its amount and that gold rose by 10000.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Bought gift pack 2 (billing answering paid): its materials, medicines, title and 10000 gold are added. */
class GiftPackTest {
    private GameHarness game;

    private int count(int id) {
        // getItemCount takes a short, so the id is cast first for the reflective call to match.
        return (Integer) game.call("Inventory", "getItemCount", (short) id);
    }

    @Test
    void giftPackAddsItsItemsAndGold() {
        BonusPlay play = BonusPlay.newGame();
        game = play.game;
        // Parallel arrays: items 32 and 33 gain 8, 28 and 29 gain 10, and 75 gains 1.
        int[] ids = {32, 33, 28, 29, 75};
        int[] adds = {8, 8, 10, 10, 1};
        int[] before = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            before[i] = count(ids[i]);
        }
        int gold = (Integer) game.call("Inventory", "getGold");
        game.call("billing.SmsBilling", "setPaid", true);
        // SOFT_RIGHT, FIRE, DOWN, FIRE opens the shop and picks the second pack.
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals("大礼包2", play.title());
        assertEquals(2, play.confirm(), "paid");
        assertEquals(91, play.scene(), "back in the shop");
        for (int i = 0; i < ids.length; i++) {
            assertEquals(before[i] + adds[i], count(ids[i]), "item " + ids[i]);
        }
        assertEquals(gold + 10000, game.call("Inventory", "getGold"));
    }
}

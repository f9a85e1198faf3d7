/*
 * Plays a field battle up to the mall command and checks buying through its quantity prompt, both
 * with and without enough gold. Every shop row must carry a positive price and a non-empty name.
 * Gold and bag counts are read before and after each purchase. The scene state is checked at each
 * step: 20 for the list, 40 for the quantity, 52 for the refusal and 1 for the command ring.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The mall command in a field battle lists items with their prices and costs no action points;
 * buying two 止血散 takes their price and puts them in the bag; 造化丹 costs more than the gold left,
 * which shows the not-enough-gold message and buys nothing.
 */
class BattleMallTest {
    private static final short STYPTIC = 85;
    private static final short ELIXIR = 101;

    @Test
    void buyWithAndWithoutEnoughGold() {
        GameHarness game = WorldPlay.newGame();
        BattlePlay.toField(game);
        BattlePlay.touch(game, "野猪1");
        BattlePlay.pickHero(game);
        // Entry 2 of the command ring is the mall.
        BattlePlay.command(game, 2);
        assertEquals(20, BattlePlay.sceneState(game), "the mall list");
        game.screenshot("target/screens/battle-mall.png");
        short[][] list = (short[][]) game.get(BattlePlay.fight(game), "shopItems");
        for (short[] row : list) {
            assertTrue((Integer) game.call("Inventory", "itemValue", row[0]) > 0, "priced");
            assertFalse("".equals(game.call("Inventory", "getItemName", (int) row[0])), "named");
        }
        assertEquals(STYPTIC, list[0][0]);
        int price = (Integer) game.call("Inventory", "itemValue", STYPTIC);
        int gold = (Integer) game.call("Inventory", "getGold");

        game.press(GameHarness.FIRE);
        assertEquals(40, BattlePlay.sceneState(game), "how many");
        // One press up raises the quantity to two, which the gold check below expects.
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        assertEquals(20, BattlePlay.sceneState(game), "bought, back to the list");
        assertEquals(gold - 2 * price, game.call("Inventory", "getGold"));
        assertEquals(2, MenuPlay.bagCount(game, STYPTIC));

        int elixir = 0;
        // Finds 造化丹's row index in the shop list, which the loop requires to contain it.
        while (list[elixir][0] != ELIXIR) {
            elixir++;
        }
        // The cursor is back on row 0 after the purchase, so elixir presses down reach that row.
        game.press(GameHarness.DOWN, elixir);
        assertTrue((Integer) game.call("Inventory", "itemValue", ELIXIR) > gold - 2 * price, "too dear");
        // The first FIRE opens the quantity prompt and the second confirms it, which runs the gold
        // check.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals(52, BattlePlay.sceneState(game), "金钱不足");
        game.screenshot("target/screens/battle-mall-no-gold.png");
        assertEquals(gold - 2 * price, game.call("Inventory", "getGold"), "no gold taken");
        assertEquals(0, MenuPlay.bagCount(game, ELIXIR), "nothing bought");

        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(20, BattlePlay.sceneState(game));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, BattlePlay.sceneState(game), "back to the command ring");
        assertEquals(100, game.getInt(MenuPlay.member(game, 0), "actionPoints"), "the mall costs no AP");
    }
}

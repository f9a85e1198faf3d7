/*
 * Drives the in-game bag with key presses and checks it through reflection: tab wrapping, list
 * sizes, item counts and HP/MP after restoring items are used on the hero. useOnHero expects the
 * item list (state 4) to be showing and passes through the target choice (state 19) back to it.
 * hero is member 0's live stats array, so entries 1 (HP) and 5 (MP) show each use without being
 * read again.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Bag: tabs by category; restoring items used on the hero (capped at max), counts go down, empty rows disappear. */
class BagTest {
    private GameHarness game;

    private int tab() {
        return game.getInt(MenuPlay.menu(game), "tabIndex");
    }

    private int rows(int tab) {
        return ((Number) game.call("Inventory", "getListSize", tab)).intValue();
    }

    private void useOnHero() {
        game.press(GameHarness.FIRE);
        assertEquals(19, MenuPlay.state(game), "choose the target");
        game.press(GameHarness.FIRE);
        assertEquals(4, MenuPlay.state(game));
    }

    @Test
    void useRestoringItems() {
        game = WorldPlay.newGame();
        int[] hero = MenuPlay.stats(game, 0);
        // Drops HP from its full 340 to 120, so the first 150 gives 270 and the second is capped
        // at 340.
        game.call(MenuPlay.member(game, 0), "addHp", -220);
        MenuPlay.open(game, MenuPlay.BAG);
        assertEquals(4, MenuPlay.state(game));
        assertEquals(0, tab(), "equipment tab");
        game.press(GameHarness.LEFT);
        assertEquals(2, tab(), "wraps to the special tab");
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        assertEquals(1, tab(), "items tab");
        assertEquals(2, rows(1), "金创药 and 回气丹");

        useOnHero();
        assertEquals(270, hero[1], "金创药 +150");
        assertEquals(2, MenuPlay.bagCount(game, 20));
        useOnHero();
        assertEquals(340, hero[1], "capped at max HP: 320 and 布衣's 20");
        assertEquals(1, MenuPlay.bagCount(game, 20));

        // Adds seven more items so the list outgrows the visible rows and item 89 lands on the
        // ninth row.
        for (int item : new int[] {21, 23, 24, 25, 26, 27, 89}) {
            MenuPlay.give(game, item, 1);
        }
        // Leaves room below maximum MP so the +50 can show.
        game.call(MenuPlay.member(game, 0), "spendMp", 100);
        // Eight presses from the first row reach the ninth, which scrolls the list by one.
        game.press(GameHarness.DOWN, 8);
        assertEquals(1, game.getInt("MenuScreen", "scrollOffset"), "the ninth row scrolls");
        useOnHero();
        assertEquals(0, MenuPlay.bagCount(game, 89), "清心丸, the ninth row, used");
        assertEquals(70, hero[5], "+50 MP");
        assertEquals(8, rows(1), "its row is gone");

        useOnHero();
        assertEquals(0, MenuPlay.bagCount(game, 20), "the last 金创药");
        // HP was already full, yet the item is still used up and its row removed.
        assertEquals(340, hero[1]);
        assertEquals(7, rows(1));
        // Removing the first row shifts item 21 into slot 0.
        assertEquals(21, ((short[][]) game.get("Inventory", "items"))[0][0], "the next item moves up");
        MenuPlay.close(game);
    }
}

/*
 * Sets billing to paid, buys double exp in the map shop and checks that the next tier is offered.
 * It then walks to the field, starts a battle and wins with the paid kill-all command. The
 * cultivation gain (stats index 21) stays single and serves as the base; the exp gain (index 18)
 * must be exactly twice it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Bought double exp (billing answering paid): the next battle gives twice its exp, while its cultivation stays single. */
class DoubleExpTest {
    @Test
    void doubleExpDoublesTheNextBattlesExp() {
        BonusPlay play = BonusPlay.newGame();
        GameHarness game = play.game;
        // Set before any purchase, so that both confirms below return 2.
        game.call("billing.SmsBilling", "setPaid", true);
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals("双倍经验", play.title());
        assertEquals(2, play.confirm(), "paid");
        assertEquals("四倍经验", ((String[][]) game.get(game.get("GameView", "menuBattle"), "optionTexts"))[1][0],
                "the shop now offers the next tier");
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.SOFT_RIGHT);

        play.toField();
        play.fieldBattle();
        int exp = play.stats()[18];
        int cultivation = play.stats()[21];
        play.killAll();
        assertEquals(2, play.confirm(), "paid");
        assertTrue(game.waitFor(() -> play.battleState() == 60, 10000), "won");
        // For example, a cultivation gain of 15 means exp must rise by 30.
        int base = play.stats()[21] - cultivation;
        assertTrue(base > 0);
        assertEquals(2 * base, play.stats()[18] - exp, "twice the exp");
    }
}

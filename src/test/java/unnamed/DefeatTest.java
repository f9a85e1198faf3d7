/*
 * Brings 李玉儿 into the party, starts a field battle by touching 野猪1, and sets both members' HP
 * (stats index 1) to 1 so that they fall quickly. A loop plays commands while the battle waits for
 * input. The test then checks defeat state 17, then the revive purchase page in mode 1, which
 * billing refuses with state 3. Last, declining the offer must lead to the title menu and a new
 * game.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Losing a field battle: when both heroes have fallen the battle offers a revive, whose purchase page
 * the billing refuses; declining the offer ends the game and returns to the title.
 */
class DefeatTest {
    @Test
    void allHeroesFallReviveRefusedDeclineEndsTheGame() {
        GameHarness game = WorldPlay.newGame();
        MenuPlay.joinLiYuer(game);
        BattlePlay.toField(game);
        BattlePlay.touch(game, "野猪1");
        int[] hero = BattlePlay.stats(game, MenuPlay.member(game, 0));
        int[] liYuer = BattlePlay.stats(game, MenuPlay.member(game, 1));
        // The stats arrays are live, so the same references later read 0 once both have fallen.
        hero[1] = 1;
        liYuer[1] = 1;
        // At most 60 turns while waitInput reports 0: a unit on standby gets DOWN, and any other
        // unit picks the hero and command 5.
        for (int i = 0; i < 60 && BattlePlay.waitInput(game) == 0; i++) {
            Object unit = BattlePlay.unit(game, "playerUnits", game.getInt(BattlePlay.fight(game), "activeUnit"));
            if ((Boolean) game.call(unit, "isStandby")) {
                game.press(GameHarness.DOWN);
            } else {
                BattlePlay.pickHero(game);
                BattlePlay.command(game, 5);
            }
        }
        assertEquals(17, BattlePlay.sceneState(game), "defeat");
        assertEquals(0, hero[1]);
        assertEquals(0, liYuer[1]);
        assertFalse((Boolean) game.get(MenuPlay.member(game, 0), "alive"));
        assertFalse((Boolean) game.get(MenuPlay.member(game, 1), "alive"));
        game.screenshot("target/screens/defeat.png");

        game.press(GameHarness.FIRE);
        assertEquals(90, game.getInt("GameView", "scene"), "the revive purchase page");
        assertEquals(1, game.getInt("BattleBonus", "currentMode"));
        game.press(GameHarness.FIRE);
        // 3 is the page's refused state, as in BonusPlay.payment.
        BattlePlay.waitTrue(() -> game.getInt("BattleBonus", "state") == 3, 3000, "the billing refuses");
        game.press(GameHarness.FIRE);
        assertEquals(15, game.getInt("GameView", "scene"), "back to the lost battle");
        assertEquals(17, BattlePlay.sceneState(game), "the offer stands");
        assertEquals(0, hero[1], "nobody revived");

        // SOFT_RIGHT declines the revive offer that stands after the refusal.
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> game.getInt("GameView", "scene") == 4 && game.getInt("MenuScreen", "state") == 100, 10000),
                "declined: game over, the title menu");
        game.press(GameHarness.FIRE);
        // A new game comes out in either scene 12 or scene 18, so both count.
        BattlePlay.waitTrue(() -> game.getInt("GameView", "scene") == 12 || game.getInt("GameView", "scene") == 18, 20000, "a new game starts");
    }
}

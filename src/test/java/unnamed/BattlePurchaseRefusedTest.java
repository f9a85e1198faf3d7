/*
 * Reaches a field battle through BonusPlay, then triggers kill-all and, after a defeat, revive.
 * Each one opens scene 90 with its title, and a confirm result of 3 returns to scene 15 with
 * nothing changed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** In a field battle, kill-all and the revive offer after a defeat lead to the purchase page, which the unpaid billing refuses. */
class BattlePurchaseRefusedTest {
    @Test
    void killAllAndReviveAreRefused() {
        BonusPlay play = BonusPlay.newGame();
        GameHarness game = play.game;
        play.toField();
        play.fieldBattle();
        // Enemies are captured before kill-all, so the same units can be checked as still alive
        // afterwards.
        Object[] enemies = (Object[]) game.get(game.get(game.view(), "fightUi"), "enemyUnits");

        play.killAll();
        assertEquals(90, play.scene());
        assertEquals("一键秒杀", play.title());
        assertEquals(3, play.confirm(), "refused");
        assertEquals(15, play.scene(), "back in the battle");
        for (Object enemy : enemies) {
            assertTrue((Boolean) game.get(enemy, "alive"), "no enemy killed");
        }

        game.press(GameHarness.SOFT_RIGHT);
        play.lose();
        game.press(GameHarness.FIRE);
        assertEquals(90, play.scene());
        assertEquals("复活", play.title());
        assertEquals(3, play.confirm(), "refused");
        assertEquals(15, play.scene());
        // Defeat state 17, a dead hero and HP 0 together show that revive did nothing.
        assertEquals(17, play.battleState(), "still defeated");
        assertFalse((Boolean) game.get(play.hero(), "alive"));
        assertEquals(0, play.stats()[1]);
    }
}

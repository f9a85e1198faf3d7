package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The hero's ultimate 惊天游龙 in a field battle: refused while the rage bar is short; with a full bar
 * the three digits shown must be pressed in time, then it strikes every enemy and empties the bar.
 */
class UltimateTest {
    @Test
    void rageThenDigitSequenceThenEveryEnemyHit() {
        GameHarness game = WorldPlay.newGame();
        Object hero = MenuPlay.member(game, 0);
        ((short[][]) game.get(hero, "skills"))[6][1] = 1;
        int[] stats = BattlePlay.stats(game, hero);
        BattlePlay.toField(game);
        BattlePlay.touch(game, "野猪1");
        // 99 is below the bar's maximum stats[23], so the ultimate is refused.
        stats[22] = 99;

        BattlePlay.pickHero(game);
        BattlePlay.command(game, 3);
        game.press(GameHarness.FIRE);
        assertEquals(54, BattlePlay.sceneState(game), "怒气不足");
        // Enter closes the 怒气不足 message.
        game.press(GameHarness.FIRE);

        // Filling the rage to stats[23] makes the second try go through.
        stats[22] = stats[23];
        // The enemies are fetched before the strike so each can be checked afterwards.
        Object[] enemies = (Object[]) game.get(BattlePlay.fight(game), "enemyUnits");
        // The watch starts before the strike so it catches the damage numbers as they are drawn.
        BattlePlay.Watch watch = new BattlePlay.Watch(game);
        BattlePlay.pickHero(game);
        BattlePlay.command(game, 3);
        game.press(GameHarness.FIRE);
        assertEquals(7, BattlePlay.sceneState(game), "the digit sequence");
        assertEquals(0, stats[22], "the rage is spent");
        for (int i = 0; i < 3; i++) {
            // qteKey is read again before each press, because each of the three digits can differ.
            game.press('0' + game.getInt(BattlePlay.fight(game), "qteKey"));
        }
        assertEquals(60, BattlePlay.waitInput(game), "every enemy fell");
        int[] damage = (int[]) game.get(BattlePlay.fight(game), "damageValues");
        for (int i = 0; i < enemies.length; i++) {
            assertFalse((Boolean) game.get(enemies[i], "alive"));
            assertTrue(watch.numbers.contains(damage[i]), "each enemy's damage shown");
        }
        watch.stop();
    }
}

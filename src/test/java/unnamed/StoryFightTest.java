/*
 * Walks to tile 15,23 on the field, turns down and talks, then checks that the bandit's script
 * opened a fight against a single enemy of type 48. A flee command is refused with scene state 57
 * and leaves the hero's action points at 100. After fightToEnd returns 60, the test waits for the
 * script to resume and checks the variable it sets and the bandit's visibility.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The story fight: talking to the bandit on 幽州北 runs his script, which starts a fight with its fixed
 * enemy; fleeing is refused; winning returns to the script, which goes on with 林可欣.
 */
class StoryFightTest {
    @Test
    void fixedEnemyNoFleeWinReturnsToTheScript() {
        GameHarness game = WorldPlay.newGame();
        BattlePlay.toField(game);
        BattlePlay.walkTo(game, 15, 23);
        // A 100 ms press turns the hero down toward the bandit before Enter.
        WorldPlay.hold(game, GameHarness.DOWN, 100);
        game.press(GameHarness.FIRE);
        assertEquals("/shanzei.s", game.get("GameState", "currentScript"), "the bandit's script");
        // Up to 15 dialog pages are skipped before the fight.
        BattlePlay.skipDialogs(game, 15);
        Object[] enemies = (Object[]) game.get(BattlePlay.fight(game), "enemyUnits");
        assertEquals(1, enemies.length, "fight 48: one fixed enemy");
        assertEquals(48, game.getInt(enemies[0], "typeId"));
        assertEquals("山贼王", game.get(enemies[0], "displayName"));

        BattlePlay.pickHero(game);
        BattlePlay.command(game, 4);
        assertEquals(57, BattlePlay.sceneState(game), "无法逃跑");
        game.press(GameHarness.FIRE);
        assertEquals(0, BattlePlay.waitInput(game), "the hero's turn again");
        assertEquals(100, game.getInt(MenuPlay.member(game, 0), "actionPoints"), "the refused flee cost nothing");

        assertEquals(60, BattlePlay.fightToEnd(game), "won");
        BattlePlay.waitTrue(() -> {
            // Scene 15 is pressed through while waiting; the wait ends at scene 10, the script's
            // next dialog.
            if (game.getInt("GameView", "scene") == 15) {
                game.press(GameHarness.FIRE);
            }
            return game.getInt("GameView", "scene") == 10;
        }, 20000, "the script goes on with a dialog");
        assertEquals("林可欣", game.get(game.view(), "subtitle"));
        assertEquals(1, game.call("GameState", "getVariable", "boss"), "the script set its flag after the fight");
        assertFalse((Boolean) game.get(WorldPlay.actor(game, "山贼"), "visible"), "and hid the bandit");
    }
}

/*
 * Plays one field battle by key presses and checks the hero's and enemies' numbers after each
 * command. It first switches on a skill row for the hero. It then retries boar encounters until
 * that skill poisons a living enemy. With the poison on, it uses an item, is refused an attack,
 * and stands by each round until the poison ends. It attacks once, then flees repeatedly until a
 * success comes after at least one failure. The stats array taken once at the start is read again
 * after commands, so the test relies on it following the hero's live HP (index 1) and MP (index
 * 5).
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A field battle on 幽州北, played with keys: touching a boar opens it with the wave; from the command
 * ring the hero poisons an enemy with a skill, drinks from the bag, is refused an attack without the
 * action points, stands by while the enemies take their turns, waits out the poison and attacks; then
 * flees until it works (a failed flee costs the turn).
 */
class FieldBattleTest {
    /**
     * Row of the hero's skills table that the test switches on by writing 1 into its column 1
     * before the fight.
     */
    private static final int POISON_BLADE = 3;
    /**
     * Item id counted with MenuPlay.bagCount; the count must drop by exactly one after the item is
     * given to the hero.
     */
    private static final short QI_PILL = 22;

    @Test
    void commandRingEnemyTurnsPoisonAndFlight() {
        GameHarness game = WorldPlay.newGame();
        Object hero = MenuPlay.member(game, 0);
        ((short[][]) game.get(hero, "skills"))[POISON_BLADE][1] = 1;
        // Kept for the whole test: later asserts read stats[1] and stats[5] again after commands
        // and expect to see the changes.
        int[] stats = BattlePlay.stats(game, hero);
        BattlePlay.toField(game);
        BattlePlay.Watch watch = new BattlePlay.Watch(game);
        // The first encounter starts from 野猪1; each retry takes the name visibleBoar returns.
        String boar = "野猪1";
        // a critical hit may kill the chosen enemy before the poison takes: then another boar
        Object poisoned;
        // Index of the enemy to poison, kept after the loop so the later target call and
        // assertDealt aim at the same enemy.
        int t;
        while (true) {
            // Cleared before each touch so the wave check only sees states from this encounter.
            watch.states.clear();
            BattlePlay.touch(game, boar);
            Object[] enemies = (Object[]) game.get(BattlePlay.fight(game), "enemyUnits");
            assertTrue(enemies.length == 1 || enemies.length == 2, "a lone hero meets 1 or 2");
            t = 0;
            for (int i = 0; i < enemies.length; i++) {
                assertTrue(Arrays.asList(4, 8, 11, 17).contains(game.getInt(enemies[i], "typeId")), "幽州北's enemies");
                // Keeps the enemy with the most HP, and ties keep the earlier index. Example: HP
                // {40, 55} gives t = 1, while HP {55, 55} gives t = 0.
                t = hp(game, enemies[i]) > hp(game, enemies[t]) ? i : t;
            }
            poisoned = enemies[t];

            BattlePlay.pickHero(game);
            assertTrue(watch.states.contains(25), "opened with the wave");
            BattlePlay.command(game, 3);
            assertEquals(18, BattlePlay.sceneState(game), "skill list");
            // AP already reads 50 while the skill list is open, before the skill is cast.
            assertEquals(50, game.getInt(hero, "actionPoints"), "a skill costs 50 AP");
            // MP is read before FIRE so the 20 MP cost can be checked right after on the same
            // array.
            int mp = stats[5];
            game.press(GameHarness.FIRE);
            assertEquals(2, BattlePlay.sceneState(game), "毒刃 wants a target");
            assertEquals(mp - 20, stats[5], "20 MP");
            int before = hp(game, poisoned);
            // Cleared just before targeting so assertDealt only sees this skill's numbers.
            watch.numbers.clear();
            BattlePlay.target(game, t);
            // Only a result of 0 with the target still alive keeps this encounter. Any other
            // outcome ends the fight and moves on to another boar.
            int st = BattlePlay.waitInput(game);
            assertTrue(hp(game, poisoned) < before, "the skill hurts");
            assertDealt(game, watch.numbers, t, before - hp(game, poisoned));
            if (st == 0 && (Boolean) game.get(poisoned, "alive")) {
                break;
            }
            // At state 60 the test leaves straight away; otherwise the fight is first played to
            // its end.
            if (st != 60) {
                BattlePlay.fightToEnd(game);
            }
            BattlePlay.leaveBattle(game);
            boar = visibleBoar(game);
        }
        // The poison sits in debuff slot 0 and starts with 3 turns left.
        assertTrue(((boolean[]) game.get(poisoned, "debuffs"))[0], "poisoned");
        assertEquals(3, turns(game, poisoned));

        int pills = MenuPlay.bagCount(game, QI_PILL);
        BattlePlay.pickHero(game);
        BattlePlay.command(game, 1);
        assertEquals(19, BattlePlay.sceneState(game), "the bag's consumables");
        // From 50 AP, an item at 30 leaves 20, so the skill and the item fit into one turn.
        assertEquals(20, game.getInt(hero, "actionPoints"), "an item costs 30 AP");
        // DOWN moves to the second consumable, which the asserts below expect to be 回气丹.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(3, BattlePlay.sceneState(game), "whom to give it");
        game.press(GameHarness.FIRE);
        assertEquals(0, BattlePlay.waitInput(game));
        // Comparing stats[4] with stats[5] checks that MP is back at the value held in index 4.
        assertEquals(stats[4], stats[5], "回气丹 restored the MP");
        assertEquals(pills - 1, MenuPlay.bagCount(game, QI_PILL), "one 回气丹 used");

        BattlePlay.pickHero(game);
        BattlePlay.command(game, 0);
        // With 20 AP left, the 70 AP attack is refused with state 50, and FIRE closes the notice.
        assertEquals(50, BattlePlay.sceneState(game), "行动点不足: an attack costs 70");
        game.press(GameHarness.FIRE);

        // Counts down once per stand-by round: the asserted turns are 2, 1, 0. On the fourth round
        // it reaches -1 and the loop ends because the poison is gone.
        int expectTurns = 3;
        while (((boolean[]) game.get(poisoned, "debuffs"))[0]) {
            // Both HPs are taken before the round so its damage can be matched against the numbers
            // shown.
            int hpBefore = stats[1];
            int enemyBefore = hp(game, poisoned);
            watch.numbers.clear();
            watch.states.clear();
            // If the hero drank a consumable, his HP is taken again so the healing is not counted
            // as damage.
            if (pickHealed(game, stats)) {
                hpBefore = stats[1];
            }
            BattlePlay.command(game, 5);
            assertEquals(0, BattlePlay.waitInput(game), "the enemies' turns, then the hero's again");
            assertTrue(watch.states.contains(12), "the enemies acted");
            assertEquals(hpBefore - stats[1], sum(watch.numbers), "each hit on the hero shows its damage");
            // The hero only stands by, so the enemy loses exactly poisonDamage in the round and
            // nothing else.
            assertEquals(enemyBefore - (Integer) game.call(poisoned, "poisonDamage"), hp(game, poisoned), "5% of max HP");
            // Once expectTurns drops below 0 the turn count is no longer checked; that happens on
            // the round the poison ends.
            if (--expectTurns >= 0) {
                assertEquals(expectTurns, turns(game, poisoned), "one turn less each round");
            }
        }
        assertEquals(-1, expectTurns, "poison for 3 turns lasts 4 rounds");

        // A single plain attack, whose damage is checked only when the enemy's HP went down.
        int before = hp(game, poisoned);
        watch.numbers.clear();
        BattlePlay.pickHero(game);
        BattlePlay.command(game, 0);
        BattlePlay.target(game, t);
        BattlePlay.waitInput(game);
        if (hp(game, poisoned) < before) {
            assertDealt(game, watch.numbers, t, before - hp(game, poisoned));
        }

        // Set after the first refused flee; the loop only breaks on a successful flee that came
        // after one.
        boolean failed = false;
        while (true) {
            // When state is 60 or the scene is no longer 15, a new boar is touched so there is a
            // battle to flee from.
            if (BattlePlay.sceneState(game) == 60 || game.getInt("GameView", "scene") != 15) {
                BattlePlay.leaveBattle(game);
                BattlePlay.touch(game, visibleBoar(game));
            }
            int gold = (Integer) game.call("Inventory", "getGold");
            // pickHealed returns true after the hero has spent 30 AP on an item, so a flee this
            // turn is skipped.
            if (pickHealed(game, stats)) {
                // a flee costs all 100 AP: stand by, flee next turn
                BattlePlay.command(game, 5);
                continue;
            }
            BattlePlay.command(game, 4);
            // Waits up to 10 s for the scene to leave 15 or the state to leave 1, either of which
            // ends the flee attempt.
            BattlePlay.waitTrue(() -> game.getInt("GameView", "scene") != 15 || BattlePlay.sceneState(game) != 1, 10000, "the flee tried");
            // Scene 18 with mode 5 and unchanged gold is a success; a success before any failure
            // keeps looping so a failure is also seen.
            if (game.getInt("GameView", "scene") == 18) {
                assertEquals(5, game.getInt("GameState", "mode"), "fled: the hero walks again");
                assertEquals(gold, game.call("Inventory", "getGold"), "no reward");
                if (failed) {
                    break;
                }
            } else {
                // Otherwise the flee failed: state 51, the hero's AP at 0, and FIRE dismisses the
                // notice.
                assertEquals(51, BattlePlay.sceneState(game), "逃跑失败");
                assertEquals(0, game.getInt(BattlePlay.unit(game, "playerUnits", 0), "actionPoints"), "a failed flee ends the turn");
                failed = true;
                game.press(GameHarness.FIRE);
            }
        }
        watch.stop();
    }

    /** Picks the hero; below 200 HP he first drinks the bag's first consumable (30 AP) and is picked again. */
    private static boolean pickHealed(GameHarness game, int[] stats) {
        // Picks first so the hero's turn is open; at 200 HP or more it returns false with nothing
        // used.
        BattlePlay.pickHero(game);
        if (stats[1] >= 200) {
            return false;
        }
        // Command 1 opens the bag; the first FIRE takes the first consumable and the second gives
        // it to the hero.
        BattlePlay.command(game, 1);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        BattlePlay.waitInput(game);
        // Picked again so the caller can give a command straight away.
        BattlePlay.pickHero(game);
        return true;
    }

    private static int hp(GameHarness game, Object unit) {
        // Index 1 of BattlePlay.stats is HP, for enemies as for the hero.
        return BattlePlay.stats(game, unit)[1];
    }

    private static int turns(GameHarness game, Object unit) {
        // Turns left on debuff slot 0, the slot the test checks for poison.
        return ((int[]) game.get(unit, "debuffTurns"))[0];
    }

    private static int sum(List<Integer> numbers) {
        int sum = 0;
        for (int n : numbers) {
            sum += n;
        }
        return sum;
    }

    /** The enemy lost the damage, which was shown split evenly over the hits (a kill may show more). */
    private static void assertDealt(GameHarness game, List<Integer> numbers, int target, int lost) {
        // Damage the fight computed for this enemy index. HP lost may only be smaller if the hit
        // killed: damage 30 on an enemy with 12 HP left loses 12.
        int damage = ((int[]) game.get(BattlePlay.fight(game), "damageValues"))[target];
        boolean alive = (Boolean) game.get(BattlePlay.unit(game, "enemyUnits", target), "alive");
        assertTrue(lost == damage || lost < damage && !alive);
        assertFalse(numbers.isEmpty(), "damage numbers shown");
        // A kill may show more than was lost, so the even split is only checked for a living
        // target.
        if (!alive) {
            return;
        }
        // Each number must equal damage / count with integer division: 30 over 2 hits expects 15
        // and 15.
        for (int n : numbers) {
            assertEquals(damage / numbers.size(), n, "shown " + numbers + " for " + damage);
        }
    }

    /** A boar on the map (waiting for one to come back if both were met). */
    private static String visibleBoar(GameHarness game) {
        // A one-element array lets the lambda hand back the name it found.
        String[] name = new String[1];
        BattlePlay.waitTrue(() -> {
            // 野猪1 is checked first, so if both are visible it wins; the wait gives up after 40 s.
            for (String boar : new String[] {"野猪1", "野猪2"}) {
                if ((Boolean) game.get(WorldPlay.actor(game, boar), "visible")) {
                    name[0] = boar;
                    return true;
                }
            }
            return false;
        }, 40000, "a boar on the map");
        return name[0];
    }
}

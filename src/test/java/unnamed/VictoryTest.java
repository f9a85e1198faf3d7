/*
 * Counts, from the enemies before the fight, the exp, gold, average level and bag count of each
 * one's drop, and scales the exp by the level gap. A helper thread swaps the game's shared random
 * for rigged dice once the fight reaches state 16, and the real dice go back after the win. The
 * test then checks the reward fields against those counts, the drops against the bag, the level-up
 * stats against the per-level growth, and how long the boar takes to return.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

/**
 * Winning a field battle: the rewards screen shows the exp (scaled by the level gap), cultivation and
 * gold, which are added, and the drops, which go into the bag; the hero's level-up shows its stat
 * screen; back on the map the boar is gone and comes back about 30 s later.
 */
class VictoryTest {
    @Test
    void rewardsLevelUpAndRespawn() {
        GameHarness game = WorldPlay.newGame();
        Object hero = MenuPlay.member(game, 0);
        int[] stats = BattlePlay.stats(game, hero);
        // 99 exp leaves stats[17] at 1, so any exp from the fight raises the hero at least one
        // level.
        game.call(hero, "addExp", 99);
        assertEquals(1, stats[17], "1 exp short of level 2");
        int gold = (Integer) game.call("Inventory", "getGold");
        int cultivation = stats[21];
        BattlePlay.toField(game);
        BattlePlay.touch(game, "野猪1");
        Object[] enemies = (Object[]) game.get(BattlePlay.fight(game), "enemyUnits");
        int exp = 0;
        int coins = 0;
        int levels = 0;
        int[] bag = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            exp += game.getInt(enemies[i], "expReward");
            coins += game.getInt(enemies[i], "goldReward");
            levels += (Integer) game.call(enemies[i], "getLevel");
            // Bag counts are taken before the fight so that the drops can later be checked as
            // increases.
            bag[i] = MenuPlay.bagCount(game, drop(game, enemies[i]));
        }
        Object[] party = (Object[]) game.get("GameView", "party");
        // 1 / party.length is integer division: it is 1 for a one-member party and 0 for larger
        // ones. Example: one hero against a single level-3 boar gives 1 - 3 = -2.
        int gap = 1 / party.length - levels / enemies.length;
        // Above 5 the exp is 1, 4 or 5 halves it, -4 or -5 makes it ×1.5, and below -5 doubles it.
        // Example: 30 exp at gap -4 gives 45.
        exp = gap > 5 ? 1 : gap > 3 ? exp / 2 : gap < -5 ? exp * 2 : gap < -3 ? exp * 3 / 2 : exp;

        Random dice = (Random) game.get("DrawUtil", "random");
        // Waits up to 300 s for state 16, then installs dice whose no-argument nextInt returns 0,
        // 2, 0, 2 and so on.
        Thread rig = new Thread(() -> {
            GameHarness.waitFor(() -> BattlePlay.sceneState(game) == 16, 300000);
            game.set("DrawUtil", "random", new Random() {
                private int calls;

                @Override
                public int nextInt() {
                    return calls++ % 2 == 0 ? 0 : 2;
                }
            });
        });
        // As a daemon, the thread cannot keep the JVM alive if state 16 never comes.
        rig.setDaemon(true);
        rig.start();
        assertEquals(60, BattlePlay.fightToEnd(game), "won");
        // The real dice go back so that later play is not rigged.
        game.set("DrawUtil", "random", dice);
        game.screenshot("target/screens/victory-rewards.png");

        Object fight = BattlePlay.fight(game);
        assertEquals(exp, game.getInt(fight, "expGained"), "exp by the level gap");
        // Cultivation is gained in the same amount as the scaled exp.
        assertEquals(exp, game.getInt(fight, "cultivationGained"));
        assertEquals(coins, game.getInt(fight, "goldGained"));
        assertEquals(99 + exp, stats[18], "exp added");
        assertEquals(cultivation + exp, stats[21], "cultivation added");
        assertEquals(gold + coins, game.call("Inventory", "getGold"), "gold added");
        short[] drops = (short[]) game.get(fight, "itemDrops");
        for (int i = 0; i < enemies.length; i++) {
            assertEquals(drop(game, enemies[i]), drops[i], "each enemy dropped (dice rigged)");
        }
        for (int i = 0; i < enemies.length; i++) {
            // Several enemies can drop the same item. Example: two boars both dropping it onto a
            // bag of 2 should leave 4.
            int same = 0;
            for (int j = 0; j < enemies.length; j++) {
                same += drops[j] == drops[i] ? 1 : 0;
            }
            assertEquals(bag[i] + same, MenuPlay.bagCount(game, drops[i]), "the drop is in the bag");
        }

        game.press(GameHarness.FIRE);
        assertEquals(30, BattlePlay.sceneState(game), "白若飞's level-up screen");
        game.screenshot("target/screens/victory-levelup.png");
        int[][] before = (int[][]) game.get(fight, "statsBefore");
        int[][] after = (int[][]) game.get(fight, "statsAfter");
        assertArrayEquals(new int[] {1, 340, 120, 70, 35}, before[0], "level, HP, MP, attack, defence before");
        int level = 1;
        // Counts up the levels whose expForLevel threshold the hero's total exp reaches, so up is
        // the number of levels gained.
        while (stats[18] >= (Integer) game.call("BattleUnit", "expForLevel", level)) {
            level++;
        }
        int up = level - 1;
        assertTrue(up >= 1);
        // Example: up = 2 gives 400 HP, 140 MP, 82 attack and 35 + 6 = 41 defence.
        assertArrayEquals(new int[] {level, 340 + 30 * up, 120 + 10 * up, 70 + 6 * up, 35 + 3 * up}, after[0],
                "and after: the growth per level");

        game.press(GameHarness.FIRE);
        assertTrue(game.waitScene(18, 5000), "back on the map");
        // The respawn time is measured from the map's return, so the 29 to 34 s window includes no
        // reward screens.
        long left = System.currentTimeMillis();
        Object boar = WorldPlay.actor(game, "野猪1");
        assertFalse((Boolean) game.get(boar, "visible"), "the boar is gone");
        assertEquals(5, game.getInt("GameState", "mode"));
        // The boar counts as back only when it is visible again and its kind reads 1.
        BattlePlay.waitTrue(() -> (Boolean) game.get(boar, "visible") && game.getInt(boar, "kind") == 1, 40000, "the boar comes back");
        long gone = System.currentTimeMillis() - left;
        assertTrue(gone > 29000 && gone < 34000, "about 30 s: " + gone);
    }

    /** The rigged dice give each enemy a drop (0), then the second item of its table (2), its last. */
    private static short drop(GameHarness game, Object enemy) {
        // Index 1 of the drop table is the item that the rigged second roll of 2 selects.
        return ((short[]) game.get(enemy, "dropTable"))[1];
    }
}

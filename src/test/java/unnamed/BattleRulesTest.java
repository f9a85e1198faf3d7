/*
 * Exercises the battle rules directly on one shared game. Units are built by reflection, placed on
 * the game's battle screen by field, and driven by calls to its methods. roll swaps DrawUtil's
 * Random for one with a fixed nextInt, so each randomBelow(100) draw gives the chosen roll, and
 * realDice puts the saved Random back after every test. Expected numbers come from the loaded
 * tables and from the damage formula attack × 1500 / (defence + 1500).
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;
import java.util.Random;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The battle rules the battles rest on, called on the game's own classes and its loaded tables:
 * damage from attack and defence, critical and dodge rolls at their bounds, skill MP cost and the
 * MP/seal check, AP costs, status turns counting down, an enemy's area status, the acting hero's
 * critical flash, level-up thresholds and the level cap, and victory and defeat detection.
 */
class BattleRulesTest {
    /**
     * Started once for the class. Every test reuses the same view and battle screen, so each test
     * sets the fields it depends on.
     */
    private static GameHarness game;
    private static Object fight;
    private static Random dice;

    @BeforeAll
    static void start() {
        game = GameHarness.start();
        fight = game.get(game.view(), "fightUi");
        // The game's real dice, saved so tests that fix a roll can restore them.
        dice = (Random) game.get("DrawUtil", "random");
    }

    @AfterEach
    void realDice() {
        game.set("DrawUtil", "random", dice);
    }

    private static Object unit(int type) {
        try {
            // Builds a fresh BattleUnit of a unit type through its int constructor, and wraps
            // reflection failures in RuntimeException.
            return game.type("BattleUnit").getDeclaredConstructor(int.class).newInstance(type);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object units(Object... members) {
        // A typed BattleUnit[] so the battle screen's fields accept it.
        Object array = Array.newInstance(game.type("BattleUnit"), members.length);
        for (int i = 0; i < members.length; i++) {
            Array.set(array, i, members[i]);
        }
        return array;
    }

    /** One hero against one enemy, both on index 0, as the battle screen holds them. */
    private static void field(Object hero, Object enemy) {
        // Also resets counts, active indices, target, action kind and both critical flags, so
        // earlier tests leave nothing behind.
        game.set(fight, "playerUnits", units(hero));
        game.set(fight, "enemyUnits", units(enemy));
        game.set(fight, "playerCount", 1);
        game.set(fight, "enemyCount", 1);
        game.set(fight, "activeUnit", 0);
        game.set(fight, "activeEnemy", 0);
        game.set(fight, "targetIndex", 0);
        game.set(fight, "actionKind", 0);
        game.set(fight, "playerCrit", false);
        game.set(fight, "enemyCrit", false);
    }

    /** Dice whose every randomBelow(100) roll is r. */
    private static void roll(int r) {
        // Only nextInt() is overridden. Other Random methods behave as normal, so only draws
        // through nextInt() see the fixed value.
        game.set("DrawUtil", "random", new Random() {
            @Override
            public int nextInt() {
                return 2 * r;
            }
        });
    }

    private static int[] stats(Object unit) {
        return (int[]) game.get(unit, "stats");
    }

    private static int call(Object target, String method, Object... args) {
        Object r = game.call(target, method, args);
        // Booleans come back as 1 or 0 and numbers as int, so every check compares ints.
        return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : ((Number) r).intValue();
    }

    @Test
    void damageFromAttackAndDefence() {
        // 300 × 1500 / (500 + 1500) = 225. With defence 0 the factor is 1, which gives 300.
        assertEquals(225, call(fight, "calcDamage", 300, 500), "attack x 1500 / (defence + 1500)");
        assertEquals(300, call(fight, "calcDamage", 300, 0), "no defence: the full attack");
        game.set(fight, "playerCrit", true);
        // The critical doubles the attack term: 600 × 1500 / 2000 = 450.
        assertEquals(450, call(fight, "calcDamage", 300, 500), "a critical hit doubles the attack");
        game.set(fight, "playerCrit", false);

        Object hero = unit(0);
        Object bandit = unit(4);
        assertEquals(70, call(hero, "getAttack"), "60 and 青锋剑's 10");
        field(hero, bandit);
        // Integer division: 105000 / 1510 = 69.
        assertEquals(70 * 1500 / (10 + 1500), call(fight, "calcAttackDamage", hero, bandit));
        game.call(hero, "raiseAttack", 30);
        // 70 × 1.3 = 91.
        assertEquals(91, call(hero, "getAttack"), "+30%");
        game.call(bandit, "raiseDefence", 50);
        game.call(bandit, "applyCurse", 2);
        // 10 raised 50% is 15, and the curse's -20% then gives 12.
        assertEquals(12, call(bandit, "getDefence"), "10 +50% then -20% cursed");
        // 136500 / 1512 = 90 after integer division.
        assertEquals(91 * 1500 / (12 + 1500), call(fight, "calcAttackDamage", hero, bandit));
    }

    @Test
    void criticalAndDodgeRollsAtTheirBounds() {
        Object hero = unit(0);
        Object bandit = unit(4);
        field(hero, bandit);
        assertEquals(10, call(hero, "getCritRate"));
        // The critical check is roll < rate, so 9 passes and the bound 10 does not.
        roll(9);
        assertEquals(1, call(fight, "rollPlayerCrit", 0), "roll 9 < 10%: critical");
        roll(10);
        assertEquals(0, call(fight, "rollPlayerCrit", 0), "roll 10: not");

        // stats is the unit's live array, so rage in slot 22 can be read after each call.
        int[] rage = stats(hero);
        roll(4);
        // prepareTargets resolves the bandit's attack on the hero. Roll 4 falls below both the 5%
        // dodge and the 5% critical bound, which is why rage rises by 5 while no damage lands.
        game.call(fight, "prepareTargets");
        assertEquals(0, ((int[]) game.get(fight, "damageValues"))[0], "roll 4 < the hero's 5% dodge: missed");
        assertEquals(5, rage[22], "struck by a critical (roll 4 < 5%): 5 rage even on a dodge");
        roll(5);
        game.call(fight, "prepareTargets");
        // Roll 5 clears both bounds: the bandit's 23 attack against the hero's 35 defence gives
        // 34500 / 1535 = 22, and rage goes from 5 to 6.
        assertEquals(23 * 1500 / (35 + 1500), ((int[]) game.get(fight, "damageValues"))[0], "roll 5: hit");
        assertEquals(6, rage[22], "a plain hit: 1 rage");

        roll(4);
        // prepareAttack resolves the hero's normal attack on target 0. Roll 4 falls below the
        // bandit's 5% evasion.
        game.call(fight, "prepareAttack");
        assertTrue((Boolean) game.get(fight, "enemyEvaded"), "the bandit evades a normal attack on its own 5%");
        assertEquals(0, ((int[]) game.get(fight, "damageValues"))[0]);
        roll(10);
        game.call(fight, "prepareAttack");
        assertFalse((Boolean) game.get(fight, "enemyEvaded"), "roll 10: neither evades nor a critical");
        // With no evasion or critical, damage matches calcAttackDamage: 69.
        assertEquals(70 * 1500 / (10 + 1500), ((int[]) game.get(fight, "damageValues"))[0]);
    }

    @Test
    void skillCostMpAndSealAndActionPoints() {
        Object hero = unit(0);
        int[] stats = stats(hero);
        // Entries are {skillId, level}, so skill 0 at level 3 costs 30 + 5 × 2 = 40.
        assertEquals(30, call("Skill", "getMpCost", new short[] {0, 1}), "万剑斩: 30 MP at level 1");
        assertEquals(40, call("Skill", "getMpCost", new short[] {0, 3}), "+5 per level");
        // stats[5] is current MP; spending exactly all of it succeeds.
        stats[5] = 30;
        assertEquals(1, call(hero, "spendMp", 30), "just enough");
        assertEquals(0, stats[5], "spent");
        assertEquals(0, call(hero, "spendMp", 1), "short");
        stats[5] = 120;
        // A seal blocks spending even with 120 MP on hand.
        game.call(hero, "applySeal", 2);
        assertEquals(0, call(hero, "spendMp", 30), "sealed");
        assertEquals(120, stats[5], "nothing spent");

        assertEquals(70, call(hero, "getCost", 0), "attack");
        assertEquals(30, call(hero, "getCost", 1), "item");
        assertEquals(50, call(hero, "getCost", 3), "skill");
        ((short[]) game.get(hero, "equipIds"))[3] = 72;
        // With item 72 in equipment slot 3, the attack cost drops from 70 to 50.
        assertEquals(50, call(hero, "getCost", 0), "剑圣 attacks for less");
        // From 100 AP: the attack's 50 leaves 50, and the item's 20 leaves 30, which is below the
        // 50 an attack needs.
        assertEquals(1, call(hero, "spendAction", 0));
        assertEquals(1, call(hero, "spendAction", 1), "an item for 20");
        assertEquals(0, call(hero, "spendAction", 0), "30 left, short of an attack: refused");
        assertEquals(30, game.getInt(hero, "actionPoints"), "nothing spent");
        // While stunned, the item command is refused, but the mall (2) and standby (5) still go
        // through, and standby uses up the remaining 30.
        game.call(hero, "applyStun", 1);
        assertEquals(0, call(hero, "spendAction", 1), "stunned");
        assertEquals(1, call(hero, "spendAction", 2), "the mall still opens");
        assertEquals(1, call(hero, "spendAction", 5), "standby");
        assertEquals(0, game.getInt(hero, "actionPoints"));
    }

    @Test
    void statusTurnsCountDown() {
        Object hero = unit(0);
        Object dead = unit(0);
        // The dead unit gets the same poison, to show that the countdown skips fallen units.
        game.call(hero, "applyPoison", 2);
        game.call(hero, "raiseAttack", 30);
        game.call(dead, "applyPoison", 2);
        game.set(dead, "alive", false);
        boolean[] debuffs = (boolean[]) game.get(hero, "debuffs");
        int[] turns = (int[]) game.get(hero, "debuffTurns");
        boolean[] buffs = (boolean[]) game.get(hero, "buffs");
        // Expected poison turns after each round: 1, then 0 with the poison still active, then -1
        // meaning the poison has cleared.
        int[] expect = {1, 0, -1};
        for (int round = 0; round < 3; round++) {
            // Each call counts one round for every unit in the array.
            game.call("BattleScreen2", "decreaseStatusTurns", units(hero, dead));
            assertEquals(expect[round] >= 0, debuffs[0], "poison for 2 turns, round " + round);
            if (expect[round] >= 0) {
                assertEquals(expect[round], turns[0]);
            }
        }
        assertTrue(buffs[0], "the attack buff lasts 3 turns");
        // A round with only the hero in the array, so the dead unit's count stays at 2.
        game.call("BattleScreen2", "decreaseStatusTurns", units(hero));
        assertFalse(buffs[0], "and is gone on the 4th round");
        assertEquals(2, ((int[]) game.get(dead, "debuffTurns"))[0], "the fallen do not count down");
    }

    @Test
    void levelUpThresholdsAndTheCap() {
        Object hero = unit(0);
        int[] stats = stats(hero);
        // stats[17] is the level, [18] the total exp, and [19] and [20] the current level's start
        // and end. addExp returns 1 only when the level rises.
        assertEquals(0, call(hero, "addExp", 99));
        assertEquals(1, stats[17], "99 of 100");
        assertEquals(1, call(hero, "addExp", 1));
        assertEquals(2, stats[17], "100 leaves level 1");
        assertEquals(100, stats[19]);
        assertEquals(300, stats[20], "level 2 ends at 300");
        assertEquals(350, stats[0], "+30 HP per level");

        int cap = call("BattleBonus", "getLevelCap");
        // top is the total exp that would take the hero past the cap, so adding up to top - 1
        // lands exactly on the cap level.
        int top = call("BattleUnit", "expForLevel", cap);
        assertEquals(1, call(hero, "addExp", top - 1 - stats[18]));
        assertEquals(cap, stats[17], "at the cap, one short of the next level");
        assertFalse((Boolean) game.get(hero, "levelCapped"));
        // Any exp beyond top - 1 is withheld in pendingExp, and levelCapped is set.
        assertEquals(0, call(hero, "addExp", 51));
        assertEquals(cap, stats[17], "the cap holds the level");
        assertEquals(top - 1, stats[18], "the exp stops short of the next level");
        assertEquals(51, game.getInt(hero, "pendingExp"), "the rest is withheld");
        assertTrue((Boolean) game.get(hero, "levelCapped"));
    }

    @Test
    void victoryAndDefeatDetection() {
        Object hero = unit(0);
        Object bandit = unit(4);
        field(hero, bandit);
        // With both sides out of AP, advanceEnemyTurn hands the turn back to the hero and refills
        // his AP to 100.
        game.set(bandit, "actionPoints", 0);
        game.set(hero, "actionPoints", 0);
        game.call(fight, "advanceEnemyTurn");
        assertEquals(0, game.getInt("BattleScreen2", "sceneState"), "both stand, the enemy has acted: the hero's turn");
        assertEquals(100, game.getInt(hero, "actionPoints"), "with fresh AP");

        game.set(hero, "alive", false);
        game.call(fight, "advanceEnemyTurn");
        assertEquals(17, game.getInt("BattleScreen2", "sceneState"), "no hero standing: defeat");

        game.set(hero, "alive", true);
        // With the bandit down and the hero alive, advanceTurn ends in victory (16) and sets the
        // hero's action state to 9.
        game.set(bandit, "alive", false);
        game.call(fight, "advanceTurn");
        assertEquals(16, game.getInt("BattleScreen2", "sceneState"), "no enemy standing: victory");
        assertEquals(9, game.getInt(hero, "actionState"), "the victory pose");

        game.set(bandit, "alive", true);
        // The reverse case on the hero's turn: with the enemy alive and the hero down, advanceTurn
        // gives defeat.
        game.set(hero, "alive", false);
        game.call(fight, "advanceTurn");
        assertEquals(17, game.getInt("BattleScreen2", "sceneState"), "poison felled the last hero on his turn: defeat");
    }

    @Test
    void criticalFlashReadsTheActingHero() {
        // Puts unit type 2 in slot 0 with pose 7. The test has no assertion and passes when
        // drawCritFlash returns on a 240×320 image without throwing.
        Object fox = unit(2);
        field(fox, unit(4));
        game.call(fox, "setAnimation", (byte) 7);
        // 林可欣 acting from a slot other than 2 (she takes slot 1 when 李玉儿 has not joined): her own frame is read.
        game.call(fight, "drawCritFlash", Image.createImage(240, 320).getGraphics());
    }

    @Test
    void enemyAreaStatusReachesEachHero() {
        Object hero = unit(0);
        Object bandit = unit(4);
        field(hero, bandit);
        // Two enemies stand, but skills are set only on the first.
        game.set(fight, "enemyUnits", units(bandit, unit(4)));
        game.set(fight, "enemyCount", 2);
        game.set(bandit, "skills", new short[][] {{10, 1}});
        // One damage slot, matching the single hero.
        game.set(fight, "damageValues", new int[1]);
        // The result is judged by the hero's debuff slot 0 after the bandit acts with its only
        // skill entry, {10, 1}.
        game.call(fight, "applyEnemyAction", 3, 0);
        assertTrue(((boolean[]) game.get(hero, "debuffs"))[0], "爆豆 poisons the one hero, though two enemies stand");
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The three tutorial battles of the story (scene 60), each played to its end by doing what the guide
 * says: 0 when 林可欣 attacks in the inn (attack), 1 when 李玉儿 joins (万剑斩, the mall, 还神丹,
 * standby, her attack, her heal, 弑), 2 when 女娲 appears after the bandit (惊天游龙 and its digit
 * sequence). After each the map comes back and the script goes on.
 */
class TutorialBattlesTest {
    /** Per tutorial step (as mode * 100 + step): the hero and the command the guide asks for. */
    private static final Map<Integer, int[]> ASKED = new HashMap<Integer, int[]>();

    static {
        // Each entry is {mode * 100 + step, hero, command}. Steps not listed fall back to hero 0
        // and command 0.
        int[][] asked = {{8, 0, 0}, {103, 0, 3}, {104, 0, 2}, {105, 0, 1}, {106, 0, 5}, {107, 1, 0}, {108, 1, 5}, {109, 1, 3},
            {110, 1, 5}, {113, 0, 6}, {202, 0, 3}, {207, 1, 0}};
        for (int[] a : asked) {
            ASKED.put(a[0], new int[] {a[1], a[2]});
        }
    }

    /** What the tutorial screen held when each step (mode * 100 + step) first came up: hero 0 AP, MP, rage, enemy HP, alive. */
    private final Map<Integer, int[]> atStep = new HashMap<Integer, int[]>();

    @Test
    void allThreeToTheirEnd() {
        GameHarness game = GameHarness.toTitle();
        game.press(GameHarness.FIRE);
        BattlePlay.skipDialogs(game, 60);
        assertEquals(0, tutorialMode(game), "林可欣's attack in the inn");
        play(game);
        assertTrue(atStep.containsKey(9), "the attack was made");
        assertResumed(game, "林可欣", "/action/jiuguan.m");
        BattlePlay.skipDialogs(game, -1);

        BattlePlay.walkTo(game, 12, 16);
        WorldPlay.hold(game, GameHarness.DOWN, 100);
        game.press(GameHarness.FIRE);
        BattlePlay.skipDialogs(game, 60);
        assertEquals(1, tutorialMode(game), "李玉儿's lesson");
        play(game);
        // 30 left after 70 spent means the hero began with 100 AP. 20 left after 100 spent means
        // he began with 120 MP.
        assertEquals(30, atStep.get(104)[0], "万剑斩 took 70 AP");
        assertEquals(20, atStep.get(104)[1], "and 100 MP");
        assertEquals(120, atStep.get(106)[1], "还神丹 gave the MP back");
        assertEquals(0, atStep.get(106)[0], "the turn used up");
        assertEquals(0, atStep.get(114)[4], "弑 killed the boar");
        assertResumed(game, "李玉儿", "/action/jiuguan.m");
        BattlePlay.skipDialogs(game, -1);

        BattlePlay.toField(game);
        BattlePlay.walkTo(game, 15, 23);
        WorldPlay.hold(game, GameHarness.DOWN, 100);
        game.press(GameHarness.FIRE);
        BattlePlay.skipDialogs(game, 15);
        // 60 is the scene state that fightToEnd returns on a win.
        assertEquals(60, BattlePlay.fightToEnd(game), "the bandit beaten");
        // Enter is pressed only while the fight scene (15) is still up, until the game moves on.
        BattlePlay.waitTrue(() -> {
            if (game.getInt("GameView", "scene") == 15) {
                game.press(GameHarness.FIRE);
            }
            return game.getInt("GameView", "scene") != 15;
        }, 10000, "out of the fight");
        BattlePlay.skipDialogs(game, 60);
        assertEquals(2, tutorialMode(game), "女娲's lesson");
        play(game);
        // Index 2 is the hero's rage and index 3 is the enemy's HP, as first seen at step 7 of
        // mode 2.
        assertArrayEquals(new int[] {0, 185}, new int[] {atStep.get(207)[2], atStep.get(207)[3]},
                "惊天游龙 struck the 魔头 and emptied the rage");
        assertResumed(game, "女娲", "/action/youzhoubei.m");
    }

    private static int tutorialMode(GameHarness game) {
        return game.getInt(game.get(game.view(), "battleUi"), "mode");
    }

    /** Plays the running tutorial to its end, picking what the guide asks for. */
    private void play(GameHarness game) {
        Object screen = game.get(game.view(), "battleUi");
        int mode = game.getInt(screen, "mode");
        // The loop is capped at 600 rounds, so a stuck tutorial fails the assertion below instead
        // of hanging.
        for (int i = 0; i < 600 && (Boolean) game.get("GameView", "battleMode"); i++) {
            int scene = game.getInt("GameView", "scene");
            int step = game.getInt(screen, "step");
            int state = game.getInt("BattleScreen", "state");
            // Recording comes before the key press, and record keeps only the first sighting. Each
            // entry is therefore the screen as the step first came up.
            record(game, screen, mode * 100 + step);
            // Dialog and message scenes take Enter before any battle input is tried.
            if (scene == 10 || scene == 11) {
                game.press(GameHarness.FIRE);
                continue;
            }
            int[] asked = ASKED.containsKey(mode * 100 + step) ? ASKED.get(mode * 100 + step) : new int[2];
            if (state == 11) {
                // In state 11, DOWN moves the hero cursor until it reaches the asked hero, and
                // then Enter picks that hero.
                game.press(game.getInt(screen, "heroCursor") == asked[0] ? GameHarness.FIRE : GameHarness.DOWN);
            } else if (state == 7) {
                int entry = game.getInt(screen, "menuState");
                // The key from BattlePlay.ringKey is pressed until the menu entry equals the asked
                // command.
                game.press(entry == asked[1] ? GameHarness.FIRE : BattlePlay.ringKey(entry, asked[1]));
            } else if (state == 5 || state == 8 || state == 9 || state == 12) {
                game.press(GameHarness.FIRE);
            } else if (state == 6) {
                // The target is always unit 0.
                game.press(game.getInt(screen, "selectedUnit") == 0 ? GameHarness.FIRE : GameHarness.DOWN);
            } else if (state == 10 && (Boolean) game.get(screen, "waiting")) {
                // The QTE digit is sent as its character key, so digit 2 is sent as '2'.
                game.press('0' + game.getInt(screen, "qteKey"));
            } else {
                GameHarness.sleep(50);
            }
        }
        assertFalse((Boolean) game.get("GameView", "battleMode"), "tutorial " + mode + " ended");
    }

    private void record(GameHarness game, Object screen, int key) {
        Object[] heroes = (Object[]) game.get(screen, "heroes");
        Object[] enemies = (Object[]) game.get(screen, "enemies");
        // The snapshot is skipped while heroes or enemies are still null.
        if (!atStep.containsKey(key) && heroes != null && enemies != null) {
            int[] hero = BattlePlay.stats(game, heroes[0]);
            atStep.put(key, new int[] {game.getInt(heroes[0], "actionPoints"), hero[5], hero[22],
                BattlePlay.stats(game, enemies[0])[1], (Boolean) game.get(enemies[0], "alive") ? 1 : 0});
        }
    }

    /** The map is back and the script goes on with the speaker's next line. */
    private static void assertResumed(GameHarness game, String speaker, String map) {
        assertEquals(map, game.get("GameView", "mapFile"));
        assertTrue(game.waitScene(10, 5000), "the script's next dialog");
        assertEquals(speaker, game.get(game.view(), "subtitle"));
        assertEquals(3, game.getInt("GameState", "mode"), "the script runs");
    }
}

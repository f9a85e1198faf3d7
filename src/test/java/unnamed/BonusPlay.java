package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Plays a new game to the places the purchase tests start from: the town map, the field, a field battle. */
final class BonusPlay {
    /**
     * Not read anywhere in this class.
     */
    static final int ZERO = 48;
    final GameHarness game;

    private BonusPlay(GameHarness game) {
        this.game = game;
    }

    /** New game from the title, keys through the opening scenes until the hero walks freely in town. */
    static BonusPlay newGame() {
        return new BonusPlay(WorldPlay.newGame());
    }

    boolean freeRoam() {
        return WorldPlay.free(game);
    }

    int scene() {
        return WorldPlay.scene(game);
    }

    int battleState() {
        return BattlePlay.sceneState(game);
    }

    Object page() {
        return game.get("GameView", "menuController");
    }

    /** The title the purchase page shows. */
    String title() {
        return (String) game.get(game.get(page(), "header"), "text");
    }

    /** 2 paid, 3 refused (the page's own states). */
    int payment() {
        return game.getInt("BattleBonus", "state");
    }

    /** Confirms the open purchase page, waits for the billing answer and closes its message box. */
    int confirm() {
        // Scene 90 is the purchase page. Checking it first keeps the FIRE presses below from
        // acting on some other screen.
        assertEquals(90, scene(), "purchase page open");
        game.press(GameHarness.FIRE);
        // States 2 (paid) and 3 (refused) are the billing answer, so anything above 1 ends the
        // wait. It gives up after 2 s.
        assertTrue(game.waitFor(() -> payment() > 1, 2000), "billing answered");
        // The answer is read while its message box is still up; the next press closes the box.
        int answer = payment();
        game.press(GameHarness.FIRE);
        return answer;
    }

    Object hero() {
        // Party slot 0 is the hero.
        return ((Object[]) game.get("GameView", "party"))[0];
    }

    int[] stats() {
        return (int[]) game.get(hero(), "stats");
    }

    Object mapHero() {
        return game.get("GameView", "hero");
    }

    int heroY() {
        return game.getInt(mapHero(), "y");
    }

    /** Holds a key until the condition holds. */
    boolean hold(int key, java.util.function.BooleanSupplier until, long ms) {
        // The key stays down while the game runs, so the hero keeps moving until the condition
        // holds or time runs out.
        game.display().keyPressed(key);
        boolean done = GameHarness.waitFor(until, ms);
        // The key is released even on a timeout, so no held key carries into the next step.
        game.display().keyReleased(key);
        GameHarness.sleep(150);
        return done;
    }

    /** Walks out of the town's south gate onto the field north of the city. */
    void toField() {
        // Holding DOWN walks the hero south until the level id names the field map, within 20 s.
        assertTrue(hold(GameHarness.DOWN, () -> "/youzhoubei.m".equals(game.get(game.view(), "levelId")), 20000), "field map");
        assertTrue(GameHarness.waitFor(this::freeRoam, 15000), "free roam on the field");
    }

    /** Runs the field monsters' own script, which starts a random battle, and waits for the hero's turn. */
    void fieldBattle() {
        // The game state runs the field monsters' script directly, so the hero does not have to
        // walk into a monster.
        game.call(game.get(game.view(), "gameState"), "runScript", "/yezhu.s");
        // Scene 15 is a battle, and battle state 0 is the hero's turn.
        assertTrue(GameHarness.waitFor(() -> scene() == 15 && battleState() == 0, 10000), "battle, hero's turn");
    }

    /** Picks the hero and the kill-all command, which opens its purchase page. */
    void killAll() {
        // FIRE picks the hero, DOWN moves to the second command, FIRE opens it. Mode 2 is the
        // kill-all purchase page.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(2, game.getInt("BattleBonus", "currentMode"));
    }

    /** Attacks while the hero has action points, else stands by, until the battle is won (60) or lost (17). */
    int fight() {
        // Entry 0 of the default costs is taken as the attack's action-point cost.
        int cost = ((int[]) game.get("BattleUnit", "DEFAULT_COSTS"))[0];
        boolean standby = false;
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            // The loop gives up after 2 minutes and returns -1.
            int s = battleState();
            if (scene() != 15 || s == 60 || s == 17) {
                return s;
            }
            // In state 1, RIGHT before FIRE picks stand-by instead of attacking. The standby flag
            // is used up by one stand-by.
            if (s == 1 && (standby || game.getInt(hero(), "actionPoints") < cost)) {
                game.press(GameHarness.RIGHT);
                standby = false;
            } else if (s >= 50 && s <= 57) {
                standby = true;
            } else if (s > 2) {
                GameHarness.sleep(50);
                continue;
            }
            game.press(GameHarness.FIRE);
        }
        return -1;
    }

    /** Leaves the hero 1 HP and stands by from the hero's turn until the enemies win. */
    void lose() {
        // Stat 1 is HP. At 1 HP one enemy hit ends the battle.
        stats()[1] = 1;
        assertTrue(GameHarness.waitFor(() -> {
            // On each hero's turn: FIRE picks the hero, RIGHT moves to stand-by, FIRE confirms it.
            // Defeat is battle state 17.
            if (battleState() == 0) {
                game.press(GameHarness.FIRE);
                game.press(GameHarness.RIGHT);
                game.press(GameHarness.FIRE);
            }
            return battleState() == 17;
        }, 30000), "defeated");
    }

    /** Gives the hero exp (as the script command does) up to 10 short of leaving level 15, the first cap. */
    void toFirstCap() {
        // Stat 18 is exp and stat 17 the level. For example, if leaving level 15 takes 1000 exp
        // and the hero has 200, he gets 790 and sits at 990.
        int leave15 = (Integer) game.call("BattleUnit", "expForLevel", 15);
        game.call(hero(), "addExp", leave15 - 10 - stats()[18]);
        assertEquals(15, stats()[17]);
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

/**
 * Plays the map as a player (shared by the world tests): Enter through the story's dialogs, message boxes
 * and tutorial fights, and walk by holding the arrow keys. Tiles are 16 px; the hero box is 16x24.
 */
final class WorldPlay {
    private WorldPlay() {
    }

    static int scene(GameHarness game) {
        return game.getInt("GameView", "scene");
    }

    static int mode(GameHarness game) {
        return game.getInt("GameState", "mode");
    }

    static boolean free(GameHarness game) {
        // The player walks freely only in scene 18 with control mode 5.
        return scene(game) == 18 && mode(game) == 5;
    }

    static Object hero(GameHarness game) {
        return game.get("GameView", "hero");
    }

    static Object gameState(GameHarness game) {
        return game.get(game.view(), "gameState");
    }

    static int x(GameHarness game, Object actor) {
        return game.getInt(actor, "x");
    }

    static int y(GameHarness game, Object actor) {
        return game.getInt(actor, "y");
    }

    /** The tile under the centre of an actor. */
    static int[] tile(GameHarness game, Object actor) {
        Object anim = game.get(actor, "anim");
        // The centre decides the tile. x 144 with width 16 gives (144 + 8) / 16 = column 9.
        return new int[] {(x(game, actor) + game.getInt(anim, "width") / 2) / 16,
                (y(game, actor) + game.getInt(anim, "height") / 2) / 16};
    }

    static Object actor(GameHarness game, String name) {
        for (Object o : (Vector<?>) game.get("GameView", "sprites")) {
            if (name.equals(game.get(o, "name"))) {
                return o;
            }
        }
        // Returns null when no sprite has that name.
        return null;
    }

    static int variable(GameHarness game, String name) {
        return ((Number) game.call("GameState", "getVariable", name)).intValue();
    }

    /** Enter through dialogs, key-closed message boxes and tutorial fights until the hero walks freely. */
    static void playOn(GameHarness game, long ms) {
        // storyKey runs on every poll, so each wait round may press one key.
        assertTrue(GameHarness.waitFor(() -> {
            storyKey(game);
            return free(game);
        }, ms), () -> "free on the map (scene " + scene(game) + ", mode " + mode(game) + ")");
    }

    /** A player's next key in the story: Enter on dialogs and key-closed messages, what a tutorial fight asks. */
    static void storyKey(GameHarness game) {
        int scene = scene(game);
        if (scene == 60) {
            tutorialKey(game);
        } else if (scene == 10 || scene == 11 && game.getInt(game.view(), "timerTarget") <= 0) {
            game.press(GameHarness.FIRE);
        }
    }

    /** The command each step of tutorial fight 1 teaches: 3 skill, 2 mall, 1 item, 5 stand by, 0 attack, 6 kill. */
    private static final int[] TUTORIAL1 = {0, 0, 0, 3, 2, 1, 5, 0, 5, 3, 5, 0, 0, 6};

    /** Follows the tutorial fight's instructions: the hero, command, ally and QTE digit it asks for. */
    static void tutorialKey(GameHarness game) {
        Object tutorial = game.get(game.view(), "battleUi");
        int mode = game.getInt(tutorial, "mode");
        int step = game.getInt(tutorial, "step");
        // Hero 1 is asked for steps 7 to 10 of mode 1 and step 7 of mode 2. Every other step asks
        // for hero 0.
        int hero = mode == 1 && step >= 7 && step <= 10 || mode == 2 && step == 7 ? 1 : 0;
        // Mode 2 asks for command 3 except at step 7. Mode 0 always asks for 0.
        int command = mode == 1 && step < TUTORIAL1.length ? TUTORIAL1[step] : mode == 2 && step != 7 ? 3 : 0;
        switch (game.getInt("BattleScreen", "state")) {
            case 11:
                game.press(game.getInt(tutorial, "heroCursor") == hero ? GameHarness.FIRE : GameHarness.DOWN);
                break;
            case 7:
                int at = game.getInt(tutorial, "menuState");
                game.press(at == command ? GameHarness.FIRE : BattlePlay.ringKey(at, command));
                break;
            case 6:
                game.press(game.getInt(tutorial, "selectedUnit") == 0 ? GameHarness.FIRE : GameHarness.DOWN);
                break;
            case 10:
                // No key is pressed until the QTE is waiting for input.
                if ((Boolean) game.get(tutorial, "waiting")) {
                    game.press('0' + game.getInt(tutorial, "qteKey"));
                }
                break;
            case 5:
            case 8:
            case 9:
            case 12:
                game.press(GameHarness.FIRE);
                break;
            default:
                GameHarness.sleep(50);
        }
    }

    /** Title, New game, then through the opening cutscene until the hero walks freely in the town. */
    static GameHarness newGame() {
        GameHarness game = GameHarness.toTitle();
        game.press(GameHarness.FIRE);
        playOn(game, 180000);
        return game;
    }

    /** Holds a direction key for ms, as a player does to walk. */
    static void hold(GameHarness game, int key, long ms) {
        // The key is held through the display's own press and release so it stays down for ms. A
        // single press would not do this.
        game.display().keyPressed(key);
        GameHarness.sleep(ms);
        game.display().keyReleased(key);
        GameHarness.sleep(100);
    }

    /** Walks to the tile, first across, then down or up; stops early when the map is left. */
    static void walkTo(GameHarness game, int col, int row) {
        // The walk is capped at 200 holds of 120 ms. Each hold closes only one axis's gap,
        // horizontal first.
        for (int i = 0; i < 200 && free(game); i++) {
            int[] t = tile(game, hero(game));
            if (t[0] != col) {
                hold(game, t[0] < col ? GameHarness.RIGHT : GameHarness.LEFT, 120);
            } else if (t[1] != row) {
                hold(game, t[1] < row ? GameHarness.DOWN : GameHarness.UP, 120);
            } else {
                return;
            }
        }
        assertTrue(free(game), "still walking on the map");
    }

    /** Walks onto a trigger tile with the key, letting go as soon as its script takes over. */
    static void walkInto(GameHarness game, int key) {
        game.display().keyPressed(key);
        // The key is released before asserting, so a failed wait does not leave it held.
        boolean ran = GameHarness.waitFor(() -> mode(game) != 5, 3000);
        game.display().keyReleased(key);
        assertTrue(ran, "a trigger ran its script");
    }

    /** Holds the direction key until the hero has stood still for a second (a wall or NPC stops him), and lets go with no wandering 村民 close by. */
    static void walkUntilBlocked(GameHarness game, int key) {
        Object hero = hero(game);
        game.display().keyPressed(key);
        int x = x(game, hero);
        int y = y(game, hero);
        long still = System.currentTimeMillis();
        long end = still + 30000;
        // Walking ends only once the hero has not moved for 1 s and no 村民 is within 24 px. Thirty
        // seconds of walking is the limit.
        while (System.currentTimeMillis() - still < 1000 || wandererNear(game, key, 24)) {
            assertTrue(System.currentTimeMillis() < end, () -> "never blocked: hero at " + x(game, hero) + "," + y(game, hero)
                    + (wandererNear(game, key, 24) ? ", 村民 close" : ""));
            GameHarness.sleep(30);
            long before = System.currentTimeMillis();
            // A wait for a 村民 counts as movement, which restarts the one-second stillness timer.
            if (x != x(game, hero) || y != y(game, hero) || letWandererPass(game, key)) {
                x = x(game, hero);
                y = y(game, hero);
                still = System.currentTimeMillis();
                // Waiting with the key let go for the 村民 to pass is no walking.
                end += still - before;
            }
        }
        game.display().keyReleased(key);
        // The 200 ms pause after release lets the next read come after the key is up.
        GameHarness.sleep(200);
    }

    /**
     * A player waits for the town's wandering 村民 (kind 6) to pass when it comes up ahead: walking into it
     * would send the hero round it, and its bumping into him makes it the one he talks to. True if he waited.
     */
    static boolean letWandererPass(GameHarness game, int key) {
        if (!wandererNear(game, key, 0)) {
            return false;
        }
        game.display().keyReleased(key);
        // Up to 30 s is allowed for the 村民 to clear the path.
        assertTrue(GameHarness.waitFor(() -> !wandererNear(game, key, 0), 30000), "the 村民 passed");
        game.display().keyPressed(key);
        return true;
    }

    /** A kind-6 actor is within 24 px ahead of the hero, or within the margin around him. */
    static boolean wandererNear(GameHarness game, int key, int margin) {
        Object hero = hero(game);
        Object anim = game.get(hero, "anim");
        // The box is the hero's box widened by the margin on every side and by 24 px more in the
        // walking direction. With margin 0 and LEFT, it runs from x - 24 with width + 24.
        int left = margin + (key == GameHarness.LEFT ? 24 : 0);
        int right = margin + (key == GameHarness.RIGHT ? 24 : 0);
        int up = margin + (key == GameHarness.UP ? 24 : 0);
        int down = margin + (key == GameHarness.DOWN ? 24 : 0);
        for (Object o : (Vector<?>) game.get("GameView", "sprites")) {
            if (game.getInt(o, "kind") == 6 && (Boolean) game.call(o, "intersects", x(game, hero) - left, y(game, hero) - up,
                    game.getInt(anim, "width") + left + right, game.getInt(anim, "height") + up + down)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the game's class loader also read the test resources (scripts and maps under src/test/resources). */
    static void useTestResources(GameHarness game) {
        game.call(game.view().getClass().getClassLoader(), "addClassURL", WorldPlay.class.getName());
    }

    /** Waits until the scene and control mode hand the map back to the player after a map change. */
    static void waitMap(GameHarness game, String map) {
        // The map name must match and the player must be free, within 20 s.
        assertTrue(GameHarness.waitFor(() -> map.equals(game.get("GameView", "mapFile")) && free(game), 20000),
                "walking on " + map);
    }
}

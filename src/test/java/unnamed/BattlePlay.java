package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Walks the hero on the map and plays battles with keys (shared by the battle tests). */
final class BattlePlay {
    private BattlePlay() {
    }

    /** Walks the hero to the tile, first across, then down or up; stops early when a battle or a script takes over. */
    static void walkTo(GameHarness game, int col, int row) {
        // This stops after 200 moves even if the tile was not reached; nothing here asserts
        // arrival.
        for (int i = 0; i < 200 && WorldPlay.free(game); i++) {
            int[] t = WorldPlay.tile(game, WorldPlay.hero(game));
            if (t[0] != col) {
                WorldPlay.hold(game, t[0] < col ? GameHarness.RIGHT : GameHarness.LEFT, 120);
            } else if (t[1] != row) {
                WorldPlay.hold(game, t[1] < row ? GameHarness.DOWN : GameHarness.UP, 120);
            } else {
                return;
            }
        }
    }

    /** Walks at the monster until touching it opens the battle (scene 15); blocked (a tree between them), he steps aside. */
    static void touch(GameHarness game, String name) {
        boolean aside = false;
        for (int i = 0; i < 400 && game.getInt("GameView", "scene") != 15; i++) {
            Object hero = WorldPlay.hero(game);
            int[] h = WorldPlay.tile(game, hero);
            int[] m = WorldPlay.tile(game, WorldPlay.actor(game, name));
            int dx = m[0] - h[0];
            int dy = m[1] - h[1];
            int x = WorldPlay.x(game, hero);
            int y = WorldPlay.y(game, hero);
            // The hero moves along the larger gap. After a move that left him in place, != aside
            // switches him to the other axis.
            if ((Math.abs(dx) >= Math.abs(dy) && dx != 0) != aside) {
                WorldPlay.hold(game, dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 80);
            } else {
                WorldPlay.hold(game, dy > 0 ? GameHarness.DOWN : GameHarness.UP, 80);
            }
            // aside is set only after a move that left x and y unchanged, and it lasts one move. A
            // blocked hero therefore tries the other axis once, then heads straight again.
            aside = !aside && x == WorldPlay.x(game, hero) && y == WorldPlay.y(game, hero);
        }
        // Gives the battle scene three more seconds to appear after the loop ends.
        assertTrue(game.waitScene(15, 3000), "touching " + name + " opens the battle");
    }

    /** The command ring of both battle screens: the entry each of UP, DOWN, LEFT, RIGHT turns to, per entry. */
    private static final int[][] RING = {{3, 6, 1, 5}, {0, 2, 5, 6}, {1, 3, 4, 6}, {6, 0, 2, 4}, {5, 3, 6, 2}, {0, 4, 6, 1}, {0, 3, 1, 5}};
    private static final int[] RING_KEYS = {GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT};

    /** The key that turns the ring from entry from one step nearer to entry to. */
    static int ringKey(int from, int to) {
        // A breadth-first search over the ring. Each queued entry carries the first key on its
        // path, so the returned key starts a shortest path. Callers only ask when from differs
        // from to.
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<int[]>();
        boolean[] seen = new boolean[7];
        seen[from] = true;
        for (int k = 0; k < 4; k++) {
            queue.add(new int[] {RING[from][k], RING_KEYS[k]});
        }
        while (true) {
            int[] e = queue.poll();
            if (e[0] == to) {
                return e[1];
            }
            if (!seen[e[0]]) {
                seen[e[0]] = true;
                for (int k = 0; k < 4; k++) {
                    queue.add(new int[] {RING[e[0]][k], e[1]});
                }
            }
        }
    }

    static boolean isBattleInput(int st) {
        return st <= 3 || st == 7 || st == 17 || (st >= 18 && st <= 20) || (st >= 30 && st <= 32) || st == 40 || (st >= 50 && st <= 58) || st == 60;
    }

    /** Waits for the battle to take keys (or to end). */
    static int waitInput(GameHarness game) {
        // Leaving the battle scene also ends the wait, so callers must check the scene themselves.
        waitTrue(() -> game.getInt("GameView", "scene") != 15 || isBattleInput(sceneState(game)), 30000, "battle waits for a key");
        return sceneState(game);
    }

    static Object unit(GameHarness game, String side, int i) {
        return ((Object[]) game.get(fight(game), side))[i];
    }

    /** Attacks with every hero that has the action points, stands by otherwise, until the battle ends in victory (60) or defeat (17). */
    static int fightToEnd(GameHarness game) {
        for (int i = 0; i < 1000; i++) {
            int st = waitInput(game);
            // Victory (60) or defeat (17) ends the loop, as does leaving the battle scene.
            if (game.getInt("GameView", "scene") != 15 || st == 60 || st == 17) {
                return st;
            }
            if (st == 0) {
                Object u = unit(game, "playerUnits", game.getInt(fight(game), "activeUnit"));
                // In the hero choice, a hero on standby or fallen is passed over with DOWN; any
                // other hero is picked.
                game.press((Boolean) game.call(u, "isStandby") || !(Boolean) game.get(u, "alive") ? GameHarness.DOWN : GameHarness.FIRE);
            } else if (st == 1) {
                Object u = unit(game, "playerUnits", game.getInt(fight(game), "activeUnit"));
                int ap = game.getInt(u, "actionPoints");
                // Attack (0) when the AP cover its cost, otherwise standby (5).
                int cmd = ap >= (Integer) game.call(u, "getCost", 0) ? 0 : 5;
                int m = game.getInt(fight(game), "menuSelection");
                // One key per pass; the loop returns here until the ring sits on cmd.
                game.press(m == cmd ? GameHarness.FIRE : ringKey(m, cmd));
            } else {
                // Every other input state takes FIRE.
                game.press(GameHarness.FIRE);
            }
        }
        // -1 only when 1000 inputs did not end the battle.
        return -1;
    }

    /** Walks out of the town's south gate onto 幽州北, waits for control and crosses the river's bridge. */
    static void toField(GameHarness game) {
        WorldPlay.walkTo(game, 10, 26);
        WorldPlay.walkInto(game, GameHarness.DOWN);
        WorldPlay.waitMap(game, "/action/youzhoubei.m");
        walkTo(game, 15, 13);
    }

    /** In the hero choice (state 0): picks the active hero, opening the command ring. */
    static void pickHero(GameHarness game) {
        assertEquals(0, waitInput(game), "hero choice");
        game.press(GameHarness.FIRE);
        assertEquals(1, sceneState(game), "command ring");
    }

    /** Turns the command ring (state 1) to cmd and picks it. */
    static void command(GameHarness game, int cmd) {
        while (game.getInt(fight(game), "menuSelection") != cmd) {
            game.press(ringKey(game.getInt(fight(game), "menuSelection"), cmd));
        }
        game.press(GameHarness.FIRE);
    }

    /** Moves the target cursor (state 2 or 3) to unit i and picks it. */
    static void target(GameHarness game, int i) {
        while (game.getInt(fight(game), "targetIndex") != i) {
            // This loops until the cursor reaches i, so i must be a unit the cursor can land on.
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    static int[] stats(GameHarness game, Object unit) {
        return (int[]) game.get(unit, "stats");
    }

    /** Samples the battle while it runs: every state it passes and every damage number it shows. */
    static final class Watch {
        /**
         * Concurrent collections, because the sampler thread writes while the test reads.
         */
        final java.util.Set<Integer> states = new java.util.concurrent.CopyOnWriteArraySet<Integer>();
        final java.util.List<Integer> numbers = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        private volatile boolean running = true;

        Watch(GameHarness game) {
            Thread t = new Thread(() -> {
                Object batch = null;
                boolean[] seen = null;
                while (running) {
                    try {
                        Object f = fight(game);
                        states.add(sceneState(game));
                        boolean[] shown = (boolean[]) game.get(f, "hurtShown");
                        int[] values = (int[]) game.get(f, "hurtValue");
                        if (shown != null && values != null) {
                            // A new hurtShown array starts a new batch, so the seen flags restart
                            // with it. Within one batch, each shown number is recorded once.
                            if (shown != batch) {
                                batch = shown;
                                seen = new boolean[shown.length];
                            }
                            for (int i = 0; i < shown.length; i++) {
                                if (shown[i] && !seen[i]) {
                                    seen[i] = true;
                                    numbers.add(values[i]);
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        // the battle is being built or torn down
                    }
                    GameHarness.sleep(2);
                }
            });
            // A daemon thread, so a Watch that is never stopped does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        void stop() {
            running = false;
        }
    }

    /** Keys through the rewards and level-up screens back to the map. */
    static void leaveBattle(GameHarness game) {
        while (game.getInt("GameView", "scene") == 15) {
            game.press(GameHarness.FIRE);
        }
        waitTrue(() -> game.getInt("GameView", "scene") == 18 && game.getInt("GameState", "mode") == 5, 5000, "back on the map");
    }

    static Object fight(GameHarness game) {
        return game.get(game.view(), "fightUi");
    }

    static int sceneState(GameHarness game) {
        return game.getInt("BattleScreen2", "sceneState");
    }

    static void waitTrue(java.util.function.BooleanSupplier c, long ms, String what) {
        assertTrue(GameHarness.waitFor(c, ms), what);
    }

    /** Keys through dialogs and messages until the scene comes (-1: until the hero walks freely). */
    static void skipDialogs(GameHarness game, int scene) {
        waitTrue(() -> {
            int now = WorldPlay.scene(game);
            // FIRE is pressed on every poll while scene 10 or 11 shows; only then is the goal
            // checked.
            if (now == 10 || now == 11) {
                game.press(GameHarness.FIRE);
            }
            // A negative scene waits for free walking instead of a scene number.
            return scene < 0 ? WorldPlay.free(game) : now == scene;
        }, 120000, "scene " + scene);
    }
}

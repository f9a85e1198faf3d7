package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;

/**
 * Plays a new game up to the free map and drives the in-game menus with keys (shared by the menu,
 * save and load tests). The ring menu is F1 on the map (scene 6, MenuScreen state 0); its entries
 * are 0 status, 1 equipment, 2 skills, 3 bag, 4 quests, 5 system.
 */
final class MenuPlay {
    static final int STATUS = 0, EQUIPMENT = 1, SKILLS = 2, BAG = 3, QUESTS = 4, SYSTEM = 5;

    private MenuPlay() {
    }

    static int state(GameHarness game) {
        return game.getInt("MenuScreen", "state");
    }

    static Object menu(GameHarness game) {
        return game.get(game.view(), "menuHandler");
    }

    static Object member(GameHarness game, int i) {
        // party is an array, so Array.get reads it whatever its element type.
        return Array.get(game.get("GameView", "party"), i);
    }

    static int[] stats(GameHarness game, int i) {
        return (int[]) game.get(member(game, i), "stats");
    }

    static int bagCount(GameHarness game, int item) {
        // Item ids go in as short; the count is read through Number whatever its width.
        return ((Number) game.call("Inventory", "getItemCount", (short) item)).intValue();
    }

    static void give(GameHarness game, int item, int count) {
        // A negative count takes items out of the bag, as SaveLoadTest does.
        game.call("Inventory", "addItemCount", (short) item, (short) count);
    }

    /** 李玉儿 joins, as talking to her on the town map does. */
    static void joinLiYuer(GameHarness game) {
        game.call(game.get(game.view(), "gameState"), "join", "李玉儿");
    }

    /** Waits until the ring rests on an entry (its opening and turning animations ignore keys). */
    static void ringIdle(GameHarness game) {
        // The ring takes keys only in scene 6, state 0, with tubiaoSprite's action between 2 and 7
        // and no redraw pending; a key pressed earlier can be lost.
        assertTrue(GameHarness.waitFor(() -> {
            int action = game.getInt(game.get("GameView", "tubiaoSprite"), "action");
            return WorldPlay.scene(game) == 6 && state(game) == 0 && action >= 2 && action <= 7
                    && !((Boolean) game.get("MenuScreen", "redrawPending"));
        }, 5000), "ring menu ready");
    }

    static void openRing(GameHarness game) {
        game.press(GameHarness.SOFT_LEFT);
        ringIdle(game);
    }

    /** Opens the ring, turns it to the entry and picks it. */
    static void open(GameHarness game, int entry) {
        openRing(game);
        // Turns one step at a time and waits after each, because a key pressed while the ring
        // turns is ignored. An entry outside 0 to 5 never matches, so this loop never ends.
        while (game.getInt("MenuScreen", "menuIndex") != entry) {
            game.press(GameHarness.RIGHT);
            ringIdle(game);
        }
        game.press(GameHarness.FIRE);
    }

    /** In the hero choice (state 8): moves to party member i and picks it. */
    static void pickHero(GameHarness game, int i) {
        // The hero choice takes keys at once, so there is no wait. i must be a party member's
        // index, or the loop never ends.
        while (game.getInt(menu(game), "heroIndex") != i) {
            game.press(GameHarness.RIGHT);
        }
        game.press(GameHarness.FIRE);
    }

    /** F2 back out of every screen, then the ring closes onto the map. */
    static void close(GameHarness game) {
        // Each F2 backs out one screen, until the ring (state 0) is reached.
        while (state(game) != 0) {
            game.press(GameHarness.SOFT_RIGHT);
        }
        ringIdle(game);
        game.press(GameHarness.SOFT_RIGHT);
        // Scene 18 is free roam on the map.
        assertTrue(game.waitScene(18, 5000), "back on the map");
    }
}

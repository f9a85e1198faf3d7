package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Walks the hero from where a new game leaves him (tile 9,11 of the town, facing down) to the
 * town's service people and talks to them with keys (shared by the shop, inn and quest tests).
 */
final class TownPlay {
    private TownPlay() {
    }

    /** Holds the direction key until the hero has crossed that many tiles. */
    static void walk(GameHarness game, int key, int tiles) {
        // Progress is |dx| + |dy| from the start tile, counted in tiles.
        int[] start = WorldPlay.tile(game, WorldPlay.hero(game));
        // The key is held on the display, not tapped, so the hero keeps walking.
        game.display().keyPressed(key);
        boolean done = GameHarness.waitFor(() -> {
            // Checked on every poll so a wandering person in the way does not stop the count.
            WorldPlay.letWandererPass(game, key);
            int[] t = WorldPlay.tile(game, WorldPlay.hero(game));
            return Math.abs(t[0] - start[0]) + Math.abs(t[1] - start[1]) >= tiles;
        }, 3000L * tiles);
        // Released before the assert, so a failed walk leaves no key held for later steps.
        game.display().keyReleased(key);
        // Gives the hero time to finish his last step before the next move.
        GameHarness.sleep(200);
        assertTrue(done, "walked " + tiles + " tiles with key " + key + " from " + start[0] + "," + start[1]);
    }

    /** New game, then up to the innkeeper 掌柜 (tile 9,5); the hero ends facing him. */
    static GameHarness toInnkeeper() {
        GameHarness game = WorldPlay.newGame();
        WorldPlay.walkUntilBlocked(game, GameHarness.UP);
        return game;
    }

    /** New game, then round the storyteller to the shopkeeper 店小二 (tile 3,8). */
    static GameHarness toShopkeeper() {
        GameHarness game = WorldPlay.newGame();
        // Down 3, then left, up 6 and left again leads round the storyteller.
        walk(game, GameHarness.DOWN, 3);
        WorldPlay.walkUntilBlocked(game, GameHarness.LEFT);
        walk(game, GameHarness.UP, 6);
        WorldPlay.walkUntilBlocked(game, GameHarness.LEFT);
        return game;
    }

    /** New game, then to the smith 铁匠 (tile 16,8), who gives the 精铁 quest. */
    static GameHarness toSmith() {
        GameHarness game = WorldPlay.newGame();
        walk(game, GameHarness.RIGHT, 7);
        WorldPlay.walkUntilBlocked(game, GameHarness.UP);
        return game;
    }

    /** Steps against the person the hero faces and presses Enter: their dialog opens (scene 10). */
    static void talk(GameHarness game, int towards, String speaker) {
        assertTrue(WorldPlay.free(game), "free on the map before talking");
        WorldPlay.walkUntilBlocked(game, towards);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitScene(10, 3000), "talking to " + speaker);
        assertEquals(speaker, game.get(game.view(), "subtitle"));
    }

    /** The text of the dialog page or message box on screen. */
    static String text(GameHarness game) {
        // Scene 11 is the message box and keeps its text in messageLines; any other scene reads
        // dialogLines.
        String[] lines = (String[]) game.get("GameView", WorldPlay.scene(game) == 11 ? "messageLines" : "dialogLines");
        return String.join("", lines);
    }

    /** Enter through the open dialog (first press ends the typing, the next turns the page) until it closes. */
    static void closeDialog(GameHarness game) {
        // At most 20 presses, so a dialog that never closes fails the test instead of looping.
        for (int i = 0; i < 20 && WorldPlay.scene(game) == 10; i++) {
            game.press(GameHarness.FIRE);
        }
        assertTrue(WorldPlay.scene(game) != 10, "dialog closed");
    }

    /** Closes the open dialog and waits until the script has ended and the hero walks again. */
    static void finish(GameHarness game) {
        closeDialog(game);
        assertTrue(GameHarness.waitFor(() -> WorldPlay.free(game), 5000), "script over, free on the map");
    }

    static int gold(GameHarness game) {
        // call returns an Object, so the gold comes back as a Number.
        return ((Number) game.call("Inventory", "getGold")).intValue();
    }
}

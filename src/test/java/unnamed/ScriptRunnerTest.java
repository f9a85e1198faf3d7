package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The script runner's rules, on scripts from the test resources: variables, every branch and goto, a jump
 * to a missing label ends the script and the end hands control back (mode 5); a missing script and a
 * missing map do not stop the game: the hero walks on, up to the edges of the empty map.
 */
class ScriptRunnerTest {
    private GameHarness game;

    /**
     * Each script must hand control back within 5 s, or the test fails here.
     */
    private void run(String script) {
        game.call(WorldPlay.gameState(game), "runScript", script);
        assertTrue(GameHarness.waitFor(() -> WorldPlay.free(game), 5000), script + " hands control back");
    }

    @Test
    void variablesBranchesEndAndMissingResources() {
        game = WorldPlay.newGame();
        // From here on, scripts are read from the test resources.
        WorldPlay.useTestResources(game);
        assertEquals(1, WorldPlay.variable(game, "intro"), "the opening set its flag");

        run("/runner-rules.s");
        assertEquals(5, WorldPlay.variable(game, "a"), "set then add");
        assertEquals(1, WorldPlay.variable(game, "r"), "every branch taken, goto skipped the rest");
        assertEquals(0, WorldPlay.variable(game, "unset"));

        // A missing script must still hand control back.
        run("/no-such.s");
        Object hero = WorldPlay.hero(game);
        int y = WorldPlay.y(game, hero);
        game.press(GameHarness.DOWN);
        assertTrue(WorldPlay.y(game, hero) > y, "still walks after a missing script");

        run("/runner-nomap.s");
        assertEquals("/action/no-such.m", game.get("GameView", "mapFile"));
        // 48 = tile 3 at 16 pixels a tile.
        assertEquals(3 * 16, WorldPlay.x(game, hero), "placed on the empty map");
        // 1.5 s of holding a key is ample to reach an edge from tile 3.
        WorldPlay.hold(game, GameHarness.LEFT, 1500);
        assertEquals(8, WorldPlay.x(game, hero), "the left edge of the empty map stops him");
        WorldPlay.hold(game, GameHarness.UP, 1500);
        assertEquals(8, WorldPlay.y(game, hero), "so does its top edge");
        game.screenshot("target/screens/runner-nomap.png");
    }
}

/*
 * Opens the ring, checks that its index wraps both ways, then picks each of the six entries in
 * turn and checks the screen it opens. After each screen the test backs out with F2 and waits for
 * the ring to rest. At the end the ring must close, open again and close again. Every press that
 * turns the ring is followed by ringIdle, because key presses are ignored while it animates.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** F1 on the map opens the ring menu; it turns both ways, each entry opens its screen, F2 closes it, and it opens again. */
class RingMenuTest {
    @Test
    void openTurnPickAndClose() {
        GameHarness game = WorldPlay.newGame();
        MenuPlay.openRing(game);
        assertEquals(0, game.getInt("MenuScreen", "menuIndex"));
        // LEFT from entry 0 wraps to 5, and DOWN from 5 wraps forward to 0, so DOWN turns the ring
        // the same way as RIGHT.
        game.press(GameHarness.LEFT);
        MenuPlay.ringIdle(game);
        assertEquals(5, game.getInt("MenuScreen", "menuIndex"), "wraps backward");
        game.press(GameHarness.DOWN);
        MenuPlay.ringIdle(game);
        assertEquals(0, game.getInt("MenuScreen", "menuIndex"), "wraps forward");

        // Expected MenuScreen state for each entry: entry 0 opens state 1, and so on up to entry
        // 5, which opens state 6.
        int[] screens = {1, 2, 3, 4, 5, 6};
        for (int entry = 0; entry < 6; entry++) {
            while (game.getInt("MenuScreen", "menuIndex") != entry) {
                game.press(GameHarness.RIGHT);
                MenuPlay.ringIdle(game);
            }
            game.press(GameHarness.FIRE);
            // Status, equipment and skills pass through the hero choice (state 8); FIRE there
            // picks the member already highlighted.
            if (entry < 3) {
                assertEquals(8, MenuPlay.state(game), "hero choice first");
                game.press(GameHarness.FIRE);
            }
            assertEquals(screens[entry], MenuPlay.state(game), "entry " + entry);
            game.screenshot("target/screens/ring-" + entry + ".png");
            while (MenuPlay.state(game) != 0) {
                game.press(GameHarness.SOFT_RIGHT);
            }
            MenuPlay.ringIdle(game);
        }

        MenuPlay.close(game);
        MenuPlay.openRing(game);
        assertEquals(6, WorldPlay.scene(game), "opens again after closing");
        MenuPlay.close(game);
        // After the final close, GameState's mode must read 5.
        assertEquals(5, game.getInt("GameState", "mode"));
    }
}

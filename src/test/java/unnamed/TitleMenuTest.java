/*
 * Drives the title menu by key presses, reading titleCursor and the MenuScreen state, where 100 is
 * the title itself and 102 to 106 the screens opened from it. The cursor has seven rows, 0 to 6,
 * as the wrap from 0 up to 6 shows. Each screen is left with a key and must return to state 100,
 * except the last, which ends the app.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The title menu: the cursor wraps both ways; help, about and the music setting open and go back; exit asks first. */
class TitleMenuTest {
    private GameHarness game;

    private int cursor() {
        return game.getInt(game.view(), "titleCursor");
    }

    private int state() {
        return game.getInt("MenuScreen", "state");
    }

    /** Moves the cursor down to row and picks it with Enter. */
    private void pick(int row) {
        // Moves only downward, so every row picked here lies at or below the cursor.
        while (cursor() != row) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    @Test
    void titleRowsAndTheirScreens() {
        game = GameHarness.toTitle();
        assertEquals(0, cursor());
        // UP from row 0 goes to row 6, the last of seven rows.
        game.press(GameHarness.UP);
        assertEquals(6, cursor(), "wraps backward");
        game.press(GameHarness.DOWN);
        assertEquals(0, cursor(), "wraps forward");
        game.press(GameHarness.DOWN, 2);
        assertEquals(2, cursor());

        pick(2);
        assertEquals(102, state(), "help");
        game.press(GameHarness.DOWN);
        assertEquals(1, game.getInt(game.get(game.view(), "menuHandler"), "helpScroll"), "help scrolls");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(100, state());

        pick(3);
        assertEquals(103, state(), "about");
        game.press(GameHarness.FIRE);
        assertEquals(100, state());

        assertEquals(Boolean.TRUE, game.get("GameView", "soundOn"));
        pick(4);
        assertEquals(104, state(), "music setting");
        // DOWN moves from the first option to the second, which the next asserts show is off.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(100, state());
        assertEquals(Boolean.FALSE, game.get("GameView", "soundOn"), "music off");
        assertTrue(game.get("GameView", "music") == null);
        // The cursor is still on row 4, so Enter reopens the setting and the second Enter takes
        // the option that turns music back on.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, game.get("GameView", "soundOn"), "music on again");
        // Music is polled for up to 3 s instead of checked at once.
        assertTrue(GameHarness.waitFor(() -> game.get("GameView", "music") != null, 3000));

        pick(6);
        assertEquals(105, state(), "exit asks first");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(100, state(), "cancel returns to the title");
        // Enter reopens the exit prompt on row 6; SOFT_LEFT there leads to state 106.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(106, state(), "more games");
        game.press(GameHarness.SOFT_RIGHT);
        // SOFT_RIGHT in state 106 ends the app, and the empty requestedUrls shows no address was
        // sent.
        assertTrue(GameHarness.waitFor(() -> !game.running(), 3000), "quits");
        assertTrue(game.requestedUrls.isEmpty(), "exitApp(false) opens no address");
        assertFalse(game.running());
    }
}

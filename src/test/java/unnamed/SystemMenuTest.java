/*
 * Opens the system menu of a new game and checks three rows by the MenuScreen state: row 2 toggles
 * music, row 3 scrolls the help, row 4 asks before leaving for the title. pick moves the cursor
 * and selects, music picks an option, and both expect the menu to be in state 6 when called.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** System menu: music off and on, help scrolls, exit asks first and then goes to the title. */
class SystemMenuTest {
    private GameHarness game;

    private void pick(int row) {
        while (game.getInt(MenuPlay.menu(game), "mainMenuIndex") != row) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    private void music(int option) {
        pick(2);
        assertEquals(25, MenuPlay.state(game), "music on/off");
        // With two options one DOWN reaches the other; the asserts show option 0 turns sound on
        // and 1 turns it off.
        if (game.getInt(MenuPlay.menu(game), "choiceIndex") != option) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertEquals(6, MenuPlay.state(game));
    }

    @Test
    void musicHelpAndExit() {
        game = WorldPlay.newGame();
        MenuPlay.open(game, MenuPlay.SYSTEM);
        assertEquals(6, MenuPlay.state(game));
        music(1);
        assertEquals(Boolean.FALSE, game.get("GameView", "soundOn"));
        assertNull(game.get("GameView", "music"), "music stopped");
        music(0);
        assertEquals(Boolean.TRUE, game.get("GameView", "soundOn"));
        assertNotNull(game.get("GameView", "music"), "music again");

        pick(3);
        assertEquals(36, MenuPlay.state(game), "help");
        game.press(GameHarness.DOWN);
        assertEquals(1, game.getInt(MenuPlay.menu(game), "helpScroll"), "help scrolls");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(6, MenuPlay.state(game));

        pick(4);
        assertEquals(27, MenuPlay.state(game), "exit asks first");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(6, MenuPlay.state(game), "no: stays in the game");
        // The first Enter reopens the exit prompt from row 4, which is still selected; the second
        // confirms it.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitScene(4, 5000), "yes: the title");
        // State 100 is the title menu's own state.
        assertEquals(100, MenuPlay.state(game));
    }
}

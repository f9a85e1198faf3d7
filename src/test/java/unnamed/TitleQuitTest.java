package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Title row 5 quits through exitApp(true): the portal address goes to the phone, once, and the MIDlet ends. */
class TitleQuitTest {
    @Test
    void rowFiveOpensThePortalAndQuits() {
        GameHarness game = GameHarness.toTitle();
        // Up twice from row 0 wraps to 6, then goes on to 5.
        game.press(GameHarness.UP, 2);
        assertEquals(5, game.getInt(game.view(), "titleCursor"));
        game.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> !game.running(), 3000), "quits");
        // The extra 300 ms give a late second request time to arrive, so a size of 1 means the
        // address was sent once.
        GameHarness.sleep(300);
        assertEquals(1, game.requestedUrls.size());
        assertTrue(game.requestedUrls.get(0).startsWith("http://"));
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Exit, confirm, then F1 on the "more games" screen: exitApp(true) opens the portal address and quits. */
class MoreGamesQuitTest {
    @Test
    void leftSoftKeyOnMoreGamesOpensThePortal() {
        GameHarness game = GameHarness.toTitle();
        // UP then FIRE picks exit from the title, F1 confirms it, and the more-games screen is
        // state 106.
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(106, game.getInt("MenuScreen", "state"));
        game.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(() -> !game.running(), 3000), "quits");
        // The URL request can land after the app stops, so this short pause lets it be counted.
        GameHarness.sleep(300);
        assertEquals(1, game.requestedUrls.size());
    }
}

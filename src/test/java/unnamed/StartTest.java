package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The game starts on the sound prompt; F1 turns music on and goes on to the logo. */
class StartTest {
    @Test
    void soundPromptThenLogo() {
        GameHarness game = GameHarness.start();
        assertTrue(game.waitScene(1, 10000), "sound prompt");
        // The left soft key answers the sound prompt with yes; the timeouts leave time for
        // loading.
        game.press(GameHarness.SOFT_LEFT);
        assertTrue(game.waitScene(0, 3000), "logo");
        assertEquals(Boolean.TRUE, game.get("GameView", "soundOn"));
        assertTrue(game.get("GameView", "music") != null, "music started");
    }
}

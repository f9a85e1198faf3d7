package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** When the phone hides the game, the music stops and the suspended screen shows; a key brings back the screen and its music. */
class SuspendTest {
    @Test
    void hideThenResume() {
        GameHarness game = GameHarness.toTitle();
        // Stored to check that the same track comes back.
        int music = game.getInt("GameView", "musicId");
        // Called directly, the same way the phone calls it when the game is hidden.
        game.call(game.view(), "hideNotify");
        assertEquals(70, game.getInt("GameView", "scene"));
        assertNull(game.get("GameView", "music"), "music stopped");
        // Any key resumes the game; Enter is used here.
        game.press(GameHarness.FIRE);
        assertTrue(game.waitScene(4, 2000), "back to the title");
        assertNotNull(game.get("GameView", "music"), "music again");
        assertEquals(music, game.getInt("GameView", "musicId"));
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The logo plays, the four-line poem fades in and out, the CG plays with sakura, then the wave leads to the title. */
class IntroTest {
    @Test
    void logoPoemCgThenTitleThroughTheWave() {
        GameHarness game = GameHarness.start();
        game.waitScene(1, 10000);
        // Recording starts while the logo (1) shows, so the expected list begins with it.
        List<Integer> scenes = game.recordScenes();
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitScene(3, 10000), "poem after the logo");
        Object poem = game.get("GameView", "textPanel");
        assertEquals(4, ((String[]) game.get(poem, "items")).length);
        // textGrey above 0 means the poem has started to fade in.
        assertTrue(game.waitFor(() -> game.getInt(game.view(), "textGrey") > 0, 3000), "poem fades in");
        assertTrue(game.waitFor(() -> Boolean.TRUE.equals(game.get(game.view(), "introDone")), 10000), "poem faded out");
        assertTrue(game.waitFor(() -> game.getInt(game.view(), "weather") == 3, 3000), "sakura over the CG");
        assertTrue(game.waitScene(4, 20000), "title");
        // The title after the wave opens with MenuScreen in state 100.
        assertEquals(100, game.getInt("MenuScreen", "state"));
        // The recorder polls on its own thread and may note the title a moment after waitScene.
        game.waitFor(() -> scenes.size() >= 5, 1000);
        // Scene 0 comes between the logo and the poem, and the wave (25) comes before the title
        // (4).
        assertEquals(List.of(1, 0, 3, 25, 4), scenes.subList(0, 5));
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** F2 during the intro skips it: the title follows at once, without the wave. */
class IntroSkipTest {
    @Test
    void rightSoftKeySkipsToTheTitle() {
        GameHarness game = GameHarness.start();
        game.waitScene(1, 10000);
        // From the logo, F1 moves on to the poem (3), the same scene F2 reaches in IntroTest; the
        // skip itself is tested from the poem.
        game.press(GameHarness.SOFT_LEFT);
        assertTrue(game.waitScene(3, 10000));
        // Recording starts only after the poem is reached, so a wave (25) caused by the skip would
        // show here.
        List<Integer> scenes = game.recordScenes();
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitScene(4, 3000), "title");
        assertFalse(scenes.contains(25), "no wave after a skip");
    }
}

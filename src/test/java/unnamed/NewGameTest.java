package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/**
 * Title row 0: the loading screen stays while /start.s shows its caption, then /jiuguan.s loads the town,
 * places the hero on tile (9,9) facing down with the camera on him, shows the banner 酒馆 and waves the map in.
 */
class NewGameTest {
    @Test
    void loadingScreenWhileStartScriptRunsThenTheTown() {
        GameHarness game = GameHarness.toTitle();
        // Recording starts on the title, so 4 leads the list.
        List<Integer> scenes = game.recordScenes();
        game.press(GameHarness.FIRE);
        // Read right after FIRE: the loading screen (5) is up before any map loads.
        assertEquals(5, WorldPlay.scene(game), "the loading screen");
        assertEquals("/start.s", game.get("GameState", "currentScript"));
        assertNull(game.get(game.view(), "tileMap"), "no map yet");
        game.screenshot("target/screens/new-game-loading.png");
        // The caption (12) shows while the map is still not loaded.
        assertTrue(game.waitScene(12, 3000), "the start caption");
        assertNull(game.get(game.view(), "tileMap"));
        assertEquals("幽州城", ((String[]) game.get(game.get("GameView", "textPanel"), "items"))[0]);
        game.screenshot("target/screens/new-game-caption.png");

        assertTrue(game.waitScene(50, 10000), "the town waves in");
        assertEquals("/action/jiuguan.m", game.get("GameView", "mapFile"));
        assertEquals("/jiuguan.s", game.get("GameState", "currentScript"), "start.s ran the town's script");
        Object hero = WorldPlay.hero(game);
        assertEquals(Boolean.TRUE, game.get(hero, "visible"));
        assertEquals(9 * 16, WorldPlay.x(game, hero));
        assertEquals(9 * 16, WorldPlay.y(game, hero));
        assertEquals(1, game.getInt(hero, "direction"));
        // Centring on the hero: 9 * 16 = 144, plus 8 for half a tile, minus 120 gives 32, so the
        // offset is -32.
        assertEquals(-(9 * 16 + 8 - 120), game.getInt("GameView", "cameraX"), "camera on the hero");
        // The same centring would give -32 vertically as well, but the camera is clamped to 0 at
        // the map's top.
        assertEquals(0, game.getInt("GameView", "cameraY"), "camera kept inside the map's top");
        assertEquals("酒馆", game.get(game.view(), "messageText"), "location banner");
        // The banner is still up while messageTimer is under 3000.
        assertTrue(game.getInt("GameView", "messageTimer") < 3000, "banner still showing");
        assertTrue(game.waitScene(10, 10000), "the first dialog over the town");
        game.screenshot("target/screens/new-game-town.png");
        // Free roam (18) between the loading screen, the wave and the dialog can last a single frame.
        assertEquals(List.of(4, 5, 12, 50, 10), scenes.stream().filter(s -> s != 18).distinct().collect(Collectors.toList()),
                "title, loading screen with the caption, then the town");
    }
}

/*
 * Plays the opening cutscene with FIRE and checks that each script effect showed at some moment
 * and was undone afterwards. A daemon thread calls look every few ms and adds a label to seen
 * whenever its condition holds. This catches brief states such as the flash or the shake between
 * presses. lowestCameraY keeps the lowest camera Y for the slide check. After the playthrough the
 * test asserts the settled state of the view, GameState and the hero. It then walks right to show
 * the player has control again.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;
import org.junit.jupiter.api.Test;

/**
 * The opening cutscene of jiuguan.s, watched while Enter plays through it: each map script effect it uses
 * shows, and each ends with control back on the map.
 */
class IntroEffectsTest {
    private GameHarness game;
    /**
     * A concurrent set, since the watcher adds labels while the test thread reads them.
     */
    private final Set<String> seen = new ConcurrentSkipListSet<String>();
    /**
     * Starts at the int default 0 and only goes down; volatile so the test thread sees the
     * watcher's last write.
     */
    private volatile int lowestCameraY;

    private boolean view(String field) {
        return (Boolean) game.get(game.view(), field);
    }

    private int viewInt(String field) {
        return game.getInt(game.view(), field);
    }

    /**
     * The lists hold names and values side by side, so the value sits right after the first match
     * of the name. A null list, a missing name or a name in last place gives false.
     */
    private boolean pair(String list, String name, String value) {
        Vector<?> v = (Vector<?>) game.get("GameState", list);
        int i = v == null ? -1 : v.indexOf(name);
        return i >= 0 && i + 1 < v.size() && value.equals(v.get(i + 1));
    }

    private void look() {
        int scene = WorldPlay.scene(game);
        int mode = WorldPlay.mode(game);
        Object awaitedWalker = game.get(game.view(), "awaitedWalker");
        Object lin = WorldPlay.actor(game, "林可欣");
        see("music 1", game.getInt("GameView", "musicId") == 1);
        see("sakura", viewInt("weather") == 3 && viewInt("particleCount") == 2);
        see("wave-in", scene == 50);
        see("corners off", !(Boolean) game.get("GameView", "showCorners"));
        see("input lock", (Boolean) game.get("GameView", "inputLocked"));
        see("fast mode", (Boolean) game.get("GameView", "fastMode") && game.getInt("GameView", "frameDelay") == 50);
        see("hero walk waited", mode == 6 && "白若飞".equals(awaitedWalker));
        see("white flash", viewInt("flashColor") == 0xFFFFFF && viewInt("flashTimer") > 0);
        see("shake", (Boolean) game.get("GameView", "shakeActive") && game.getInt("GameView", "shakeAmount") == 6);
        see("she appears", scene == 19 && pair("transformations", "林可欣", "1"));
        see("! bubble", pair("expressions", "白若飞", "0"));
        see("her walk waited", mode == 6 && "林可欣".equals(awaitedWalker));
        // 14 * 16 is tile row 14 in pixels, and kind 2 is checked along with the position.
        see("she walked up", lin != null && WorldPlay.y(game, lin) == 14 * 16 && game.getInt(lin, "kind") == 2);
        see("tutorial fight", scene == 60 && (Boolean) game.get("GameView", "battleMode"));
        see("she vanishes", scene == 19 && pair("transformations", "林可欣", "0"));
        see("timed message", scene == 11 && viewInt("timerTarget") == 1500);
        see("camera slide", scene == 23);
        see("chapter caption", scene == 12 && "第一章".equals(
                ((String[]) game.get(game.get("GameView", "textPanel"), "items"))[0]));
        // Updated on every sample, so a slide that later returns is still recorded.
        lowestCameraY = Math.min(lowestCameraY, game.getInt("GameView", "cameraY"));
    }

    private void see(String what, boolean now) {
        if (now) {
            seen.add(what);
        }
    }

    @Test
    void openingCutsceneEffects() {
        game = GameHarness.toTitle();
        // Runs forever as a daemon so it ends with the JVM; any sample whose read throws is
        // skipped.
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    look();
                } catch (RuntimeException e) {
                    // a field read while the game replaces it
                }
                GameHarness.sleep(3);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        game.press(GameHarness.FIRE);
        WorldPlay.playOn(game, 180000);
        // A short pause lets the watcher take a few samples of the settled state.
        GameHarness.sleep(300);

        for (String effect : List.of("music 1", "sakura", "wave-in", "corners off", "input lock", "fast mode",
                "hero walk waited", "white flash", "shake", "she appears", "! bubble", "her walk waited",
                "she walked up", "tutorial fight", "she vanishes", "timed message", "camera slide",
                "chapter caption")) {
            assertTrue(seen.contains(effect), effect + " (seen: " + seen + ")");
        }
        Object hero = WorldPlay.hero(game);
        // 11 * 16 is tile row 11 in pixels.
        assertEquals(11 * 16, WorldPlay.y(game, hero), "the scripted walk took him 2 tiles down");
        assertEquals(1, game.getInt(hero, "direction"));
        // The camera rests at -28 here, so the lowest sample must be -124, 96 below it.
        assertEquals(-28 - 96, lowestCameraY, "the camera slid 96 px south");
        assertEquals(-28, game.getInt("GameView", "cameraY"), "and came back to the hero");
        assertEquals(Boolean.FALSE, game.get("GameView", "inputLocked"));
        assertEquals(Boolean.FALSE, game.get("GameView", "fastMode"));
        assertEquals(100, game.getInt("GameView", "frameDelay"));
        assertEquals(Boolean.TRUE, game.get("GameView", "showCorners"));
        assertEquals(Boolean.FALSE, game.get("GameView", "shakeActive"));
        assertEquals(0, viewInt("flashTimer"));
        assertTrue(((Vector<?>) game.get("GameState", "expressions")).isEmpty(), "bubble off");
        assertNull(game.get("GameState", "transformations"));
        assertNull(WorldPlay.actor(game, "林可欣"), "removed");
        assertEquals(Boolean.FALSE, game.get("GameView", "battleMode"));
        assertEquals(3, viewInt("weather"), "the town's sakura goes on");
        int x = WorldPlay.x(game, hero);
        game.press(GameHarness.RIGHT);
        assertTrue(WorldPlay.x(game, hero) > x, "the player walks");
    }
}

/*
 * A helper recomputes the expected camera from the hero's position after every move. A second
 * helper presses one key and checks the facing, the direction of travel, straight movement and
 * distance in multiples of 8. The test steps each way from the starting tile, walks until the
 * innkeeper, the west wall and the east wall stop him, and walks to the south end, checking the
 * camera clamps at each edge.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * In the town, arrow keys walk the hero four ways (8 px a step) with the camera following him inside the
 * map; the innkeeper and the town walls stop him.
 */
class WalkingTest {
    private GameHarness game;
    private Object hero;

    private void assertCamera() {
        // The hero's centre minus half the view is clamped to [0, 80], the map width minus the
        // view width. Example: x 144 gives 144 + 8 - 120 = 32, so cameraX is -32.
        int x = Math.max(0, Math.min(320 - 240, WorldPlay.x(game, hero) + 8 - 120));
        // Same rule vertically, clamped to [0, 160].
        int y = Math.max(0, Math.min(480 - 320, WorldPlay.y(game, hero) + 12 - 160));
        assertEquals(-x, game.getInt("GameView", "cameraX"), "camera x follows inside the map");
        assertEquals(-y, game.getInt("GameView", "cameraY"), "camera y follows inside the map");
    }

    /** One press walks a step or two that way and turns the hero to it. */
    private void step(int key, int dir, int dx, int dy) {
        int x = WorldPlay.x(game, hero);
        int y = WorldPlay.y(game, hero);
        game.press(key);
        assertEquals(dir, game.getInt(hero, "direction"));
        int mx = WorldPlay.x(game, hero) - x;
        int my = WorldPlay.y(game, hero) - y;
        // A positive product means movement along the expected direction.
        assertTrue(mx * dx > 0 || my * dy > 0, "moved " + dir);
        // With one of dx and dy zero, this is the movement on the other axis, which must be 0.
        assertEquals(0, mx * dy + my * dx, "straight");
        // One of mx and my is 0, so this checks the distance moved.
        assertEquals(0, (mx + my) % 8, "8 px steps");
        assertCamera();
    }

    @Test
    void fourWaysBlockedByNpcAndWallsCameraFollows() {
        game = WorldPlay.newGame();
        hero = WorldPlay.hero(game);
        assertEquals(9 * 16, WorldPlay.x(game, hero));
        assertEquals(11 * 16, WorldPlay.y(game, hero), "where the intro's walk left him");
        step(GameHarness.RIGHT, 3, 1, 0);
        step(GameHarness.DOWN, 1, 0, 1);
        step(GameHarness.LEFT, 2, -1, 0);
        step(GameHarness.UP, 0, 0, -1);
        WorldPlay.walkTo(game, 9, 11);

        WorldPlay.walkUntilBlocked(game, GameHarness.UP);
        // 104 is the innkeeper's row top (80) plus 24.
        assertEquals(5 * 16 + 24, WorldPlay.y(game, hero), "stopped under the innkeeper on (9,5)");
        assertEquals(9 * 16, WorldPlay.x(game, hero));
        assertEquals("掌柜", game.get(game.view(), "blockerName"));
        assertCamera();
        assertEquals(0, game.getInt("GameView", "cameraY"), "camera at the map's top");

        WorldPlay.walkTo(game, 9, 11);
        WorldPlay.walkUntilBlocked(game, GameHarness.LEFT);
        assertEquals(16, WorldPlay.x(game, hero), "stopped by the west wall");
        assertCamera();
        assertEquals(0, game.getInt("GameView", "cameraX"), "camera at the map's left");
        WorldPlay.walkUntilBlocked(game, GameHarness.RIGHT);
        assertEquals(18 * 16 - 8, WorldPlay.x(game, hero), "stopped by the east wall");
        assertCamera();
        // -80 is the clamp's upper bound of 80, negated.
        assertEquals(-80, game.getInt("GameView", "cameraX"), "camera at the map's right");

        WorldPlay.walkTo(game, 10, 24);
        assertCamera();
        // -160 is the vertical clamp's bound.
        assertEquals(-160, game.getInt("GameView", "cameraY"), "camera at the map's bottom");
        game.screenshot("target/screens/walking-south.png");
    }
}

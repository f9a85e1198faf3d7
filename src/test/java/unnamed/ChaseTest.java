package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Wandering and chasing actors: the town's villager wanders; on 幽州北 (rain, its own music) a boar keeps to
 * its home area while the hero is outside it, chases him once he comes near inside it, and touching him runs
 * its script once (a field battle); the beaten boar is hidden until it respawns.
 */
class ChaseTest {
    @Test
    void villagerWandersBoarChasesInsideItsAreaAndFightsOnce() {
        GameHarness game = WorldPlay.newGame();
        Object villager = WorldPlay.actor(game, "村民");
        assertEquals(6, game.getInt(villager, "kind"));
        int vx = WorldPlay.x(game, villager);
        int vy = WorldPlay.y(game, villager);
        // Passes once the villager moves from its starting spot within 10 s.
        assertTrue(GameHarness.waitFor(() -> WorldPlay.x(game, villager) != vx || WorldPlay.y(game, villager) != vy,
                10000), "the villager wanders");

        WorldPlay.walkTo(game, 10, 26);
        WorldPlay.walkInto(game, GameHarness.DOWN);
        WorldPlay.waitMap(game, "/action/youzhoubei.m");
        assertEquals(2, game.getInt("GameView", "musicId"), "the field's music");
        assertEquals(1, game.getInt(game.view(), "weather"), "rain");
        WorldPlay.walkTo(game, 15, 14);

        Object boar = WorldPlay.actor(game, "野猪1");
        Object hero = WorldPlay.hero(game);
        int homeX = game.getInt(boar, "homeX");
        int homeY = game.getInt(boar, "homeY");
        // For 3 s the boar stays within 84 px of home on both axes, and the scene stays 18 (the
        // map), so no battle starts.
        for (int i = 0; i < 30; i++) {
            GameHarness.sleep(100);
            assertTrue(Math.abs(WorldPlay.x(game, boar) - homeX) <= 84 && Math.abs(WorldPlay.y(game, boar) - homeY) <= 84,
                    "keeps to its home area");
            assertEquals(18, WorldPlay.scene(game), "no chase while the hero is outside it");
        }

        // Recording starts before the approach, so the battle-scene count covers the whole
        // encounter.
        List<Integer> scenes = game.recordScenes();
        // Wandering inside its area, the boar may also walk into the hero before he is near.
        for (int i = 0; i < 100 && WorldPlay.scene(game) == 18 && !nearby(game, boar, hero); i++) {
            int dx = WorldPlay.x(game, boar) - WorldPlay.x(game, hero);
            int dy = WorldPlay.y(game, boar) - WorldPlay.y(game, hero);
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT)
                    : (dy > 0 ? GameHarness.DOWN : GameHarness.UP);
            WorldPlay.hold(game, key, 60);
        }
        // Still on the map means the boar has not touched the hero yet. Only then must the boar
        // come to a hero who stands still.
        boolean near = WorldPlay.scene(game) == 18;
        int hx = WorldPlay.x(game, hero);
        int hy = WorldPlay.y(game, hero);
        assertTrue(game.waitScene(15, 20000), "it comes for the hero and touching starts its battle");
        if (near) {
            assertEquals(hx, WorldPlay.x(game, hero), "the hero stood still");
            assertEquals(hy, WorldPlay.y(game, hero));
        }
        assertEquals(Boolean.TRUE, game.get(boar, "triggered"));
        assertEquals("野猪1", game.get(game.view(), "collidedName"));

        BattlePlay.fightToEnd(game);
        // There is no timeout; FIRE is pressed until the battle scene ends.
        while (WorldPlay.scene(game) == 15) {
            game.press(GameHarness.FIRE);
        }
        assertTrue(GameHarness.waitFor(() -> WorldPlay.free(game), 10000), "back on the field");
        // Exactly one recorded battle scene shows the touch ran the script once.
        assertEquals(1, scenes.stream().filter(s -> s == 15).count(), "its script ran once");
        assertEquals(Boolean.FALSE, game.get(boar, "visible"), "the beaten boar is gone");
        assertEquals(4, game.getInt(boar, "kind"));
        assertTrue(((Vector<?>) game.get("GameView", "respawnQueue")).contains(boar), "waiting to respawn");
    }

    /** The hero (16x24) stands inside the boar's (20x16) home area and its 96 px chase box. */
    private static boolean nearby(GameHarness game, Object boar, Object hero) {
        // Hero centre: 16x24 gives +8, +12. Boar centre: 20x16 gives +10, +8.
        int hx = WorldPlay.x(game, hero) + 8;
        int hy = WorldPlay.y(game, hero) + 12;
        int dx = WorldPlay.x(game, boar) + 10 - hx;
        int dy = WorldPlay.y(game, boar) + 8 - hy;
        int ax = game.getInt(boar, "homeX") + 10 - hx;
        int ay = game.getInt(boar, "homeY") + 8 - hy;
        // Half of the 96 px chase box plus the hero's half size gives 56 across and 60 down. For
        // example, a boar centre 50 px to the side passes. The boar's home centre must also lie
        // within 80 px of the hero.
        return Math.abs(dx) < 48 + 8 && Math.abs(dy) < 48 + 12 && Math.abs(ax) < 80 && Math.abs(ay) < 80;
    }
}

/*
 * Walks the hero from the town onto the field and back again using the WorldPlay helpers. After
 * each map load it checks the running script, the hero's pixel position and facing, the location
 * banner, and which named actors exist. Positions are tile numbers times 16, so tile (15,4) is
 * (240,64).
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The town's south gate runs youzhoubei.s, which loads the field with its own actors and puts the hero on
 * (15,4) facing down; its north road runs jiuguan.s back, which puts him on (10,25) facing up in the town.
 */
class MapChangeTest {
    @Test
    void southGateToTheFieldAndBack() {
        GameHarness game = WorldPlay.newGame();
        // Stands on the tile above the south gate; the step down onto it is what starts
        // youzhoubei.s.
        WorldPlay.walkTo(game, 10, 26);
        WorldPlay.walkInto(game, GameHarness.DOWN);
        WorldPlay.waitMap(game, "/action/youzhoubei.m");
        assertEquals("/youzhoubei.s", game.get("GameState", "currentScript"));
        Object hero = WorldPlay.hero(game);
        assertEquals(15 * 16, WorldPlay.x(game, hero));
        assertEquals(4 * 16, WorldPlay.y(game, hero));
        // A direction of 1 is facing down and 0 is facing up, matching the placements this test
        // checks.
        assertEquals(1, game.getInt(hero, "direction"));
        assertEquals("幽州北", game.get(game.view(), "messageText"));
        assertNotNull(WorldPlay.actor(game, "山贼"), "the field's actors");
        assertNull(WorldPlay.actor(game, "掌柜"), "the town's are gone");
        game.screenshot("target/screens/map-field.png");

        // Stands just below the north road, so the step up runs jiuguan.s.
        WorldPlay.walkTo(game, 15, 3);
        WorldPlay.walkInto(game, GameHarness.UP);
        WorldPlay.waitMap(game, "/action/jiuguan.m");
        // The hero object fetched on the field is read again here, so the test relies on that same
        // object being moved back into the town.
        assertEquals(10 * 16, WorldPlay.x(game, hero));
        assertEquals(25 * 16, WorldPlay.y(game, hero));
        assertEquals(0, game.getInt(hero, "direction"));
        assertEquals("酒馆", game.get(game.view(), "messageText"));
        assertNotNull(WorldPlay.actor(game, "掌柜"), "the town's actors are back");
        // The opening's NPC must not be spawned again when the town is re-entered through its
        // script.
        assertNull(WorldPlay.actor(game, "林可欣"), "the opening does not play again");
        // Holding UP for 300 ms must move him above row 25, which proves control comes back after
        // the load.
        WorldPlay.hold(game, GameHarness.UP, 300);
        assertTrue(WorldPlay.y(game, hero) < 25 * 16, "walks on");
    }
}

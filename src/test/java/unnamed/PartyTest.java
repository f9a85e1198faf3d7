/*
 * Walks the hero to 李玉儿 in the town and plays her dialog and fight through to the end. It then
 * checks the party arrays, the follower list, that she keeps to the hero's trail, that she can be
 * picked in the status menu, and that she follows him onto the field. At every check she must
 * stand on trail[4] at a fixed 32 px offset from the hero and face the same way he does.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Array;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Talking to 李玉儿 in the town: after her dialog and the second tutorial fight she has joined: she walks the
 * hero's trail four steps behind him, the status menu offers her, and she comes along onto the field.
 */
class PartyTest {
    /**
     * Set in the test itself; the helper methods read it.
     */
    private GameHarness game;

    /**
     * Requires exactly two followers, with index 0 the hero and index 1 李玉儿.
     */
    private Object follower() {
        Vector<?> followers = (Vector<?>) game.get("GameView", "followers");
        assertEquals(2, followers.size(), "the hero and one follower");
        return followers.get(1);
    }

    /** After a straight walk of at least four steps she stands 32 px behind him, where the trail says. */
    private void assertBehind(int dx, int dy) {
        Object hero = WorldPlay.hero(game);
        Object lye = follower();
        int[] trail = (int[]) Array.get(game.get(game.view(), "trail"), 4);
        assertEquals(trail[0], WorldPlay.x(game, lye), "on the trail");
        assertEquals(trail[1], WorldPlay.y(game, lye));
        assertEquals(WorldPlay.x(game, hero) + dx, WorldPlay.x(game, lye));
        assertEquals(WorldPlay.y(game, hero) + dy, WorldPlay.y(game, lye));
        assertEquals(game.getInt(hero, "direction"), game.getInt(lye, "direction"));
    }

    @Test
    void liYuerJoinsFollowsShowsInThePartyAndComesAlong() {
        game = WorldPlay.newGame();
        WorldPlay.walkTo(game, 9, 17);
        // Walking right until blocked leaves the hero facing her, so FIRE talks to her rather than
        // to anyone else.
        WorldPlay.walkUntilBlocked(game, GameHarness.RIGHT);
        assertEquals("李玉儿", game.get(game.view(), "blockerName"));
        game.press(GameHarness.FIRE);
        assertEquals("李玉儿", game.get(game.view(), "subtitle"));
        // Plays the dialog and the second tutorial fight for up to 120 seconds, until the game is
        // back on the map.
        WorldPlay.playOn(game, 120000);

        assertEquals(2, game.getInt("GameView", "partySize"));
        assertEquals(1, game.getInt(MenuPlay.member(game, 1), "id"), "李玉儿 is party member 1");
        assertEquals("李玉儿", Array.get(game.get(game.view(), "partyNames"), 1));
        assertEquals(1, WorldPlay.variable(game, "joined_lye"));
        Object lye = follower();
        assertEquals("李玉儿", game.get(lye, "name"));
        // A kind of 0 marks a follower; the sprite count below proves the NPC copy is gone.
        assertEquals(0, game.getInt(lye, "kind"), "a follower, not an NPC");
        long named = ((Vector<?>) game.get("GameView", "sprites")).stream()
                .filter(o -> "李玉儿".equals(game.get(o, "name"))).count();
        assertEquals(1, named, "the NPC was removed");

        // This walk ends on a downward run from row 17 to row 21, so she is left 32 px above him.
        WorldPlay.walkTo(game, 11, 21);
        assertBehind(0, -32);
        // Walking left from column 11 to column 8 puts her 32 px to his right.
        WorldPlay.walkTo(game, 8, 21);
        assertBehind(32, 0);
        game.screenshot("target/screens/party-follow.png");

        // Status first asks whose status to show (state 8), and picking member 1 opens her screen
        // (state 1).
        MenuPlay.open(game, MenuPlay.STATUS);
        assertEquals(8, MenuPlay.state(game), "whose status");
        MenuPlay.pickHero(game, 1);
        assertEquals(1, MenuPlay.state(game), "李玉儿's status");
        game.screenshot("target/screens/party-status.png");
        MenuPlay.close(game);

        WorldPlay.walkTo(game, 10, 26);
        WorldPlay.walkInto(game, GameHarness.DOWN);
        WorldPlay.waitMap(game, "/action/youzhoubei.m");
        lye = follower();
        assertEquals("李玉儿", game.get(lye, "name"), "she comes onto the field");
        // Straight after the map change she stands on the hero's own spot, not behind him.
        assertEquals(WorldPlay.x(game, WorldPlay.hero(game)), WorldPlay.x(game, lye), "next to the hero");
        assertEquals(WorldPlay.y(game, WorldPlay.hero(game)), WorldPlay.y(game, lye));
        // A walk down the field from row 4 to row 9 is long enough for her to fall 32 px behind
        // him again.
        WorldPlay.walkTo(game, 15, 9);
        assertBehind(0, -32);
    }
}

/*
 * Makes billing answer paid, buys flight from the key 0 prompt, and checks that the purchase takes
 * off at once. Later presses of key 0 then toggle flight without a prompt. The hero then flies up
 * over the town wall, where landing is refused with 无法降落. He flies back down to his starting row,
 * where landing succeeds.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Bought flight (billing answering paid): key 0 takes off and lands; the hero flies with the flying facings
 * over the walls of the town, cannot land on a wall and lands on a free tile.
 */
class FlightTest {
    @Test
    void takeOffCrossWallsAndLandOnlyOnFreeTiles() {
        BonusPlay play = BonusPlay.newGame();
        GameHarness game = play.game;
        // Start row, kept so the flight back down can stop once he reaches it.
        int startY = play.heroY();
        game.call("billing.SmsBilling", "setPaid", true);
        game.press(BonusPlay.ZERO);
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(2, play.confirm(), "paid");
        assertTrue((Boolean) game.get("GameView", "carryGranted"));
        assertTrue((Boolean) game.get("GameView", "carryMode"), "the purchase takes off");
        game.press(BonusPlay.ZERO);
        assertFalse((Boolean) game.get("GameView", "carryMode"), "lands where it stands");
        game.press(BonusPlay.ZERO);
        assertEquals(18, play.scene(), "no more prompt");
        assertTrue((Boolean) game.get("GameView", "carryMode"), "takes off");

        Object map = game.get(game.view(), "tileMap");
        // Y below 16 puts the hero in tile row 0, the row whose passability is checked below.
        assertTrue(play.hold(GameHarness.UP, () -> play.heroY() < 16, 8000), "flies up to the town wall");
        assertEquals(9, game.getInt(play.mapHero(), "direction"), "flying facing up");
        // Column of the hero's centre: x + 8 over 16 px tiles, so x = 40 gives column 3.
        int column = (game.getInt(play.mapHero(), "x") + 8) / 16;
        assertFalse((Boolean) game.call(map, "isPassable", column, 0), "over a wall");
        game.press(BonusPlay.ZERO);
        // Landing over the wall shows scene 11 with the refusal message, and FIRE closes it.
        assertEquals(11, play.scene());
        assertEquals("无法降落", ((String[]) game.get("GameView", "messageLines"))[0]);
        game.press(GameHarness.FIRE);
        assertTrue((Boolean) game.get("GameView", "carryMode"), "still flying");

        // Flies down until back at or below the row he started on foot, which is free to land on.
        assertTrue(play.hold(GameHarness.DOWN, () -> play.heroY() >= startY, 8000));
        assertEquals(10, game.getInt(play.mapHero(), "direction"), "flying facing down");
        game.press(BonusPlay.ZERO);
        assertEquals(18, play.scene());
        assertFalse((Boolean) game.get("GameView", "carryMode"), "landed on a free tile");
    }
}

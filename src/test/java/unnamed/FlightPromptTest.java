/*
 * Checks that key 0 on the map opens a flight prompt whose purchase is refused while billing is
 * unpaid. It checks that 取消 and the back key both close the prompt, and that flight stays locked.
 * The hero's stopping row is measured before and after to show walking is still held there.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Key 0 on the map asks to buy flight; buying is refused by the unpaid billing, and flight stays locked. */
class FlightPromptTest {
    @Test
    void zeroAsksToBuyFlightAndTheRefusalKeepsItLocked() {
        BonusPlay play = BonusPlay.newGame();
        GameHarness game = play.game;
        // A never-true condition walks up for the full 3 s, so the hero ends where the map stops
        // him and that row is kept.
        play.hold(GameHarness.UP, () -> false, 3000);
        int stopped = play.heroY();

        game.press(BonusPlay.ZERO);
        assertEquals(30, play.scene(), "flight prompt");
        assertEquals(0, game.getInt(game.get(game.view(), "menuHandler"), "choiceIndex"), "on 购买");
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(90, play.scene(), "purchase page");
        assertEquals("御龙飞行", play.title());
        // confirm answers 3 here, the refused case, against 2 where billing answers paid.
        assertEquals(3, play.confirm(), "refused");
        assertEquals(18, play.scene(), "back on the map");

        game.press(BonusPlay.ZERO);
        assertEquals(30, play.scene(), "still asks");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(18, play.scene(), "取消 closes the prompt");
        game.press(BonusPlay.ZERO);
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(18, play.scene(), "back closes the prompt");

        assertFalse((Boolean) game.get("GameView", "carryMode"));
        assertFalse((Boolean) game.get("GameView", "carryGranted"));
        assertFalse((Boolean) game.get("GameView", "carryUnlocked"));
        // Another second of UP must leave him on the same row.
        play.hold(GameHarness.UP, () -> false, 1000);
        assertEquals(stopped, play.heroY(), "still held back where walking stops");
    }
}

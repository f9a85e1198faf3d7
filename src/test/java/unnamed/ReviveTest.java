package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Bought revive (billing answering paid) after a lost battle: the party stands again with full HP and the battle goes on. */
class ReviveTest {
    @Test
    void reviveRestoresTheDefeatedParty() {
        BonusPlay play = BonusPlay.newGame();
        GameHarness game = play.game;
        play.toField();
        play.fieldBattle();
        play.lose();
        // Billing answers paid only from the loss onward; FIRE then opens the revive offer.
        game.call("billing.SmsBilling", "setPaid", true);
        game.press(GameHarness.FIRE);
        assertEquals("复活", play.title());
        assertEquals(2, play.confirm(), "paid");
        assertEquals(15, play.scene());
        // Battle state 0 is the hero's turn, with his action points refilled to 100.
        assertEquals(0, play.battleState(), "the hero's turn again");
        assertTrue((Boolean) game.get(play.hero(), "alive"));
        assertEquals(game.call(play.hero(), "getMaxHp"), play.stats()[1], "full HP");
        assertEquals(100, game.getInt(play.hero(), "actionPoints"));
    }
}

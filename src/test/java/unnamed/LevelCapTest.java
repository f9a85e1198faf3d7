/*
 * Drives a new game through BonusPlay to the first level cap and wins three field battles in a
 * row, each of which must leave the hero held at level 15 with the surplus exp kept in pendingExp.
 * After the first win the offer (battle state 58) is accepted but the payment is refused, and
 * nothing changes. After the second win the offer is declined with F2, which clears levelCapOffer.
 * After the third win FIRE leads straight to free roam with no offer. The rounds must run in this
 * order, because each one relies on the flag and exp left by the one before.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * With nothing bought, a hero stops at the first level cap and the extra exp waits; after each won battle the
 * offer to lift the cap comes back (a refused purchase changes nothing) until the player declines it once.
 */
class LevelCapTest {
    private BonusPlay play;

    /**
     * Wins one field battle (state 60) and checks that the hero is held: stats[17] stays at 15,
     * stats[18] sits exactly one below stats[20], levelCapped is set and some exp is waiting.
     */
    private void winAtTheCap() {
        play.fieldBattle();
        assertEquals(60, play.fight(), "won");
        int[] stats = play.stats();
        assertEquals(15, stats[17], "stopped at the cap");
        assertEquals(stats[20] - 1, stats[18]);
        assertTrue((Boolean) play.game.get(play.hero(), "levelCapped"));
        assertTrue(play.game.getInt(play.hero(), "pendingExp") > 0, "the extra exp waits");
    }

    @Test
    void capHoldsAndTheOfferAsksUntilDeclined() {
        play = BonusPlay.newGame();
        GameHarness game = play.game;
        play.toField();
        play.toFirstCap();

        winAtTheCap();
        // Kept so that, after the refused purchase, the test can prove the waiting exp was neither
        // spent nor dropped.
        int waiting = game.getInt(play.hero(), "pendingExp");
        game.press(GameHarness.FIRE);
        assertEquals(58, play.battleState(), "offer to lift the cap");
        game.press(GameHarness.FIRE);
        assertEquals("等级解封(15级)", play.title());
        // confirm answering 3 means the payment was refused; the level and the waiting exp must
        // stay as they were.
        assertEquals(3, play.confirm(), "refused");
        assertTrue(game.waitFor(play::freeRoam, 3000));
        assertEquals(15, play.stats()[17]);
        assertEquals(waiting, game.getInt(play.hero(), "pendingExp"), "still waiting");

        winAtTheCap();
        game.press(GameHarness.FIRE);
        assertEquals(58, play.battleState(), "asks again");
        // F2 on the offer declines it for good, unlike the refused payment above, which let the
        // offer come back.
        game.press(GameHarness.SOFT_RIGHT);
        assertFalse((Boolean) game.get("GameView", "levelCapOffer"), "declined");
        assertTrue(game.waitFor(play::freeRoam, 3000));

        // After the decline, the first FIRE following the win must end in free roam while the
        // battle state stays at 60, never reaching 58.
        winAtTheCap();
        game.press(GameHarness.FIRE);
        assertTrue(game.waitFor(play::freeRoam, 3000), "no offer after declining");
        assertEquals(60, play.battleState());
        assertEquals(15, play.stats()[17]);
    }
}

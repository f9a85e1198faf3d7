/*
 * Sets SmsBilling to answer paid before the field battle, so the paid prompt raised by killAll
 * goes through. The test then takes the post-battle offer and buys the unlock, which must raise
 * the cap to 30 and level the held hero straight away using the withheld exp.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Bought level-cap unlock (billing answering paid) from the post-battle offer: the capped hero levels up with the withheld exp. */
class LevelCapUnlockTest {
    @Test
    void unlockLevelsUpWithTheWithheldExp() {
        BonusPlay play = BonusPlay.newGame();
        GameHarness game = play.game;
        play.toField();
        play.toFirstCap();
        // Set before the battle because a paid confirmation already comes up during the fight,
        // right after killAll.
        game.call("billing.SmsBilling", "setPaid", true);
        play.fieldBattle();
        play.killAll();
        assertEquals(2, play.confirm(), "paid");
        assertTrue(game.waitFor(() -> play.battleState() == 60, 10000), "won");
        // This is the exp the hero has earned in all: the shown value plus the withheld part, read
        // while he is still capped. After the unlock, stats[18] must equal it, so no exp is lost
        // or counted twice.
        int total = play.stats()[18] + game.getInt(play.hero(), "pendingExp");
        assertTrue((Boolean) game.get(play.hero(), "levelCapped"));

        game.press(GameHarness.FIRE);
        assertEquals(58, play.battleState(), "offer to lift the cap");
        game.press(GameHarness.FIRE);
        assertEquals(2, play.confirm(), "paid");
        // Paying moves the cap from 15 to 30, which lets the hero pass level 15 on the level-up
        // screen (state 30).
        assertEquals(30, game.call("BattleBonus", "getLevelCap"));
        assertEquals(30, play.battleState(), "level-up screen");
        assertTrue(play.stats()[17] > 15, "levelled past the first cap");
        assertEquals(total, play.stats()[18], "with the withheld exp");
        assertFalse((Boolean) game.get(play.hero(), "levelCapped"));
        game.press(GameHarness.FIRE);
        assertTrue(game.waitFor(play::freeRoam, 3000));
    }
}

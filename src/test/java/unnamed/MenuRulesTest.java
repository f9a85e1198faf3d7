/*
 * Builds one new game with 李玉儿 in the party for the whole class, then checks the menu's rules
 * through direct MenuScreen and member calls. One test checks that swapping an accessory puts the
 * old piece back in the bag and cuts MP to the new maximum. The other checks that a restoring item
 * stops at the maximum HP and MP. Both tests change the same member and bag, so each one sets up
 * the values it checks itself.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The menu's rules under the keys: swapping gear through the bag, and restoring items capped at the maxima. */
class MenuRulesTest {
    private static GameHarness game;
    private static Object liYuer;

    @BeforeAll
    static void toMap() {
        game = WorldPlay.newGame();
        MenuPlay.joinLiYuer(game);
        liYuer = MenuPlay.member(game, 1);
    }

    /**
     * Calls a no-argument getter on 李玉儿 and unboxes its numeric result.
     */
    private static int call(String method) {
        return ((Number) game.call(liYuer, method)).intValue();
    }

    /** Equips the first accessory in the bag that 李玉儿 can wear, as the equipment list does. */
    private static void wearFirstAccessory() {
        // Takes the bag row that the equipment list would offer, then equips it into slot 2, the
        // slot equipIds[2] reads back as worn.
        Object row = game.call("Inventory", "findEquipIndex", game.get("Inventory", "items"), 0, 1, 2);
        game.call("MenuScreen", "equipItem", liYuer, (byte) 2, row);
    }

    @Test
    void swappingGearReturnsTheOldPieceAndCutsMp() {
        int[] stats = MenuPlay.stats(game, 1);
        MenuPlay.give(game, 6, 1);
        wearFirstAccessory();
        assertEquals(0, MenuPlay.bagCount(game, 6));
        assertEquals(230, call("getMaxMp"), "玉簪 +30 MP");
        // Fills the 30 MP that 玉簪 adds, so stats[5] reaches 230 and the swap below has MP to cut
        // back to 200.
        game.call(liYuer, "restoreMp", 30);
        assertEquals(230, stats[5]);

        MenuPlay.give(game, 7, 1);
        wearFirstAccessory();
        assertEquals(7, ((short[]) game.get(liYuer, "equipIds"))[2], "护身符 worn");
        assertEquals(1, MenuPlay.bagCount(game, 6), "玉簪 back in the bag");
        assertEquals(0, MenuPlay.bagCount(game, 7));
        // Worked value: 护身符 gives no MP, so the maximum returns to 200 and the current 230 is cut
        // down to it.
        assertEquals(10, call("getCritRate"), "crit 5 + 5");
        assertEquals(200, call("getMaxMp"));
        assertEquals(200, stats[5], "MP cut to the new maximum");
    }

    @Test
    void restoringIsCappedAtTheMaxima() {
        int[] stats = MenuPlay.stats(game, 1);
        MenuPlay.give(game, 29, 2);
        // HP and MP are first brought below their maxima so that item 29 has something to restore
        // and could overshoot.
        game.call(liYuer, "addHp", -100);
        game.call(liYuer, "spendMp", 50);
        game.call("MenuScreen", "useItem", liYuer, (short) 29);
        assertEquals(call("getMaxHp"), stats[1], "HP full, not 9999 over");
        assertEquals(call("getMaxMp"), stats[5], "MP full, not 9999 over");
        assertEquals(1, MenuPlay.bagCount(game, 29), "one used");
    }
}

/*
 * Two tests share one static game, started once in @BeforeAll with 李玉儿 in the party. Whichever
 * test runs second starts from the inventory and menu state the first leaves, so each one closes
 * the menu at its end. The helpers steer the menu by pressing keys and reading the menu's cursor
 * fields. The upgrade test walks through each shortfall in turn, cultivation, then material, then
 * gold, before the upgrade succeeds.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Equipment: change and remove an accessory from the bag; upgrade the weapon with cultivation, gold and material. */
class EquipmentTest {
    private static GameHarness game;

    @BeforeAll
    static void toMap() {
        game = WorldPlay.newGame();
        MenuPlay.joinLiYuer(game);
    }

    private static int menuInt(String name) {
        return game.getInt(MenuPlay.menu(game), name);
    }

    private static int call(Object unit, String method) {
        return ((Number) game.call(unit, method)).intValue();
    }

    /** Moves the equipment cursor to the slot (0 weapon, 1 armor, 2 accessory, 3 title) and presses Enter. */
    private static void pickSlot(int slot) {
        // Presses DOWN from wherever the cursor was left until equipSlot equals slot.
        while (menuInt("equipSlot") != slot) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    /** In a two-way choice: moves to the option and presses Enter. */
    private static void choose(int option) {
        // With only two options, one DOWN always reaches the other.
        if (menuInt("choiceIndex") != option) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    @Test
    void changeAndRemoveAccessory() {
        Object liYuer = MenuPlay.member(game, 1);
        // Item 6 is 玉簪, given once so that the bag count drops to 0 when she wears it.
        MenuPlay.give(game, 6, 1);
        MenuPlay.open(game, MenuPlay.EQUIPMENT);
        MenuPlay.pickHero(game, 1);
        pickSlot(2);
        assertEquals(10, MenuPlay.state(game), "change or remove");
        choose(0);
        assertEquals(13, MenuPlay.state(game), "the bag's accessories");
        game.press(GameHarness.FIRE);
        assertEquals(6, ((short[]) game.get(liYuer, "equipIds"))[2], "玉簪 worn");
        assertEquals(0, MenuPlay.bagCount(game, 6), "out of the bag");
        assertEquals(230, call(liYuer, "getMaxMp"));
        assertEquals(19, call(liYuer, "getIntellect"), "14, 玉笛's 2 and 玉簪's 3");

        // Item 22 fills MP to the raised maximum of 230, so that removing the accessory shows
        // current MP cut down to the new 200.
        game.call("MenuScreen", "useItem", liYuer, (short) 22);
        assertEquals(230, MenuPlay.stats(game, 1)[5], "MP full with the bonus");
        pickSlot(2);
        choose(1);
        assertEquals(-1, ((short[]) game.get(liYuer, "equipIds"))[2], "slot empty");
        assertEquals(1, MenuPlay.bagCount(game, 6), "back in the bag");
        assertEquals(200, call(liYuer, "getMaxMp"));
        assertEquals(200, MenuPlay.stats(game, 1)[5], "MP cut to the new maximum");
        MenuPlay.close(game);
    }

    @Test
    void upgradeWeapon() {
        Object hero = MenuPlay.member(game, 0);
        int[] stats = MenuPlay.stats(game, 0);
        MenuPlay.open(game, MenuPlay.EQUIPMENT);
        MenuPlay.pickHero(game, 0);
        pickSlot(0);
        assertEquals(11, MenuPlay.state(game), "upgrade panel");
        // Costs of the first upgrade; the hero starts with 0 cultivation, so the first try fails
        // on cultivation.
        assertEquals(50, menuInt("upgradeCost"));
        assertEquals(200, menuInt("goldCost"));
        assertEquals(1, menuInt("materialCost"));

        choose(0);
        assertEquals("修为不足", game.get("MenuScreen", "messageText"));
        // FIRE on the shortfall message opens the cultivation purchase page; the next two FIREs
        // confirm it and close the refusal.
        game.press(GameHarness.FIRE);
        assertEquals(90, WorldPlay.scene(game), "purchase page");
        assertEquals(5, game.getInt("BattleBonus", "currentMode"), "buy cultivation");
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals(6, WorldPlay.scene(game), "refused, back in the menu");
        assertEquals(11, MenuPlay.state(game));
        assertEquals(0, stats[21], "nothing granted");

        // With 100 cultivation the checks move on to material, then gold.
        game.call(hero, "addCultivation", 100);
        choose(0);
        assertEquals("材料不足", game.get("MenuScreen", "messageText"));
        game.press(GameHarness.SOFT_RIGHT);
        // Item 30 is the material, 精铁.
        MenuPlay.give(game, 30, 1);
        // Since addGold(400) later leaves 300 after the 200 spent, gold stands at 100 after this
        // call, short of the 200 needed.
        game.call("Inventory", "spendGold", -400);
        pickSlot(0);
        choose(0);
        assertEquals("金钱不足", game.get("MenuScreen", "messageText"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, ((short[]) game.get(hero, "equipIds"))[0], "still 青锋剑");

        game.call("Inventory", "addGold", 400);
        pickSlot(0);
        choose(0);
        assertEquals(1, ((short[]) game.get(hero, "equipIds"))[0], "青锋剑+1");
        // stats is the live array taken at the start: 100 added minus 50 spent leaves 50.
        assertEquals(50, stats[21], "50 cultivation spent");
        assertEquals(300, ((Number) game.call("Inventory", "getGold")).intValue(), "200 gold spent");
        assertEquals(0, MenuPlay.bagCount(game, 30), "精铁 used");
        assertEquals(80, call(hero, "getAttack"), "attack 60 + 20");
        pickSlot(0);
        // The next level asks 100 cultivation and 2 material, twice the first level's 50 and 1.
        assertEquals(100, menuInt("upgradeCost"), "the next level costs more");
        assertEquals(2, menuInt("materialCost"));
        MenuPlay.close(game);
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The inn of 掌柜 (zhanggui.s, rest 50): declining changes nothing, resting takes 50 gold and heals
 * the party, and with less than 50 gold the innkeeper refuses.
 */
class TownInnTest {
    private GameHarness game;

    /**
     * stats[1] is HP and stats[5] is MP, as read throughout this test.
     */
    private int hp() {
        return MenuPlay.stats(game, 0)[1];
    }

    private int restChoice() {
        return game.getInt(MenuPlay.menu(game), "restChoice");
    }

    /** Talks to the innkeeper and reads through his offer up to the rest prompt (scene 8). */
    private void askForRoom() {
        TownPlay.talk(game, GameHarness.UP, "掌柜");
        assertTrue(TownPlay.text(game).contains("住店"), TownPlay.text(game));
        TownPlay.closeDialog(game);
        assertEquals(8, WorldPlay.scene(game), "rest prompt 休息 / 取消");
        assertEquals(50, game.getInt("GameView", "restCost"));
    }

    @Test
    void declineRestAndNoGold() {
        game = TownPlay.toInnkeeper();
        Object hero = MenuPlay.member(game, 0);
        // Maximums are read from the game, so the expectations follow the hero's real stats.
        int maxHp = ((Number) game.call(hero, "getMaxHp")).intValue();
        int maxMp = ((Number) game.call(hero, "getMaxMp")).intValue();
        // Stands in for the wounds of a fight on the field.
        game.call(hero, "addHp", -200);
        game.call(hero, "spendMp", 15);
        int mp = MenuPlay.stats(game, 0)[5];
        assertTrue(hp() < maxHp && mp < maxMp, "wounded");

        // Decline: 取消 sends the innkeeper's goodbye; gold and wounds stay.
        askForRoom();
        assertEquals(0, restChoice());
        game.press(GameHarness.DOWN);
        assertEquals(1, restChoice(), "取消");
        game.press(GameHarness.FIRE);
        assertEquals(10, WorldPlay.scene(game));
        assertEquals("掌柜", game.get(game.view(), "subtitle"));
        assertTrue(TownPlay.text(game).contains("客官慢走"), TownPlay.text(game));
        TownPlay.finish(game);
        // 500 is a new game's gold.
        assertEquals(500, TownPlay.gold(game));
        assertEquals(maxHp - 200, hp());
        assertEquals(mp, MenuPlay.stats(game, 0)[5]);

        // Rest: 50 gold, HP and MP full, then the night's message closes by itself.
        askForRoom();
        // UP makes sure 休息 is selected whichever row the prompt opens on.
        game.press(GameHarness.UP);
        assertEquals(0, restChoice(), "休息");
        game.press(GameHarness.FIRE);
        // 500 - 50 = 450.
        assertEquals(450, TownPlay.gold(game));
        assertEquals(maxHp, hp(), "healed");
        assertEquals(maxMp, MenuPlay.stats(game, 0)[5], "MP restored");
        assertTrue(game.waitScene(11, 2000), "message");
        assertTrue(TownPlay.text(game).contains("体力全满"), TownPlay.text(game));
        game.screenshot("target/screens/town-inn-rested.png");
        assertTrue(GameHarness.waitFor(() -> WorldPlay.free(game), 5000), "message closes by itself");

        // Too little gold: a player who spent it elsewhere. Set directly through the game's own call.
        assertEquals(Boolean.TRUE, game.call("Inventory", "spendGold", -420));
        // Wounded again, so a heal would show.
        game.call(hero, "addHp", -200);
        askForRoom();
        assertEquals(0, restChoice());
        game.press(GameHarness.FIRE);
        assertEquals(10, WorldPlay.scene(game));
        assertTrue(TownPlay.text(game).contains("没钱"), TownPlay.text(game));
        game.screenshot("target/screens/town-inn-nogold.png");
        TownPlay.finish(game);
        assertEquals(30, TownPlay.gold(game), "nothing paid");
        assertEquals(maxHp - 200, hp(), "not healed");
    }
}

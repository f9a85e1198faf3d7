/*
 * Equips item 69 on the hero, opens the status page for member 1 and switches pages with left and
 * right. The nickname sprite's action shows which page's title is drawn: 0 on 李玉儿's page, 1 on the
 * hero's.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Status: pick a hero, see that hero's page (the nickname pose follows the worn title), left/right switch heroes. */
class StatusScreenTest {
    @Test
    void heroPagesSwitch() {
        GameHarness game = WorldPlay.newGame();
        MenuPlay.joinLiYuer(game);
        MenuPlay.give(game, 69, 1);
        // Equipping item 69 in slot 3 on member 0 alone is what makes the two pages' nickname
        // actions differ.
        game.call("MenuScreen", "equipItem", MenuPlay.member(game, 0), (byte) 3, 0);
        Object nickname = game.get("GameView", "nicknameSprite");

        MenuPlay.open(game, MenuPlay.STATUS);
        MenuPlay.pickHero(game, 1);
        assertEquals(1, MenuPlay.state(game));
        game.screenshot("target/screens/status-1.png");
        assertEquals(0, game.getInt(nickname, "action"), "李玉儿 wears no title");
        // From index 1, right gives index 0, so with two members it wraps forward as left wraps
        // back.
        game.press(GameHarness.RIGHT);
        assertEquals(0, game.getInt(MenuPlay.menu(game), "heroIndex"));
        game.screenshot("target/screens/status-0.png");
        assertEquals(1, game.getInt(nickname, "action"), "title 初出茅庐");
        game.press(GameHarness.LEFT);
        assertEquals(1, game.getInt(MenuPlay.menu(game), "heroIndex"), "left wraps to the last hero");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(8, MenuPlay.state(game), "back to the hero choice");
        MenuPlay.close(game);
    }
}

/*
 * Adds 100 cultivation points to member 1, upgrades her second skill on the upgrade tab, then
 * casts it on the hero from the use tab until the menu shows a message. The stats arrays are
 * fetched once and the asserts rely on them reflecting later changes to HP, MP and cultivation.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Skills: 李玉儿 learns 妙手回春 with cultivation points and heals the hero with it until her MP runs short. */
class SkillMenuTest {
    @Test
    void upgradeThenHealUntilMpRunsOut() {
        GameHarness game = WorldPlay.newGame();
        MenuPlay.joinLiYuer(game);
        game.call(MenuPlay.member(game, 1), "addCultivation", 100);
        int[] hero = MenuPlay.stats(game, 0);
        int[] liYuer = MenuPlay.stats(game, 1);

        MenuPlay.open(game, MenuPlay.SKILLS);
        MenuPlay.pickHero(game, 1);
        assertEquals(3, MenuPlay.state(game), "use tab");
        game.press(GameHarness.RIGHT);
        assertEquals(31, MenuPlay.state(game), "upgrade tab");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals(33, MenuPlay.state(game), "upgrade?");
        game.press(GameHarness.FIRE);
        short[][] skills = (short[][]) game.get(MenuPlay.member(game, 1), "skills");
        assertEquals(1, skills[1][1], "妙手回春 level 1");
        assertEquals(70, liYuer[21], "30 cultivation spent");

        game.press(GameHarness.LEFT);
        assertEquals(3, MenuPlay.state(game));
        int casts = 0;
        // Ends when a cast leaves a message; that failing cast is the one that sets it.
        while (game.get("MenuScreen", "messageText") == null) {
            // Sets the hero's HP to 100 before each cast, so the 136-point heal (340 * 40 / 100)
            // stays under the 340 maximum and is never cut short.
            game.call(MenuPlay.member(game, 0), "addHp", 100 - hero[1]);
            int hp = hero[1];
            int mp = liYuer[5];
            game.press(GameHarness.FIRE);
            assertEquals(32, MenuPlay.state(game), "choose the target");
            game.press(GameHarness.FIRE);
            assertEquals(3, MenuPlay.state(game));
            if (game.get("MenuScreen", "messageText") == null) {
                assertEquals(hp + 340 * 40 / 100, hero[1], "40% of max HP");
                assertEquals(mp - 25, liYuer[5], "25 MP");
                casts++;
            } else {
                assertEquals(hp, hero[1], "no heal");
                assertEquals(mp, liYuer[5], "no MP spent");
            }
        }
        assertEquals("气不足", game.get("MenuScreen", "messageText"));
        // Eight casts at 25 MP each spend 200; the ninth is refused.
        assertEquals(8, casts, "200 MP for 8 casts");
        game.press(GameHarness.FIRE);
        MenuPlay.close(game);
    }
}

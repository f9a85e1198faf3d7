/*
 * Accepts side quest 1 directly through MissionData, then opens the quest screen (state 5) from
 * the ring. It checks that questLines shows the main quest at index 0 and the accepted quest at
 * index 1, following DOWN and UP. F2 then goes back to the ring (state 0) before MenuPlay.close.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Quests: the main quest's name and text, then an accepted side quest with its details. */
class QuestScreenTest {
    @Test
    void mainAndSideQuests() {
        GameHarness game = WorldPlay.newGame();
        // Accepted before the menu opens, so the quest list already holds a second entry.
        game.call("MissionData", "acceptMission", (short) 1);
        MenuPlay.open(game, MenuPlay.QUESTS);
        assertEquals(5, MenuPlay.state(game));
        assertArrayEquals(new String[] {"寻找传说中的宝珠。"}, (String[]) game.get("MenuScreen", "questLines"));
        game.screenshot("target/screens/quests.png");
        // DOWN moves questIndex to the side quest and swaps questLines to its text; UP brings the
        // main quest back.
        game.press(GameHarness.DOWN);
        assertEquals(1, game.getInt(MenuPlay.menu(game), "questIndex"));
        assertArrayEquals(new String[] {"收集3块精铁交给铁匠。"}, (String[]) game.get("MenuScreen", "questLines"));
        game.press(GameHarness.UP);
        assertArrayEquals(new String[] {"寻找传说中的宝珠。"}, (String[]) game.get("MenuScreen", "questLines"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, MenuPlay.state(game), "back to the ring");
        MenuPlay.close(game);
    }
}

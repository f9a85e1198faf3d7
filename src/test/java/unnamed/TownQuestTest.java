package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The smith 铁匠's quest 收集精铁 (tiejiang.s, mission 1: bring 3 精铁, item 30, for 金创药, 回气丹 and
 * 200 gold): declining leaves it unaccepted, accepting puts it in the ring menu's quest list, it cannot
 * be completed without the ore nor when the hand-in is declined, and completing shows and gives the
 * rewards and closes it.
 */
class TownQuestTest {
    private GameHarness game;

    /**
     * Open missions only; each entry's element 0 is the mission id.
     */
    private Vector<?> active() {
        return (Vector<?>) game.get("MissionData", "entries");
    }

    private int choice() {
        return game.getInt(MenuPlay.menu(game), "choiceIndex");
    }

    /** Talks to the smith and reads his words up to the prompt (MenuScreen state 110 accept, 111 complete). */
    private void toPrompt(String words, int prompt) {
        TownPlay.talk(game, GameHarness.UP, "铁匠");
        assertTrue(TownPlay.text(game).contains(words), TownPlay.text(game));
        TownPlay.closeDialog(game);
        assertEquals(6, WorldPlay.scene(game));
        assertEquals(prompt, MenuPlay.state(game), "是 / 否");
        assertEquals(0, choice(), "是 first");
    }

    /** The smith's answer right after a prompt, then back to walking. */
    private void answer(String words) {
        assertTrue(game.waitScene(10, 3000), "the smith answers");
        assertTrue(TownPlay.text(game).contains(words), TownPlay.text(game));
        TownPlay.finish(game);
    }

    /** Picks 是 or 否 on the open prompt. */
    private void choose(int option) {
        // With two options, a single DOWN always reaches the other one.
        if (choice() != option) {
            game.press(GameHarness.DOWN);
        }
        // Checked before Enter so the wrong answer is never picked.
        assertEquals(option, choice());
        game.press(GameHarness.FIRE);
    }

    @Test
    void acceptCompleteAndDecline() {
        game = TownPlay.toSmith();

        // Declined: not accepted, and offered again next time.
        toPrompt("缺三块精铁", 110);
        game.screenshot("target/screens/town-quest-offer.png");
        choose(1);
        answer("那就算了");
        assertEquals(0, active().size());
        // quest1 stays 0 while the quest is unaccepted; it becomes 2 once the quest is done.
        assertEquals(0, WorldPlay.variable(game, "quest1"));

        // Accepted: in the quest list under the main quest.
        toPrompt("缺三块精铁", 110);
        choose(0);
        answer("拜托你了");
        assertEquals(1, active().size());
        assertEquals(1, ((int[]) active().get(0))[0], "mission 1");
        MenuPlay.open(game, MenuPlay.QUESTS);
        assertEquals(5, MenuPlay.state(game), "quest list");
        // Two slots: the main quest and this one.
        assertEquals(2, ((Number) game.call("MissionData", "getSlotCount")).intValue());
        // DOWN selects the second slot, whose lines are then shown.
        game.press(GameHarness.DOWN);
        assertArrayEquals(new String[] {"收集3块精铁交给铁匠。"}, (String[]) game.get("MenuScreen", "questLines"));
        game.screenshot("target/screens/town-quest-list.png");
        MenuPlay.close(game);

        // 是 without the ore: not done, the smith asks for more.
        toPrompt("精铁找到了吗", 111);
        choose(0);
        answer("还差一些精铁");
        assertEquals(1, active().size(), "still open");

        // Three 精铁, as the ore rocks on the field give them: set directly through the game's own call.
        MenuPlay.give(game, 30, 3);
        // 否 at the hand-in: the ore is kept and the quest stays open.
        toPrompt("精铁找到了吗", 111);
        choose(1);
        answer("还差一些精铁");
        assertEquals(1, active().size(), "still open");
        // Declining keeps the ore and pays nothing: the gold is still 500.
        assertEquals(3, MenuPlay.bagCount(game, 30));
        assertEquals(500, TownPlay.gold(game));

        // 是 with the ore: each reward is shown in turn and given, then the smith thanks.
        toPrompt("精铁找到了吗", 111);
        choose(0);
        String[] shown = {"获得: 金创药", "获得: 回气丹", "获得金钱: 200"};
        // Each reward message waits for Enter before the next one shows.
        for (String line : shown) {
            assertEquals(11, WorldPlay.scene(game), "reward message");
            assertEquals(line, TownPlay.text(game));
            game.press(GameHarness.FIRE);
        }
        answer("这些谢礼你收下");
        assertEquals(0, active().size(), "quest done");
        // Once the smith's quest is done it is no longer listed, leaving only the main quest.
        assertEquals(1, ((Number) game.call("MissionData", "getSlotCount")).intValue(), "only the main quest listed");
        assertEquals(2, WorldPlay.variable(game, "quest1"));
        assertEquals(0, MenuPlay.bagCount(game, 30), "ore handed in");
        assertEquals(4, MenuPlay.bagCount(game, 20), "3 + 金创药");
        assertEquals(3, MenuPlay.bagCount(game, 22), "2 + 回气丹");
        assertEquals(700, TownPlay.gold(game), "500 + 200");

        // Done: only thanks, no prompt.
        TownPlay.talk(game, GameHarness.UP, "铁匠");
        // Once the quest is done the smith only thanks; no prompt opens.
        assertTrue(TownPlay.text(game).contains("多谢你的精铁"), TownPlay.text(game));
        TownPlay.finish(game);
        assertEquals(0, active().size());
    }
}

/*
 * Plays from a new game to the bandit chief on the field map, starts his story, and plays every
 * scene and fight with story keys and battle keys until the hero walks freely again. A daemon
 * watcher thread polls the game every few milliseconds through look(). It stores each passing
 * effect it sees in a concurrent set, because these effects last only moments and checks made
 * afterwards would miss them. The test then checks the lasting results, walks into the town for
 * the ending, follows it to the title, and starts a new game to check the menu's hero index.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;
import org.junit.jupiter.api.Test;

/**
 * The bandit chief on 幽州北 (shanzei.s): "?" bubble, shake, the story fight, he is hidden and 林可欣 is moved
 * in, shown and joins; a blackout, the zoom flash, 女娲 appears, the third tutorial fight, then `learn 0 6`
 * teaches the hero his ultimate. Back in the town the ending runs: 林可欣 leaves the party and the map, a
 * caption, and the title; a new game from there opens the menu's hero choice on the hero.
 */
class BossStoryTest {
    /**
     * Assigned when the new game starts and read by the watcher thread as well as the test thread.
     */
    private GameHarness game;
    /**
     * Written by the watcher and read by the test thread, so it is a concurrent set; entries are
     * only ever added.
     */
    private final Set<String> seen = new ConcurrentSkipListSet<String>();

    /**
     * True when the named GameState vector holds name with value as the very next element. A
     * missing vector, a missing name, or a name in the last slot gives false.
     */
    private boolean pair(String list, String name, String value) {
        Vector<?> v = (Vector<?>) game.get("GameState", list);
        int i = v == null ? -1 : v.indexOf(name);
        return i >= 0 && i + 1 < v.size() && value.equals(v.get(i + 1));
    }

    /**
     * Reads the scene once, so every check in one poll uses the same value. The 女娲 checks tell her
     * appearance from her vanishing by the paired value, 1 or 0.
     */
    private void look() {
        int scene = WorldPlay.scene(game);
        Object lin = WorldPlay.actor(game, "林可欣");
        see("? bubble", pair("expressions", "山贼", "1"));
        see("shake", (Boolean) game.get("GameView", "shakeActive") && game.getInt("GameView", "shakeAmount") == 10);
        see("story fight", scene == 15);
        // The compared pixel position is x 240 and y 384, that is 15 and 24 times 16.
        see("she is moved in and shown", lin != null && (Boolean) game.get(lin, "visible")
                && game.getInt(lin, "kind") == 2 && WorldPlay.x(game, lin) == 15 * 16 && WorldPlay.y(game, lin) == 24 * 16);
        // A black flash with timer -1 counts as the blackout; the later assertion that the timer
        // is 0 shows it lifted.
        see("blackout", game.getInt(game.view(), "flashColor") == 0 && game.getInt(game.view(), "flashTimer") == -1);
        see("zoom flash", scene == 24 && game.getInt(game.view(), "flashColor") == 0xFFFFCC);
        see("女娲 appears", scene == 19 && pair("transformations", "女娲", "1"));
        see("tutorial fight", scene == 60);
        see("女娲 vanishes", scene == 19 && pair("transformations", "女娲", "0"));
        see("ending caption", scene == 12);
    }

    /**
     * Only true conditions are recorded, so an effect stays seen after it ends.
     */
    private void see(String what, boolean now) {
        if (now) {
            seen.add(what);
        }
    }

    /** Enter through the story; fights are played with the battle keys until they end. */
    private void playStory(java.util.function.BooleanSupplier done) {
        // Each poll either fights a running battle (scene 15) to its end and presses FIRE to
        // leave, or presses a story key while the story is unfinished. done is then checked again.
        // The message lists the scene and the seen effects, so a stuck story after 300000 ms shows
        // where it stopped.
        assertTrue(GameHarness.waitFor(() -> {
            if (WorldPlay.scene(game) == 15) {
                BattlePlay.fightToEnd(game);
                game.press(GameHarness.FIRE);
            } else if (!done.getAsBoolean()) {
                WorldPlay.storyKey(game);
            }
            return done.getAsBoolean();
        }, 300000), () -> "the story goes on (scene " + WorldPlay.scene(game) + ", seen " + seen + ")");
    }

    @Test
    void bossFightJoinZoomFlashUltimateAndTheEnding() {
        game = WorldPlay.newGame();
        // The same array is read again at the end; entry 6's second value going from 0 to 1 marks
        // the ultimate as learned.
        short[][] skills = (short[][]) game.get(MenuPlay.member(game, 0), "skills");
        assertEquals(0, skills[6][1], "the ultimate is not known at first");
        // Leaves the town south onto the field, then walks down to the chief until he blocks the
        // way, so FIRE talks to him.
        WorldPlay.walkTo(game, 10, 26);
        WorldPlay.walkInto(game, GameHarness.DOWN);
        WorldPlay.waitMap(game, "/action/youzhoubei.m");
        WorldPlay.walkTo(game, 15, 22);
        WorldPlay.walkUntilBlocked(game, GameHarness.DOWN);
        assertEquals("山贼", game.get(game.view(), "blockerName"));
        // Loops forever as a daemon thread, so it does not keep the JVM alive. Exceptions from
        // reads while the game swaps objects are swallowed, and the poll repeats after 3 ms.
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    look();
                } catch (RuntimeException e) {
                    // a field read while the game replaces it
                }
                GameHarness.sleep(3);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        // Gold before the story, for the check that the reward added at least 100.
        int gold = (Integer) game.call("Inventory", "getGold");
        game.press(GameHarness.FIRE);
        assertEquals("山贼", game.get(game.view(), "subtitle"));
        playStory(() -> WorldPlay.free(game));

        // The ending caption is left out here because it appears only in the ending, checked
        // later.
        for (String effect : List.of("? bubble", "shake", "story fight", "she is moved in and shown", "blackout",
                "zoom flash", "女娲 appears", "tutorial fight", "女娲 vanishes")) {
            assertTrue(seen.contains(effect), effect + " (seen: " + seen + ")");
        }
        assertEquals(1, WorldPlay.variable(game, "boss"));
        Object boss = WorldPlay.actor(game, "山贼");
        assertEquals(Boolean.FALSE, game.get(boss, "visible"), "the chief is hidden");
        assertEquals(4, game.getInt(boss, "kind"));
        assertEquals(2, game.getInt("GameView", "partySize"), "林可欣 joined");
        assertEquals(2, game.getInt(MenuPlay.member(game, 1), "id"));
        Vector<?> followers = (Vector<?>) game.get("GameView", "followers");
        assertEquals("林可欣", game.get(followers.get(followers.size() - 1), "name"));
        assertTrue((Integer) game.call("Inventory", "getGold") >= gold + 100, "the reward");
        assertEquals(1, game.getInt("MissionData", "progress"));
        assertEquals(0, game.getInt(game.view(), "flashTimer"), "the blackout lifted");
        assertNull(WorldPlay.actor(game, "女娲"));
        assertEquals(1, skills[6][1], "女娲 taught the ultimate");
        // FIRE facing the hidden chief must not start his story again; one second later the hero
        // is still free.
        game.press(GameHarness.FIRE);
        GameHarness.sleep(1000);
        assertTrue(WorldPlay.free(game), "Enter before the hidden chief starts nothing again");

        // Moves the status menu's hero choice to member 1, who is about to leave, so the new game
        // must reset it to 0.
        MenuPlay.open(game, MenuPlay.STATUS);
        MenuPlay.pickHero(game, 1);
        MenuPlay.close(game);

        WorldPlay.walkTo(game, 15, 3);
        WorldPlay.walkInto(game, GameHarness.UP);
        assertTrue(GameHarness.waitFor(() -> "/action/jiuguan.m".equals(game.get("GameView", "mapFile"))
                && WorldPlay.scene(game) == 10, 20000), "the ending starts in the town");
        assertEquals("林可欣", game.get(game.view(), "subtitle"));
        // The first part of the ending runs until the subtitle switches to 李玉儿; by then 林可欣 must
        // be gone from the party, the followers and the map.
        playStory(() -> WorldPlay.scene(game) == 10 && "李玉儿".equals(game.get(game.view(), "subtitle")));
        assertEquals(1, game.getInt("GameView", "partySize"), "林可欣 left the party");
        assertEquals(1, ((Vector<?>) game.get("GameView", "followers")).size());
        assertNull(WorldPlay.actor(game, "林可欣"), "and the map");
        // The rest runs until scene 4, where the menu state 100 marks the title.
        playStory(() -> WorldPlay.scene(game) == 4);
        assertTrue(seen.contains("ending caption"));
        assertEquals(100, MenuPlay.state(game), "back to the title");

        // A new game from there: the hero choice last on 林可欣, who has left, starts on the hero.
        game.press(GameHarness.FIRE);
        // Gives the new game's opening up to 180000 ms before the status menu opens.
        WorldPlay.playOn(game, 180000);
        MenuPlay.open(game, MenuPlay.STATUS);
        game.screenshot("target/screens/new-game-hero-choice.png");
        assertEquals(0, game.getInt(MenuPlay.menu(game), "heroIndex"));
    }
}

/*
 * Starts at the title, presses Enter through the opening until a message box with a timer appears,
 * then walks to the storyteller and checks each stage of his script through GameView fields: scene
 * number, typing index, page index and caption grey level. Scene 10 is the portrait dialog, 11 the
 * message box and 12 the caption, as the assertions name them. Each waitFor timeout bounds one
 * stage.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Talking: the opening's timed message closes by itself; Enter facing the storyteller runs his script: the
 * portrait dialog types its text, Enter finishes the line, Enter again turns the page, the last page goes
 * on to a message box that only a key closes, then a caption fades in and out, and the last page hands the
 * map back.
 */
class TalkingTest {
    private GameHarness game;

    /**
     * Reads an int field from the game's view object.
     */
    private int view(String field) {
        return game.getInt(game.view(), field);
    }

    @Test
    void timedMessageThenStorytellerDialogMessageBoxAndCaption() {
        game = GameHarness.toTitle();
        game.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> {
            int scene = WorldPlay.scene(game);
            // Stops on the first message box with a positive timer; any other dialog, message or
            // scene 60 is pressed through.
            if (scene == 11 && view("timerTarget") > 0) {
                return true;
            }
            if (scene == 10 || scene == 11 || scene == 60) {
                game.press(GameHarness.FIRE);
            }
            return false;
        }, 120000), "the opening's timed message");
        assertEquals(1500, view("timerTarget"));
        long opened = System.currentTimeMillis();
        game.press(GameHarness.FIRE);
        assertEquals(11, WorldPlay.scene(game), "a timed message ignores keys");
        assertTrue(GameHarness.waitFor(() -> WorldPlay.scene(game) != 11, 5000), "closes by its timer");
        // The 1200 ms bound checks that the box did not close at once, with 300 ms below the 1500
        // target as slack.
        assertTrue(System.currentTimeMillis() - opened >= 1200, "after about 1.5 s");
        WorldPlay.playOn(game, 60000);

        WorldPlay.walkTo(game, 9, 14);
        WorldPlay.walkUntilBlocked(game, GameHarness.LEFT);
        // Tile 6 at 16 pixels per tile puts the hero at x 96, one tile right of the storyteller on
        // tile 5.
        assertEquals(6 * 16, WorldPlay.x(game, WorldPlay.hero(game)), "right of the storyteller on (5,14)");
        game.press(GameHarness.FIRE);
        assertEquals(10, WorldPlay.scene(game), "Enter talks");
        assertEquals(3, game.getInt(WorldPlay.actor(game, "说书人"), "direction"), "he turns to the hero");
        assertEquals("说书人", game.get(game.view(), "subtitle"));
        assertNotNull(game.get(game.view(), "portrait"), "portrait");
        String[] lines = (String[]) game.get("GameView", "dialogLines");
        assertTrue(lines.length > 2, "more than one page");
        // Waiting for more than two further characters shows the text is still being typed.
        int typed = view("charIndex");
        assertTrue(GameHarness.waitFor(() -> view("charIndex") > typed + 2, 2000), "types its text");
        assertEquals(Boolean.FALSE, game.get(game.view(), "dialogDone"));
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, game.get(game.view(), "dialogDone"), "Enter finishes the page");
        assertEquals(0, view("dialogIndex"));
        game.screenshot("target/screens/talk-page1.png");
        game.press(GameHarness.FIRE);
        assertEquals(2, view("dialogIndex"), "Enter again turns the page");
        assertEquals(Boolean.FALSE, game.get(game.view(), "dialogDone"));
        // Each page holds two lines and dialogIndex steps by 2 per page; e.g. 5 lines give (5 + 1)
        // / 2 = 3 pages.
        int pages = (lines.length + 1) / 2;
        // Page 0 is already turned, so the loop starts at 1 and gives each remaining page one
        // Enter to finish typing and one to turn; the last turn leaves the dialog.
        for (int page = 1; page < pages; page++) {
            assertEquals(10, WorldPlay.scene(game));
            game.press(GameHarness.FIRE);
            game.press(GameHarness.FIRE);
        }

        assertEquals(11, WorldPlay.scene(game), "the last page goes on to the message box");
        // A timerTarget of 0 marks a box with no timer, unlike the opening's 1500.
        assertEquals(0, view("timerTarget"));
        game.screenshot("target/screens/talk-message.png");
        GameHarness.sleep(2000);
        assertEquals(11, WorldPlay.scene(game), "waits for a key");
        game.press(GameHarness.FIRE);

        assertTrue(game.waitScene(12, 2000), "caption");
        // textGrey climbs to 0xFFFFFF when the caption is fully in and is back at 0 once it has
        // gone.
        assertTrue(GameHarness.waitFor(() -> view("textGrey") == 0xFFFFFF, 5000), "fades in");
        game.screenshot("target/screens/talk-caption.png");
        assertTrue(GameHarness.waitFor(() -> WorldPlay.scene(game) != 12, 8000), "fades out");
        assertEquals(0, view("textGrey"));
        // The script passes through the map (18) on its way from the caption to the next line.
        assertTrue(game.waitScene(10, 2000), "his last words");
        // One Enter finishes the typing, the next closes the last page.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> WorldPlay.free(game), 2000), "back to walking");
    }
}

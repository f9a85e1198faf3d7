/*
 * Swaps the emulator's record store manager for one whose free space can be set to zero. It then
 * builds a state worth saving: 李玉儿 joined, quest 1 accepted, two of item 30 given and the hero
 * moved. The test saves to slot 1, changes that state, tries a save while the memory is full, and
 * then loads slot 1 twice, once in game and once from the title. Each load is compared with the
 * snapshot string taken right after the save. Slot 0 is never written, so both load screens must
 * refuse it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Save to a slot from the system menu, play on, load it from the system menu, quit to the title
 * and load it there: party, bag, gold, map, position, variables and quests come back as saved.
 * An empty slot is refused; a save that the full phone memory refuses keeps the slot's old save.
 */
class SaveLoadTest {
    /**
     * Set in the test; the helper methods read it.
     */
    private GameHarness game;

    /** The phone's record stores, which the test can fill up. */
    private static class Memory extends MemoryRecordStoreManager {
        /**
         * While true, every store reports 0 bytes available, so the game has to refuse the save;
         * while false, the normal in-memory behaviour applies.
         */
        boolean full;

        @Override
        public int getSizeAvailable(RecordStoreImpl store) {
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    /** What a save must bring back, as text. */
    private String snapshot() {
        // Flattens everything a save must restore into one string: hero position and facing,
        // camera, map, party ids, follower count, gold, bag, each script variable, and quest
        // progress with its entries. One assertEquals then compares all of it, and anything left
        // out of the string is not checked.
        Object hero = game.get("GameView", "hero");
        StringBuilder s = new StringBuilder("hero " + game.getInt(hero, "x") + "," + game.getInt(hero, "y") + ","
                + game.getInt(hero, "direction") + " camera " + game.getInt("GameView", "cameraX") + ","
                + game.getInt("GameView", "cameraY") + " map " + game.get("GameView", "mapFile") + " party");
        for (int i = 0; i < game.getInt("GameView", "partySize"); i++) {
            s.append(' ').append(game.getInt(MenuPlay.member(game, i), "id"));
        }
        s.append(" following ").append(((Vector<?>) game.get("GameView", "followers")).size());
        s.append(" gold ").append(game.call("Inventory", "getGold"));
        s.append(" bag ").append(Arrays.deepToString((short[][]) game.get("Inventory", "items")));
        // Variables are read by index up to variableCount, pairing the names array with the values
        // array.
        for (int i = 0; i < game.getInt("GameState", "variableCount"); i++) {
            s.append(' ').append(Array.get(game.get("GameState", "variableNames"), i)).append('=')
                    .append(Array.get(game.get("GameState", "variableValues"), i));
        }
        s.append(" quest ").append(game.getInt("MissionData", "progress"));
        for (Object entry : (Vector<?>) game.get("MissionData", "entries")) {
            s.append(' ').append(Arrays.toString((int[]) entry));
        }
        return s.toString();
    }

    /**
     * Presses DOWN until the system menu's row matches, then FIRE. Row 0 saves, 1 loads and 4
     * quits to the title.
     */
    private void pickSystem(int row) {
        while (game.getInt(MenuPlay.menu(game), "mainMenuIndex") != row) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    /**
     * Shared by the save list, the in-game load list and the title's load list, which all read
     * saveSlotIndex.
     */
    private void pickSlot(int slot) {
        while (game.getInt(MenuPlay.menu(game), "saveSlotIndex") != slot) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
    }

    /**
     * Loading runs scripts and waves the map in, so this allows up to 20 seconds to reach free
     * roam.
     */
    private void waitMap() {
        assertTrue(GameHarness.waitFor(() -> WorldPlay.free(game), 20000),
                "loaded onto the map");
    }

    @Test
    void saveLoadInGameAndFromTitle() {
        game = WorldPlay.newGame();
        // Installed before anything is saved, so both the save and both loads go through this
        // manager.
        Memory memory = new Memory();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(memory);
        MenuPlay.joinLiYuer(game);
        game.call("MissionData", "acceptMission", (short) 1);
        MenuPlay.give(game, 30, 2);
        // Moves the hero two tiles down and one right, so the saved position differs from the
        // start.
        game.press(GameHarness.DOWN, 2);
        game.press(GameHarness.RIGHT);

        MenuPlay.open(game, MenuPlay.SYSTEM);
        pickSystem(0);
        assertEquals(21, MenuPlay.state(game), "save slots");
        pickSlot(1);
        assertEquals(22, MenuPlay.state(game), "saved");
        assertEquals("酒馆", ((String[]) game.get("GameView", "saveNames"))[1], "slot named after the place");
        // A slot that has been written shows a date rather than the single space used for an empty
        // slot.
        assertNotEquals(" ", ((String[]) game.get("GameView", "saveInfos"))[1], "and dated");
        game.press(GameHarness.FIRE);
        assertTrue(game.waitScene(18, 5000));
        String saved = snapshot();

        // Moves the hero back and changes the gold and the bag. The assertNotEquals below proves
        // the snapshot sees these changes, so a matching snapshot after loading means the load
        // restored them.
        game.press(GameHarness.UP, 2);
        game.call("Inventory", "spendGold", -300);
        MenuPlay.give(game, 30, -2);
        assertNotEquals(saved, snapshot());

        memory.full = true;
        MenuPlay.open(game, MenuPlay.SYSTEM);
        pickSystem(0);
        pickSlot(1);
        // With no free space the screen stays on the slot list (21) instead of showing saved (22),
        // and slot 1 keeps its earlier save.
        assertEquals(21, MenuPlay.state(game), "the memory is full: not saved, the slots stay");
        memory.full = false;
        // F2 goes back from the slot list to the system menu, where row 1 opens the load slots.
        game.press(GameHarness.SOFT_RIGHT);
        pickSystem(1);
        assertEquals(23, MenuPlay.state(game), "load slots");
        pickSlot(0);
        assertEquals("无存档", game.get("MenuScreen", "messageText"), "empty slot refused");
        // FIRE dismisses the refusal, and the screen stays on the load list.
        game.press(GameHarness.FIRE);
        assertEquals(23, MenuPlay.state(game));
        // Slot 1 still holds the first save, because the full-memory attempt did not overwrite it.
        pickSlot(1);
        waitMap();
        assertEquals(saved, snapshot(), "loaded in the game");

        MenuPlay.open(game, MenuPlay.SYSTEM);
        // Row 4 asks to return to the title, and FIRE confirms it.
        pickSystem(4);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitScene(4, 5000), "title");
        // Title cursor 1 is the load entry; FIRE on it opens the title's own slot list (state
        // 101).
        while (game.getInt(game.view(), "titleCursor") != 1) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertEquals(101, MenuPlay.state(game), "the title's load slots");
        assertEquals("酒馆", ((String[]) game.get("GameView", "saveNames"))[1]);
        game.screenshot("target/screens/title-load.png");
        pickSlot(0);
        assertEquals("无存档", game.get("MenuScreen", "messageText"), "empty slot refused");
        game.press(GameHarness.FIRE);
        pickSlot(1);
        waitMap();
        assertEquals(saved, snapshot(), "loaded from the title");
    }
}

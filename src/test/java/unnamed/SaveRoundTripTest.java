/*
 * Builds a game whose saved fields all differ from a fresh start, snapshots them as text, saves to
 * slot 2 and checks that loading that slot gives back identical text. record() is the single
 * snapshot used both before the save and after the load, so a field it reads is compared and a
 * field it skips is not. Slot 2's title-screen name and date are cleared in memory and reread with
 * readSaveSlot, so they can only match if they come back from the stored slot.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** GameView.saveGame then startGame(true, slot): every field of the save record comes back; the title reads its name and date. */
class SaveRoundTripTest {
    /**
     * Set at the start of the test and read by record(), which has no other way to reach the
     * running game.
     */
    private GameHarness game;

    /** Every saved field as text: the three heroes whole, party, bag, gold, quests, variables, map, hero and camera. */
    private String record() {
        StringBuilder s = new StringBuilder();
        // Walks every unit in AllPlayer, not only party members, so a hero outside the party is
        // compared too.
        Object[] units = (Object[]) game.get("GameView", "AllPlayer");
        for (Object unit : units) {
            s.append(Arrays.toString((int[]) game.get(unit, "stats")))
                    .append(Arrays.toString((short[]) game.get(unit, "equipIds")));
            for (short[] skill : (short[][]) game.get(unit, "skills")) {
                // Only index 1 of each skill entry goes into the text, the level the test writes.
                s.append(skill[1]);
            }
            s.append('\n');
        }
        s.append("party");
        // partySize bounds the loop, so member slots past the party are not read.
        for (int i = 0; i < game.getInt("GameView", "partySize"); i++) {
            s.append(' ').append(game.getInt(MenuPlay.member(game, i), "id"));
        }
        s.append(Arrays.toString((String[]) game.get(game.view(), "partyNames")))
                .append(Arrays.toString((int[]) game.get(game.view(), "partySpriteIds")));
        s.append("\nbag ").append(Arrays.deepToString((short[][]) game.get("Inventory", "items")))
                .append(" gold ").append(game.call("Inventory", "getGold"))
                .append(" quest ").append(game.getInt("MissionData", "progress"));
        for (Object entry : (Vector<?>) game.get("MissionData", "entries")) {
            s.append(Arrays.toString((int[]) entry));
        }
        s.append("\nvars");
        // Elements are read through java.lang.reflect.Array because the arrays' element types are
        // not cast here; only the first variableCount entries count.
        for (int i = 0; i < game.getInt("GameState", "variableCount"); i++) {
            s.append(' ').append(Array.get(game.get("GameState", "variableNames"), i)).append('=')
                    .append(Array.get(game.get("GameState", "variableValues"), i));
        }
        Object hero = game.get("GameView", "hero");
        s.append("\nmap ").append(game.get(game.view(), "levelScript")).append(" hero ").append(game.getInt(hero, "x"))
                .append(',').append(game.getInt(hero, "y")).append(',').append(game.getInt(hero, "direction"))
                .append(" camera ").append(game.getInt("GameView", "cameraX")).append(',')
                .append(game.getInt("GameView", "cameraY")).append(" carry ").append(game.get("GameView", "carryMode"))
                .append(game.get("GameView", "carryUnlocked"));
        return s.toString();
    }

    @Test
    void everyFieldComesBack() {
        game = WorldPlay.newGame();
        Object gameState = game.get(game.view(), "gameState");
        // Two joins bring the party to three, matching the three units the loop below changes.
        game.call(gameState, "join", "林可欣");
        game.call(gameState, "join", "李玉儿");
        Object[] units = (Object[]) game.get("GameView", "AllPlayer");
        for (int i = 0; i < 3; i++) {
            int[] stats = (int[]) game.get(units[i], "stats");
            for (int j = 0; j < stats.length; j++) {
                // Each stat gets its own offset, e.g. hero 2's stat 3 grows by 1 + 3 + 200 = 204,
                // so a swap between heroes or stats changes the record.
                stats[j] += 1 + j + 100 * i;
            }
            short[] equip = (short[]) game.get(units[i], "equipIds");
            // Per hero, slot 0 gets 0, 8 or 9, slot 2 alternates 6, 7, 6 and slot 3 gets 69, 70 or
            // 71.
            equip[0] = (short) new int[] {0, 8, 9}[i];
            equip[2] = (short) (6 + i % 2);
            equip[3] = (short) (69 + i);
            short[][] skills = (short[][]) game.get(units[i], "skills");
            for (int j = 0; j < skills.length; j++) {
                // Skill levels cycle through 0 to 3 by (i + j) % 4, so neighbouring skills and
                // heroes differ.
                skills[j][1] = (short) ((i + j) % 4);
            }
        }
        MenuPlay.give(game, 21, 5);
        MenuPlay.give(game, 30, 7);
        MenuPlay.give(game, 72, 1);
        game.call("Inventory", "setMoney", 4321);
        game.call("MissionData", "acceptMission", (short) 1);
        ((int[]) ((Vector<?>) game.get("MissionData", "entries")).elementAt(0))[1] = 2;
        game.set("MissionData", "progress", 3);
        game.call("GameState", "setVariable", "quest1", 1);
        game.set("GameView", "carryUnlocked", true);
        // Three steps down and one left move the hero and turn him, so position and direction
        // differ from the start.
        game.press(GameHarness.DOWN, 3);
        game.press(GameHarness.LEFT);
        // The snapshot is taken before saving so it holds exactly what was written.
        String saved = record();

        game.call(game.view(), "saveGame", 2);
        String[] names = (String[]) game.get("GameView", "saveNames");
        String[] infos = (String[]) game.get("GameView", "saveInfos");
        String info = infos[2];
        // With the cached entries cleared, the next two asserts pass only if readSaveSlot reloads
        // them from slot 2.
        names[2] = infos[2] = null;
        game.call("GameView", "readSaveSlot", 2);
        assertEquals("酒馆", names[2], "the title reads the slot's name");
        assertEquals(info, infos[2], "and its date");
        // startGame(true, 2) loads slot 2; the comparison waits up to 20 s for scene 18 with mode
        // 5.
        game.call(game.view(), "startGame", true, 2);
        assertTrue(GameHarness.waitFor(() -> WorldPlay.scene(game) == 18 && game.getInt("GameState", "mode") == 5, 20000),
                "loaded");
        assertEquals(saved, record());
    }
}

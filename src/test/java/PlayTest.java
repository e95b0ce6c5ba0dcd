import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Issue 4, the game round. Each test writes a profile "ANN" (and what else it needs: a saved game,
 * the settings byte, a high-score table) into the record store of a first run, restarts the game
 * on it, goes through brand screens, title and profile chooser to the main menu with keys and
 * plays with keys from there. Sound is off (Glu-No-Sound), so no sound question comes first.
 */
public class PlayTest {
    static final int FIRE = Emu.FIRE, DOWN = Emu.DOWN, MENU = Emu.SOFT_RIGHT;

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object game() throws Exception {
        return Emu.get("GameCanvas.gameScreen");
    }

    static int num(String gameField) throws Exception {
        return ((Number) field(game(), gameField)).intValue();
    }

    static int gameState() throws Exception {
        return ((Number) Emu.get("GameData.gameState")).intValue();
    }

    static int level() throws Exception {
        return ((Number) Emu.get("GameData.currentLevel")).intValue();
    }

    static Object screen() throws Exception {
        return Emu.get("GameCanvas.currentScreen");
    }

    static String text(int i) throws Exception {
        return ((String[]) Emu.get("GameCanvas.texts"))[i];
    }

    static String box(String array, int i) throws Exception {
        return String.join(" ", (String[]) field(((Object[]) field(game(), array))[i], "lines"));
    }

    // ---- record store ------------------------------------------------------------------

    /** Starts with profile ANN and the given records (name, bytes, ...); ends in the main menu. */
    static void start(boolean fastestFinger, Object... records) throws Exception {
        Emu.start("Glu-No-Sound: true");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeUTF("ANN");
        out.writeUTF("");
        for (int i = 0; i < 13; i++) {
            out.writeInt(0); // twelve statistics, then avatar set 0
        }
        write("ukprofiles", bytes.toByteArray());
        write("settings", new byte[] {(byte) (fastestFinger ? 4 : 0)});
        for (int i = 0; i < records.length; i += 2) {
            write((String) records[i], (byte[]) records[i + 1]);
        }
        Emu.restart("Glu-No-Sound: true");
        start0();
    }

    static void write(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    static byte[] read(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** A saved game in saveProgress's layout. */
    static byte[] save(int level, int lives, int lifelineMask, int score, int elapsed) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeByte(lives);
        out.writeByte(lifelineMask);
        out.writeInt(score);
        out.writeInt(elapsed);
        out.writeUTF("builtin");
        return bytes.toByteArray();
    }

    // ---- menus -------------------------------------------------------------------------

    static boolean ready() throws Exception {
        Object s = screen();
        return s != null && s.getClass().getName().equals("MenuScreen") && ((Number) field(s, "state")).intValue() == 1;
    }

    static String title() throws Exception {
        return ((String[]) field(field(screen(), "titleItem"), "lines"))[0];
    }

    static int index(String entry) throws Exception {
        Object[] items = (Object[]) field(screen(), "items");
        for (int i = 0; i < items.length; i++) {
            if (((String[]) field(items[i], "lines"))[0].equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a menu with the entry, moves the cursor to it and selects it. */
    static void choose(String entry) throws Exception {
        Emu.waitFor("menu with " + entry, () -> ready() && index(entry) >= 0);
        Object menu = screen();
        while (((Number) field(menu, "cursor")).intValue() != index(entry)) {
            int at = ((Number) field(menu, "cursor")).intValue();
            Emu.key(DOWN);
            Emu.waitFor("cursor", () -> ((Number) field(menu, "cursor")).intValue() != at);
        }
        press(FIRE, menu);
    }

    /** Presses a key on a ready menu and waits for the menu to take it. */
    static void press(int key, Object menu) throws Exception {
        Emu.waitFor("menu", () -> screen() == menu && ready());
        Emu.key(key);
        Emu.waitFor("key taken", () -> screen() != menu || ((Number) field(menu, "state")).intValue() != 1);
    }

    /** Selects on a message screen with the title. */
    static void confirm(String title) throws Exception {
        Emu.waitFor(title, () -> ready() && title.equals(title()));
        press(FIRE, screen());
    }

    static List<String> entries() throws Exception {
        Object[] items = (Object[]) field(screen(), "items");
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = ((String[]) field(items[i], "lines"))[0];
        }
        return List.of(names);
    }

    // ---- playing -----------------------------------------------------------------------

    /** Waits until the question takes answers. */
    static void question() throws Exception {
        Emu.waitFor("question", () -> screen() == game() && gameState() == 2 && (Boolean) field(game(), "finishedFlag"));
    }

    static void newGameContinue() throws Exception {
        choose(text(25));
        choose(text(248));
        question();
    }

    /** Moves the selection to the answer in slot 0..3 and confirms it. */
    static void answer(int slot) throws Exception {
        while (num("selectedIndex") != slot + 5) {
            int at = num("selectedIndex");
            Emu.key(DOWN);
            Emu.waitFor("selection", () -> num("selectedIndex") != at);
        }
        Emu.key(FIRE);
        Emu.waitFor("answer taken", () -> gameState() != 2 || num("selectedIndex") != slot + 5);
    }

    static int rightSlot() throws Exception {
        return ((Number) field(field(game(), "currentChoice"), "answerIndex")).intValue();
    }

    static void openGameMenu() throws Exception {
        Emu.key(MENU);
        Emu.waitFor("in-game menu", () -> screen() == field(game(), "confirmMenu2") && ready());
    }

    /** Waits for the result, then the cheque, and leaves the cheque. */
    static void result() throws Exception {
        Emu.waitFor("result", () -> gameState() == 10 && num("frameDelay") == 0);
        Emu.key(FIRE);
        Emu.waitFor("cheque", () -> gameState() == 13 && (Boolean) field(game(), "hintShown"));
    }

    // ---- jobs --------------------------------------------------------------------------

    @Test
    public void newGameStartsAndASavedGameOffersContinueOrNew() throws Exception {
        start(true);
        choose(text(25));
        question();
        assertEquals(15, level());
        openGameMenu();
        choose(text(127));
        confirm(text(127));
        choose(text(25));
        Emu.waitFor("continue or new", () -> ready() && entries().equals(List.of(text(248), text(249))));
        choose(text(249));
        confirm(text(249)); // "Starting a new game deletes your saved game. Start anyway?"
        question();
        assertEquals(15, level());
        assertEquals(0, num("score"));
    }

    @Test
    public void fastestFingerJudgesTheOrderAgainstTheFile() throws Exception {
        start(true);
        choose(text(25));
        question();
        assertEquals(15, level());
        byte[] slots = (byte[]) field(game(), "choiceSlots");
        String[] file = ((String[]) Emu.get("LevelInfo.answers")).clone();
        for (int e = 0; e < 4; e++) {
            assertTrue(box("answerBoxes", slots[e]).endsWith(file[e]));
        }
        for (int e = 0; e < 4; e++) {
            answer(slots[e]);
        }
        Emu.waitFor("the ladder before the first question", () -> gameState() == 4);
        assertEquals(0, level());
        Emu.key(FIRE);
        question();
        assertEquals(0, level());
    }

    @Test
    public void questionsClimbTheLadderAndAreSaved() throws Exception {
        start(false);
        choose(text(25));
        question();
        assertEquals(0, level());
        Object choice = field(game(), "currentChoice");
        assertTrue(Files.readString(Path.of("src/main/data/questions/q0.txt")).contains("Q: " + field(choice, "question")));
        assertEquals(20000, num("totalTime"));
        Emu.waitFor("timer", () -> num("count2") < 19000);
        int first = num("selectedIndex");
        Emu.key(DOWN);
        Emu.waitFor("selection moves", () -> num("selectedIndex") == first + 1);
        answer(rightSlot());
        Emu.waitFor("reveal", () -> num("itemIndex") == 1);
        assertEquals(4, ((Number) field(((Object[]) field(game(), "answerBoxes"))[rightSlot()], "state")).intValue());
        Emu.waitFor("ladder", () -> gameState() == 4 && (Boolean) field(game(), "fiftyUsed"));
        assertEquals(1, level());
        assertEquals(100, num("score"));
        Emu.key(FIRE);
        question();
        assertEquals(1, level());
        assertEquals(1, read("uksaveANN")[0]);
        answer((rightSlot() + 1) % 4);
        Emu.waitFor("game over", () -> gameState() == 10);
        assertEquals(((String[]) Emu.get("GameData.levelNames"))[0], box("dialogBoxes", 0));
        assertEquals(null, read("uksaveANN"));
    }

    @Test
    public void resumeContinuesWithLevelScoreAndUsedLifelinesAndSavesTheSameRecord() throws Exception {
        byte[] saved = save(3, 2, 0b101, 300, 45000);
        start(true, "uksaveANN", saved);
        newGameContinue();
        assertEquals(3, level());
        assertEquals(300, num("score"));
        Object[] lifelines = (Object[]) field(game(), "lifelineIcons");
        assertEquals(0, ((Number) field(lifelines[0], "state")).intValue());
        assertEquals(2, ((Number) field(lifelines[1], "state")).intValue());
        assertEquals(0, ((Number) field(lifelines[2], "state")).intValue());
        // startLevel saves again at once: the record read back is written back unchanged.
        assertArrayEquals(saved, read("uksaveANN"));
    }

    @Test
    public void gameMenuResumesOpensSettingsAndHelpAndLeavesForTheMainMenu() throws Exception {
        start(true, "uksaveANN", save(1, 0, 7, 100, 0));
        newGameContinue();
        openGameMenu();
        assertEquals(List.of(text(24), text(17), text(18), text(127), text(21)), entries());
        choose(text(24));
        question();
        openGameMenu();
        choose(text(17));
        Emu.waitFor("settings", () -> ready() && title().equals(text(17)));
        press(MENU, screen());
        openGameMenu0();
        choose(text(18));
        Emu.waitFor("help", () -> ready() && title().equals(text(18)));
        press(MENU, screen());
        openGameMenu0();
        choose(text(127));
        confirm(text(127));
        Emu.waitFor("main menu", () -> screen() == Emu.get("GameData.mainMenu") && ready());
    }

    static void openGameMenu0() throws Exception {
        Emu.waitFor("in-game menu", () -> screen() == field(game(), "confirmMenu2") && ready());
    }

    @Test
    public void walkAwayShowsTheChequeAndSavesTheStatistics() throws Exception {
        start(false);
        choose(text(25));
        question();
        openGameMenu();
        choose(text(21));
        confirm(text(21)); // at the first question: nothing to divide by, nothing breaks
        Emu.waitFor("result", () -> gameState() == 10);
        assertEquals(1, ((int[]) Emu.get("NameEntry.scores"))[0]);
        write("uksaveANN", save(3, 0, 7, 300, 24000));
        Emu.restart("Glu-No-Sound: true");
        start0();
        newGameContinue();
        openGameMenu();
        choose(text(21));
        confirm(text(21));
        result();
        assertEquals(((String[]) Emu.get("GameData.levelNames"))[3], box("dialogBoxes", 0));
        int[] stats = new int[4];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("ukprofiles")));
        in.readInt();
        assertEquals("ANN", in.readUTF());
        in.readUTF();
        for (int i = 0; i < 4; i++) {
            stats[i] = in.readInt(); // games, total score, total won, (bests)
        }
        assertArrayEquals(new int[] {2, 300, 300, 0}, stats);
        assertEquals(300, ((int[]) Emu.get("NameEntry.bonuses"))[0]);
        assertEquals(8, ((int[]) Emu.get("NameEntry.steps"))[0]); // 24000 ms over 3 questions
    }

    /** Goes from a restart to the main menu. */
    static void start0() throws Exception {
        Emu.waitFor("brand screens", () -> ((Number) Emu.get("GameCanvas.state")).intValue() == 5);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("title", () -> ((Number) Emu.get("GameCanvas.state")).intValue() == 2);
        Emu.key(FIRE);
        Emu.waitFor("profile chooser", () -> screen() == Emu.get("GameData.menuButton") && ready());
        Emu.key(FIRE);
        Emu.waitFor("main menu", () -> screen() == Emu.get("GameData.mainMenu") && ready());
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Issue 4, the game round. Each test writes profile "ANN" (and a saved game, the settings byte or
 * a high-score table where it needs one) into the record store of a first run, restarts on it,
 * goes through brand screens, title and profile chooser to the main menu and plays with keys.
 * Glu-No-Sound skips the sound question; settings bit 2 turns the fastest-finger round on or off.
 */
public class PlayTest {
    static final int FIRE = Emu.FIRE, DOWN = Emu.DOWN, MENU = Emu.SOFT_RIGHT;

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int n(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    static Object game() throws Exception {
        return Emu.get("GameCanvas.gameScreen");
    }

    static int num(String gameField) throws Exception {
        return n(game(), gameField);
    }

    static int get(String name) throws Exception {
        return ((Number) Emu.get(name)).intValue();
    }

    static int state() throws Exception {
        return get("GameData.gameState");
    }

    static int level() throws Exception {
        return get("GameData.currentLevel");
    }

    static Object screen() throws Exception {
        return Emu.get("GameCanvas.currentScreen");
    }

    static String text(int i) throws Exception {
        return ((String[]) Emu.get("GameCanvas.texts"))[i];
    }

    static String lines(Object box) throws Exception {
        return String.join(" ", (String[]) field(box, "lines"));
    }

    static Object box(String array, int i) throws Exception {
        return ((Object[]) field(game(), array))[i];
    }

    static String levelName(int level) throws Exception {
        return ((String[]) Emu.get("GameData.levelNames"))[level];
    }

    /** Starts with profile ANN and the records given as name, bytes, ...; ends in the main menu. */
    static void start(boolean fastestFinger, Object... records) throws Exception {
        Emu.start("Glu-No-Sound: true");
        // selected slot, then slot 0: name, description, twelve statistics, avatar set
        write("ukprofiles", data(0, "ANN", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        write("settings", new byte[] {(byte) (fastestFinger ? 4 : 0)});
        for (int i = 0; i < records.length; i += 2) {
            write((String) records[i], (byte[]) records[i + 1]);
        }
        restart();
    }

    static void restart() throws Exception {
        Emu.restart("Glu-No-Sound: true");
        Emu.waitFor("brand screens", () -> get("GameCanvas.state") == 5);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("title", () -> get("GameCanvas.state") == 2);
        Emu.key(FIRE);
        showing("GameData.menuButton");
        Emu.key(FIRE);
        showing("GameData.mainMenu");
    }

    /** Writes a fresh store (none of them exists yet where the tests write). */
    static void showing(String menu) throws Exception {
        Emu.waitFor(menu, () -> screen() == Emu.get(menu) && ready());
    }

    static void write(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    static byte[] read(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Bytes as DataOutputStream writes them: Byte a byte, Integer an int, String its UTF. */
    static byte[] data(Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof Byte) {
                out.writeByte((Byte) v);
            } else if (v instanceof Integer) {
                out.writeInt((Integer) v);
            } else {
                out.writeUTF((String) v);
            }
        }
        return bytes.toByteArray();
    }

    /** A saved game in saveProgress's layout. */
    static byte[] save(int level, int lives, int lifelineMask, int score, int elapsed) throws Exception {
        return data((byte) level, (byte) lives, (byte) lifelineMask, score, elapsed, "builtin");
    }

    static boolean ready() throws Exception {
        Object s = screen();
        return s != null && s.getClass().getName().equals("MenuScreen") && n(s, "state") == 1;
    }

    static String title() throws Exception {
        return lines(field(screen(), "titleItem"));
    }

    static List<String> entries() throws Exception {
        Object[] items = (Object[]) field(screen(), "items");
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = ((String[]) field(items[i], "lines"))[0];
        }
        return List.of(names);
    }

    /** Moves a menu's cursor to the entry and selects it. */
    static void choose(String entry) throws Exception {
        Emu.waitFor("menu with " + entry, () -> ready() && entries().contains(entry));
        Object menu = screen();
        while (n(menu, "cursor") != entries().indexOf(entry)) {
            int at = n(menu, "cursor");
            Emu.key(DOWN);
            Emu.waitFor("cursor", () -> n(menu, "cursor") != at);
        }
        press(FIRE, menu);
    }

    /** Presses a key on a ready menu; the menu takes it. */
    static void press(int key, Object menu) throws Exception {
        Emu.waitFor("menu", () -> screen() == menu && ready());
        Emu.key(key);
        Emu.waitFor("key taken", () -> screen() != menu || n(menu, "state") != 1);
    }

    /** Selects on the message screen with the title. */
    static void confirm(String title) throws Exception {
        Emu.waitFor(title, () -> ready() && title.equals(title()));
        press(FIRE, screen());
    }

    /** Waits until the question takes answers. */
    static void question() throws Exception {
        Emu.waitFor("question", () -> screen() == game() && state() == 2 && (Boolean) field(game(), "finishedFlag"));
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
        Emu.waitFor("answer taken", () -> state() != 2 || num("selectedIndex") != slot + 5);
    }

    static int rightSlot() throws Exception {
        return n(field(game(), "currentChoice"), "answerIndex");
    }

    static void waitState(int s) throws Exception {
        Emu.waitFor("gameState " + s, () -> state() == s);
    }

    static void gameMenu(boolean open) throws Exception {
        if (open) {
            Emu.key(MENU);
        }
        Emu.waitFor("in-game menu", () -> screen() == field(game(), "confirmMenu2") && ready());
    }

    /** From the result to the cheque (name, date and amount drawn on it). */
    static void cheque() throws Exception {
        Emu.waitFor("result", () -> state() == 10 && num("frameDelay") == 0);
        Emu.key(FIRE);
        Emu.waitFor("cheque", () -> state() == 13 && (Boolean) field(game(), "hintShown"));
    }

    @Test
    public void newGameStartsAndASavedGameOffersContinueOrNew() throws Exception {
        start(true);
        choose(text(25));
        question();
        assertEquals(15, level());
        gameMenu(true);
        choose(text(127));
        confirm(text(127));
        choose(text(25));
        Emu.waitFor("continue or new", () -> ready() && entries().equals(List.of(text(248), text(249))));
        choose(text(249));
        confirm(text(249)); // starting anew deletes the saved game: start anyway?
        question();
        assertEquals(15, level());
        assertEquals(0, num("score"));
    }

    @Test
    public void fastestFingerJudgesTheOrderAgainstTheFile() throws Exception {
        start(true);
        choose(text(25));
        question();
        assertEquals(20000, num("totalTime"));
        byte[] slots = (byte[]) field(game(), "choiceSlots");
        String[] file = (String[]) Emu.get("LevelInfo.answers");
        for (int e = 0; e < 4; e++) {
            assertEquals(file[e], lines(box("answerBoxes", slots[e])));
        }
        for (int e = 0; e < 4; e++) {
            answer(slots[e]);
        }
        waitState(4); // the ladder, then the first question
        assertEquals(0, level());
    }

    @Test
    public void questionsComeFromTheLevelFileAndTheMarkedAnswerClimbsTheLadder() throws Exception {
        start(false);
        choose(text(25));
        question();
        assertEquals(20000, num("totalTime"));
        Emu.waitFor("timer", () -> num("count2") < 19000);
        int first = num("selectedIndex");
        Emu.key(DOWN);
        Emu.waitFor("selection moves", () -> num("selectedIndex") == first + 1);
        // The answer marked * in q0.txt for the question shown, found among the four boxes.
        List<String> file = Files.readAllLines(Path.of("src/main/data/questions/q0.txt"));
        int q = file.indexOf("Q: " + field(field(game(), "currentChoice"), "question"));
        int slot = -1;
        for (int k = 1; k <= 4; k++) {
            for (int b = 0; b < 4; b++) {
                slot = file.get(q + k).equals("A: *" + lines(box("answerBoxes", b))) ? b : slot;
            }
        }
        assertEquals(slot, rightSlot());
        answer(slot);
        Emu.waitFor("reveal", () -> num("itemIndex") == 1);
        assertEquals(4, n(box("answerBoxes", slot), "state"));
        waitState(4);
        assertTrue((Boolean) field(game(), "fiftyUsed")); // the ladder
        assertEquals(1, level());
        assertEquals(100, num("score"));
        Emu.key(FIRE);
        waitState(15);
        assertEquals(1, read("uksaveANN")[0]);
    }

    @Test
    public void resumeContinuesWithLevelScoreAndUsedLifelinesAndSavesTheSameRecord() throws Exception {
        byte[] saved = save(3, 2, 0b101, 300, 45000);
        start(true, "uksaveANN", saved);
        newGameContinue();
        assertEquals(3, level());
        assertEquals(300, num("score"));
        assertEquals(0, n(box("lifelineIcons", 0), "state"));
        assertEquals(2, n(box("lifelineIcons", 1), "state"));
        assertEquals(0, n(box("lifelineIcons", 2), "state"));
        // startLevel saves at once: the record read is written back unchanged.
        assertArrayEquals(saved, read("uksaveANN"));
    }

    @Test
    public void gameMenuResumesOpensSettingsAndHelpAndLeavesForTheMainMenu() throws Exception {
        start(true, "uksaveANN", save(1, 0, 7, 100, 0));
        newGameContinue();
        gameMenu(true);
        assertEquals(List.of(text(24), text(17), text(18), text(127), text(21)), entries());
        choose(text(24));
        question();
        gameMenu(true);
        choose(text(17));
        Emu.waitFor("settings", () -> ready() && title().equals(text(17)));
        press(MENU, screen());
        gameMenu(false);
        choose(text(18));
        Emu.waitFor("help", () -> ready() && title().equals(text(18)));
        press(MENU, screen());
        gameMenu(false);
        choose(text(127));
        confirm(text(127));
        showing("GameData.mainMenu");
    }

    @Test
    public void walkAwayShowsTheChequeAndSavesTheStatistics() throws Exception {
        start(false);
        choose(text(25));
        question();
        gameMenu(true);
        choose(text(21));
        confirm(text(21)); // at the first question: nothing to divide by, nothing breaks
        waitState(10);
        write("uksaveANN", save(3, 0, 7, 300, 24000));
        restart();
        newGameContinue();
        gameMenu(true);
        choose(text(21));
        confirm(text(21));
        cheque();
        assertEquals(levelName(3), lines(box("dialogBoxes", 0)));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("ukprofiles")));
        assertEquals("0ANN", in.readInt() + in.readUTF() + in.readUTF());
        assertEquals("2 0 300", in.readInt() + " " + in.readInt() + " " + in.readInt()); // games, best streak, won
        assertEquals(300, ((int[]) Emu.get("NameEntry.moves"))[0]); // total score
        assertEquals(300, ((int[]) Emu.get("NameEntry.bonuses"))[0]);
        assertEquals(8, ((int[]) Emu.get("NameEntry.steps"))[0]); // 24000 ms over 3 questions
    }

    @Test
    public void topPrizeCelebratesThenShowsTheResult() throws Exception {
        start(true, "uksaveANN", save(14, 0, 7, 500000, 0));
        newGameContinue();
        assertEquals(40000, num("totalTime"));
        answer(rightSlot());
        waitState(17);
        waitState(10);
        assertTrue((Boolean) field(game(), "flipped"));
        assertEquals(levelName(15), lines(box("dialogBoxes", 0)));
        assertEquals(1000000, num("score"));
    }

    @Test
    public void practiceHasTenSecondsNoLifelinesNoSaveThenOffersTheRealGame() throws Exception {
        start(false);
        choose(text(23));
        question();
        assertEquals(10000, num("totalTime"));
        assertEquals(text(219) + " 1", lines(field(game(), "backItem")));
        for (Object lifeline : (Object[]) field(game(), "lifelineIcons")) {
            assertEquals(2, n(lifeline, "state"));
        }
        Emu.waitFor("time to run out", () -> ready() && title().equals(text(225)));
        assertEquals(text(227), lines(((Object[]) field(screen(), "items"))[0]));
        assertNull(read("uksaveANN"));
        press(FIRE, screen());
        Emu.waitFor("the real game", () -> screen() == game() && state() != 0);
        assertFalse((Boolean) Emu.get("GameData.exitingFlag"));
    }

    @Test
    public void aWrongAnswerKeepsTheSafePrizeAndARankingScoreIsShownHighlighted() throws Exception {
        int[] table = {5000, 1000, 1000, 500, 0, 0, 0, 0, 0, 0};
        Object[] rows = new Object[31];
        for (int i = 0; i < 10; i++) {
            rows[3 * i] = 0; // prize
            rows[3 * i + 1] = table[i];
            rows[3 * i + 2] = "P" + i;
        }
        rows[30] = "";
        start(true, "uksaveANN", save(7, 0, 7, 4000, 0), "hiscore", data(rows));
        newGameContinue();
        assertEquals(30000, num("totalTime"));
        answer((rightSlot() + 1) % 4);
        waitState(10);
        assertEquals(5, level());
        assertEquals(1000, num("score"));
        assertEquals(levelName(5), lines(box("dialogBoxes", 0)));
        cheque();
        Emu.key(FIRE);
        Emu.waitFor("high scores", () -> ready() && title().equals(text(15)));
        // A tie goes below the older entries: rank 4 (its name, then its score), selected.
        assertEquals(List.of("P0", "5000", "P1", "1000", "P2", "1000", "ANN", "1000", "P3", "500"), entries().subList(0, 10));
        assertEquals(6, n(screen(), "cursor"));
        assertEquals(2, n(((Object[]) field(screen(), "items"))[6], "state"));
    }

    @Test
    public void questionsOfALevelDoNotRepeatUntilAllWereAsked() throws Exception {
        start(true, "uksaveANN", save(15, 0, 7, 0, 0));
        Set<String> asked = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            newGameContinue();
            asked.add((String) field(field(game(), "currentChoice"), "question"));
            gameMenu(true);
            choose(text(127));
            confirm(text(127));
        }
        assertEquals(4, asked.size()); // ff.txt has four
    }
}

/*
 * Plays the game round end to end on the emulator and checks the game's own fields, read by name
 * through Emu.get and Emu.field. Each test seeds record stores with start(), which writes them and
 * then restarts, so the run begins on those records. It then reaches the main menu and drives the
 * game with key presses. Small helpers wrap the field reads (gameState, currentLevel, a field of
 * the game screen) and the key sequences (choosing a row, confirming a titled message, stepping to
 * an answer slot). Each helper waits for the screen to settle before the next key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/**
 * The game round. Each test writes profile "ANN" (and a saved game, the settings byte or
 * a high-score table where it needs one) into the record store of a first run, restarts on it,
 * goes through brand screens, title and profile chooser to the main menu and plays with keys.
 * Glu-No-Sound skips the sound question; settings bit 2 turns the fastest-finger round on or off.
 */
public class PlayTest {
    /**
     * MENU is the right soft key: it opens the in-game menu and also leaves the settings and help
     * screens back to that menu.
     */
    static final int FIRE = Emu.FIRE, DOWN = Emu.DOWN, MENU = Emu.SOFT_RIGHT;

    static int intField(Object o, String name) throws Exception {
        // Going through Number accepts a byte, short, int or long field, so every caller can
        // compare against an int literal.
        return ((Number) Emu.field(o, name)).intValue();
    }

    static Object game() throws Exception {
        return Emu.get("GameCanvas.gameScreen");
    }

    static int num(String gameField) throws Exception {
        return intField(game(), gameField);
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

    static String lines(Object box) throws Exception {
        // A text box keeps its wrapped lines in an array; joining them with single spaces gives
        // back one comparable string.
        return String.join(" ", (String[]) Emu.field(box, "lines"));
    }

    static Object box(String array, int i) throws Exception {
        // Picks element i of an object-array field of the game screen, such as answerBoxes or
        // dialogBoxes.
        return ((Object[]) Emu.field(game(), array))[i];
    }

    static String levelName(int level) throws Exception {
        return ((String[]) Emu.get("GameData.levelNames"))[level];
    }

    /** Starts with profile ANN and the records given as name, bytes, ...; ends in the main menu. */
    static void start(boolean fastestFinger, Object... records) throws Exception {
        Emu.start("Glu-No-Sound: true");
        // records must alternate name and bytes; an odd count fails at records[i + 1].
        for (int i = 0; i < records.length; i += 2) {
            Emu.write((String) records[i], (byte[]) records[i + 1]);
        }
        // A profile among the records came first: the game reads record 1 only.
        Emu.write("ukprofiles", Emu.profile("ANN"));
        // Only the value 4 is ever written here, so every other settings bit starts at zero in
        // each test.
        Emu.write("settings", new byte[] {(byte) (fastestFinger ? 4 : 0)});
        // The restart is what lets the run pick up the records written above.
        restart();
    }

    static void restart() throws Exception {
        Emu.restart("Glu-No-Sound: true");
        Emu.toMainMenu();
    }

    /** A saved game in saveProgress's layout. */
    static byte[] save(int level, int lives, int lifelineMask, int score, int elapsed) throws Exception {
        // Level, lives and lifeline mask are cast to bytes, so values above 127 would wrap; for
        // example save(3, 2, 0b101, 300, 45000) is level 3, two lives, lifelines 0 and 2, 300
        // points and 45000 ms.
        return Emu.data((byte) level, (byte) lives, (byte) lifelineMask, score, elapsed, "builtin");
    }

    static String title() throws Exception {
        return lines(Emu.field(Emu.screen(), "titleItem"));
    }

    static List<String> entries() throws Exception {
        return Emu.rows(Emu.screen());
    }

    /** Selects on the message screen with the title. */
    static void confirm(String title) throws Exception {
        // Waiting for both readiness and the title keeps FIRE from landing on the screen that came
        // before the message.
        Emu.expect(title, () -> Emu.menuReady() && title.equals(title()));
        Emu.hit(FIRE);
    }

    /** Waits until the question takes answers. */
    static void question() throws Exception {
        Emu.expect("question", Emu::playing);
    }

    static void newGameContinue() throws Exception {
        // Two rows in turn: the first opens the offer for the saved game, the second takes it up,
        // then the first question is awaited.
        Emu.choose(Emu.text(25));
        Emu.choose(Emu.text(248));
        question();
    }

    /** Moves the selection to the answer in slot 0..3 and confirms it. */
    static void answer(int slot) throws Exception {
        // The four answers sit at selectedIndex 5 to 8, so slot 2 is reached when selectedIndex is
        // 7.
        while (num("selectedIndex") != slot + 5) {
            int at = num("selectedIndex");
            Emu.key(DOWN);
            // Waiting for the index to change means each loop reads a settled value before it
            // sends the next DOWN.
            Emu.waitFor("selection", () -> num("selectedIndex") != at);
        }
        Emu.key(FIRE);
        // The answer counts as taken once gameState leaves 2 or the selection leaves the slot.
        Emu.waitFor("answer taken", () -> state() != 2 || num("selectedIndex") != slot + 5);
    }

    static void waitState(int gameState) throws Exception {
        Emu.waitFor("gameState " + gameState, () -> state() == gameState);
    }

    static void gameMenu(boolean open) throws Exception {
        if (open) {
            Emu.key(MENU);
        }
        // Pass open as false when coming back from settings or help, where MENU has already been
        // pressed to return.
        Emu.waitFor("in-game menu", () -> Emu.screen() == Emu.field(game(), "inGameMenu") && Emu.menuReady());
    }

    /** From the result to the cheque (name, date and amount drawn on it). */
    static void cheque() throws Exception {
        // FIRE is sent only once frameDelay is back to 0 on the result state.
        Emu.waitFor("result", () -> state() == 10 && num("frameDelay") == 0);
        Emu.key(FIRE);
        Emu.waitFor("cheque", () -> state() == 13 && (Boolean) Emu.field(game(), "hintShown"));
    }

    @Test
    public void newGameStartsAndASavedGameOffersContinueOrNew() throws Exception {
        // With the fastest-finger bit on, a new game opens on level 15, the fastest-finger round.
        start(true);
        Emu.choose(Emu.text(25));
        question();
        assertEquals(15, level());
        gameMenu(true);
        Emu.choose(Emu.text(127));
        confirm(Emu.text(127));
        Emu.choose(Emu.text(25));
        // A saved game now exists, so the same main-menu row offers exactly these two rows.
        Emu.waitFor("continue or new", () -> Emu.menuReady() && entries().equals(List.of(Emu.text(248), Emu.text(249))));
        Emu.choose(Emu.text(249));
        confirm(Emu.text(249)); // starting anew deletes the saved game: start anyway?
        question();
        assertEquals(15, level());
        assertEquals(0, num("score"));
    }

    @Test
    public void fastestFingerJudgesTheOrderAgainstTheFile() throws Exception {
        start(true);
        Emu.choose(Emu.text(25));
        question();
        assertEquals(20000, num("totalTime"));
        // choiceSlots[i] is the box that shows the file's answer i, as the first loop checks;
        // pressing the boxes in that order enters the file's order.
        byte[] slots = (byte[]) Emu.field(game(), "choiceSlots");
        String[] file = (String[]) Emu.get("LevelInfo.answers");
        for (int i = 0; i < 4; i++) {
            assertEquals(file[i], lines(box("answerBoxes", slots[i])));
        }
        for (int i = 0; i < 4; i++) {
            answer(slots[i]);
        }
        // A correct order moves play on to level 0.
        waitState(4); // the ladder, then the first question
        assertEquals(0, level());
    }

    @Test
    public void aWrongOrderInTheFastestFingerRoundEndsTheGameWithNothing() throws Exception {
        start(true);
        Emu.choose(Emu.text(25));
        question();
        byte[] slots = (byte[]) Emu.field(game(), "choiceSlots");
        // Entering file answers 1 and 0 before 2 and 3 swaps only the first two, which is enough
        // to make the order wrong.
        for (int i : new int[] {1, 0, 2, 3}) {
            answer(slots[i]);
        }
        waitState(10);
        assertEquals(0, level());
        assertEquals(0, num("score"));
        // The result box shows level 0's name, the level of an empty-handed end.
        assertEquals(levelName(0), lines(box("dialogBoxes", 0)));
    }

    @Test
    public void questionsComeFromTheLevelFileAndTheMarkedAnswerClimbsTheLadder() throws Exception {
        // Without the fastest-finger bit, a new game starts straight at question level 0.
        start(false);
        Emu.choose(Emu.text(25));
        question();
        assertEquals(20000, num("totalTime"));
        // The timer must have dropped below 19000 ms, so it is counting down before any key is
        // pressed.
        Emu.waitFor("timer", () -> num("timeRemaining") < 19000);
        int first = num("selectedIndex");
        Emu.key(DOWN);
        Emu.waitFor("selection moves", () -> num("selectedIndex") == first + 1);
        // The answer marked * in q0.txt for the question shown, found among the four boxes.
        List<String> file = Files.readAllLines(Path.of("src/main/data/questions/q0.txt"));
        // In the file, a question's line is followed by its four answer lines, each written "A: "
        // and prefixed with * for the right one.
        int questionLine = file.indexOf("Q: " + Emu.field(Emu.field(game(), "currentQuestion"), "question"));
        int slot = -1;
        for (int k = 1; k <= 4; k++) {
            for (int b = 0; b < 4; b++) {
                // Every answer line is checked against every box; slot keeps its last match, and
                // stays -1 if the marked line matches no box, which then fails against
                // rightSlot().
                slot = file.get(questionLine + k).equals("A: *" + lines(box("answerBoxes", b))) ? b : slot;
            }
        }
        assertEquals(slot, Emu.rightSlot());
        answer(slot);
        Emu.waitFor("reveal", () -> num("itemIndex") == 1);
        // Once itemIndex reaches 1, the chosen box has state 4.
        assertEquals(4, intField(box("answerBoxes", slot), "state"));
        waitState(4);
        assertTrue((Boolean) Emu.field(game(), "ladderShown")); // the ladder
        assertEquals(1, level());
        // Climbing from level 0 to level 1 gives a score of 100.
        assertEquals(100, num("score"));
        Emu.key(FIRE);
        // gameState 15 comes before startLevel's save: wait for the record.
        Emu.expect("level 1 saved", () -> Emu.read("uksaveANN")[0] == 1);
    }

    /** Pixels of the ladder's gold in row y of the screen. */
    static int gold(BufferedImage screen, int y) {
        int n = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            // The alpha byte is masked off so only the colour is compared.
            n += (screen.getRGB(x, y) & 0xFFFFFF) == 0xF2BC0E ? 1 : 0;
        }
        return n;
    }

    static int barTop(BufferedImage screen) {
        int y = 0;
        // barTop returns the first row with at least 80 gold pixels, or height - 1 when no row
        // qualifies; that sentinel is what the wait below tests against.
        while (y < screen.getHeight() - 1 && gold(screen, y) < 80) {
            y++;
        }
        return y;
    }

    @Test
    public void theLadderBarLeavesTheRowBelowReadable() throws Exception {
        // Level 1 with score 100 and lifeline mask 7, so three lifeline bits are set.
        start(false, "uksaveANN", save(1, 0, 7, 100, 0));
        newGameContinue();
        answer(Emu.rightSlot());
        waitState(4);
        // Level 2's bar is the run of mostly gold rows; level 1's row below it still shows its
        // gold text on the dark ground.
        Emu.expect("the bar", () -> barTop(Emu.display()) < Emu.display().getHeight() - 1);
        BufferedImage screen = Emu.display();
        int top = barTop(screen);
        int bottom = top;
        // bottom grows while the next row is still mostly gold, ending on the bar's last row.
        while (gold(screen, bottom + 1) >= 80) {
            bottom++;
        }
        int text = 0;
        // Worked case: top 100 and a row height of 20 scan rows bottom + 1 up to 138, roughly the
        // rest of the ladder row below the bar.
        for (int y = bottom + 1; y < top - 1 + 2 * get("BaseCanvas.ladderRowHeight"); y++) {
            text += gold(screen, y);
        }
        assertTrue("level 1's text below the bar", text > 0);
    }

    @Test
    public void resumeContinuesWithLevelAndScoreAndSavesTheSameRecord() throws Exception {
        // Mask 0b101 leaves lifeline 1 used; 45000 ms have already elapsed.
        byte[] saved = save(3, 2, 0b101, 300, 45000);
        start(true, "uksaveANN", saved);
        newGameContinue();
        assertEquals(3, level());
        assertEquals(300, num("score"));
        // startLevel saves at once: the record read is written back unchanged.
        assertArrayEquals(saved, Emu.read("uksaveANN"));
    }

    @Test
    public void gameMenuResumesOpensSettingsAndHelpAndLeavesForTheMainMenu() throws Exception {
        start(true, "uksaveANN", save(1, 0, 7, 100, 0));
        newGameContinue();
        gameMenu(true);
        // The in-game menu holds exactly these five rows in this order.
        assertEquals(List.of(Emu.text(24), Emu.text(17), Emu.text(18), Emu.text(127), Emu.text(21)), entries());
        Emu.choose(Emu.text(24));
        question();
        gameMenu(true);
        Emu.choose(Emu.text(17));
        Emu.waitFor("settings", () -> Emu.menuReady() && title().equals(Emu.text(17)));
        Emu.hit(MENU);
        gameMenu(false);
        Emu.choose(Emu.text(18));
        Emu.waitFor("help", () -> Emu.menuReady() && title().equals(Emu.text(18)));
        Emu.hit(MENU);
        gameMenu(false);
        Emu.choose(Emu.text(127));
        confirm(Emu.text(127));
        // The last row confirmed drops the game and returns to the main menu.
        Emu.expect("the main menu", () -> Emu.on("GameData.mainMenu"));
    }

    @Test
    public void walkAwayShowsTheChequeAndSavesTheStatistics() throws Exception {
        // ANN has played for ten minutes before.
        start(false, "ukprofiles", Emu.data(0, "ANN", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 600000, 0, 0, 0));
        Emu.choose(Emu.text(25));
        question();
        gameMenu(true);
        Emu.choose(Emu.text(21));
        confirm(Emu.text(21)); // at the first question: nothing to divide by, nothing breaks
        waitState(10);
        // The second game is seeded after the first ends, so it resumes at level 3 with 300 points
        // after 24000 ms.
        Emu.write("uksaveANN", save(3, 0, 7, 300, 24000));
        restart();
        newGameContinue();
        gameMenu(true);
        Emu.choose(Emu.text(21));
        confirm(Emu.text(21));
        cheque();
        assertEquals(levelName(3), lines(box("dialogBoxes", 0)));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emu.read("ukprofiles")));
        // The record opens with an int and two UTF strings: 0, "ANN" and an empty string.
        assertEquals("0ANN", in.readInt() + in.readUTF() + in.readUTF());
        // Two games are counted: the one left at the first question and this one.
        assertEquals("2 0 300", in.readInt() + " " + in.readInt() + " " + in.readInt()); // games, best streak, won
        assertEquals(300, ((int[]) Emu.get("NameEntry.totalScores"))[0]); // total score
        assertEquals(300, ((int[]) Emu.get("NameEntry.topWins"))[0]);
        // 24000 ms over 3 questions gives 8000 ms each, held as 8.
        assertEquals(8, ((int[]) Emu.get("NameEntry.fastestAnswers"))[0]); // this game's 24000 ms over 3 questions
    }

    @Test
    public void topPrizeCelebratesThenShowsTheResult() throws Exception {
        // Level 14 at 500000 points is the last question before the top prize.
        start(true, "uksaveANN", save(14, 0, 7, 500000, 0));
        newGameContinue();
        // This question allows 40000 ms, twice the 20000 of the first level.
        assertEquals(40000, num("totalTime"));
        answer(Emu.rightSlot());
        // The celebration state 17 comes before the result state 10.
        waitState(17);
        waitState(10);
        assertTrue((Boolean) Emu.field(game(), "flipped"));
        // Winning shows level 15's name and a score of 1000000.
        assertEquals(levelName(15), lines(box("dialogBoxes", 0)));
        assertEquals(1000000, num("score"));
    }

    @Test
    public void practiceHasTenSecondsNoLifelinesNoSaveThenOffersTheRealGame() throws Exception {
        start(false);
        Emu.choose(Emu.text(23));
        question();
        // Practice allows 10000 ms instead of 20000.
        assertEquals(10000, num("totalTime"));
        assertEquals(Emu.text(219) + " 1", lines(Emu.field(game(), "practiceLabel")));
        for (Object lifeline : (Object[]) Emu.field(game(), "lifelineIcons")) {
            // State 2 on every lifeline icon marks each one as unusable in practice.
            assertEquals(2, intField(lifeline, "state"));
        }
        Emu.waitFor("time to run out", () -> Emu.menuReady() && title().equals(Emu.text(225)));
        assertEquals(Emu.text(227), lines(((Object[]) Emu.field(Emu.screen(), "items"))[0]));
        // Practice writes no saved game for ANN.
        assertNull(Emu.read("uksaveANN"));
        Emu.hit(FIRE);
        Emu.waitFor("the real game", () -> Emu.screen() == game() && state() != 0);
        // FIRE on the message starts the real game with practiceMode cleared.
        assertFalse((Boolean) Emu.get("GameData.practiceMode"));
    }

    @Test
    public void aWrongAnswerKeepsTheSafePrizeAndARankingScoreIsShownHighlighted() throws Exception {
        // Ten table scores high to low; rows holds prize, score and name for each, then a closing
        // empty string, 31 values in all.
        int[] table = {5000, 1000, 1000, 500, 0, 0, 0, 0, 0, 0};
        Object[] rows = new Object[31];
        for (int i = 0; i < 10; i++) {
            rows[3 * i] = 0; // prize
            rows[3 * i + 1] = table[i];
            rows[3 * i + 2] = "P" + i;
        }
        rows[30] = "";
        start(true, "uksaveANN", save(7, 0, 7, 4000, 0), "hiscore", Emu.data(rows));
        newGameContinue();
        assertEquals(30000, num("totalTime"));
        // Adding 1 modulo 4 always picks a slot other than the right one.
        answer((Emu.rightSlot() + 1) % 4);
        waitState(10);
        // A wrong answer at level 7 falls back to level 5 with its 1000 points.
        assertEquals(5, level());
        assertEquals(1000, num("score"));
        assertEquals(levelName(5), lines(box("dialogBoxes", 0)));
        cheque();
        Emu.key(FIRE);
        Emu.waitFor("high scores", () -> Emu.menuReady() && title().equals(Emu.text(15)));
        // A tie goes below the older entries: rank 4 (its name, then its score), selected.
        assertEquals(List.of("P0", "5000", "P1", "1000", "P2", "1000", "ANN", "1000", "P3", "500"), entries().subList(0, 10));
        // ANN's name is at index 6 of the list (P0, 5000, P1, 1000, P2, 1000, ANN), so the cursor
        // rests there.
        assertEquals(6, intField(Emu.screen(), "cursor"));
        assertEquals(2, intField(((Object[]) Emu.field(Emu.screen(), "items"))[6], "state"));
    }

    @Test
    public void questionsOfALevelDoNotRepeatUntilAllWereAsked() throws Exception {
        // Saved at level 15 with the fastest-finger bit on, each continue opens a fastest-finger
        // question.
        start(true, "uksaveANN", save(15, 0, 7, 0, 0));
        Set<String> asked = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            newGameContinue();
            // One question is collected per visit; leaving through the menu keeps the saved game,
            // so the next loop continues it.
            asked.add((String) Emu.field(Emu.field(game(), "currentQuestion"), "question"));
            gameMenu(true);
            Emu.choose(Emu.text(127));
            confirm(Emu.text(127));
        }
        assertEquals(4, asked.size()); // ff.txt has four
    }
}

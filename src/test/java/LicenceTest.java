/*
 * Drives the game through Emu to check what the licence and cheat properties change. toMainMenu
 * starts or restarts Main, optionally seeds the settings record, then reaches the main menu either
 * through the first stored profile or by creating a new profile typed with multi-tap keys. The
 * tests then type digit sequences or a cheat name and read game statics and screen pixels. Tests
 * that pass true for restart rely on record stores left by the earlier call in the same test.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Licence and trial checks stay in force; cheat and debug aids behind their property. */
public class LicenceTest {

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    static Object game() throws Exception {
        return Emu.get("GameCanvas.gameScreen");
    }

    static List<String> entries() throws Exception {
        return Emu.rows(Emu.screen());
    }

    /**
     * Starts the game (again, on the records of the last run, when restart) and goes to the main
     * menu: with a letter list through a new profile named by those multi-tap keys, else through
     * the first profile. firstQuestion: a phone that played before with the fastest-finger round
     * off, so games open on question 1.
     */
    static void toMainMenu(boolean restart, boolean firstQuestion, String[] letters, String... jad) throws Exception {
        // The extra slot appends Glu-No-Sound after the caller's lines; Emu drops any template
        // line with the same key, so every run here starts without sound.
        String[] props = Arrays.copyOf(jad, jad.length + 1);
        props[jad.length] = "Glu-No-Sound: true";
        if (restart) {
            Emu.restart(props);
        } else {
            Emu.start(props);
        }
        // The game reads the settings record only at startup, so after writing the one zero byte
        // Main must be restarted for it to take effect.
        if (firstQuestion) {
            Emu.write("settings", new byte[1]);
            Emu.restart(props);
        }
        if (letters == null) {
            Emu.toMainMenu();
            return;
        }
        Emu.toChooser();
        Emu.hit(Emu.FIRE);
        Emu.expect("avatar picker", () -> Emu.on("GameData.avatarMenu"));
        Emu.hit(Emu.FIRE);
        Emu.expect("name entry", () -> Emu.on("GameData.nameInputMenu"));
        // Each string holds the presses for one letter, and a char serves directly as its key
        // code. Waiting for the typed text to change confirms that each press landed.
        for (String letter : letters) {
            for (char k : letter.toCharArray()) {
                String before = typed();
                Emu.key(k);
                Emu.expect("letter typed", () -> !typed().equals(before));
            }
            // Until the repeat timer runs out, the next press would cycle the same letter instead
            // of starting a new one.
            Emu.expect("repeat time over", () -> num(Emu.get("SoftKeys.repeatTimer")) == 0);
        }
        Emu.key(Emu.SOFT_LEFT);
        Emu.expect("main menu", () -> Emu.on("GameData.mainMenu"));
    }

    /**
     * The characters typed so far in name entry, read from the game's buffer.
     */
    static String typed() throws Exception {
        return new String((char[]) Emu.get("SoftKeys.chars"));
    }

    /** From the main menu into the first question. */
    static void newGame() throws Exception {
        Emu.choose(Emu.text(25));
        question();
    }

    static void question() throws Exception {
        Emu.expect("question", Emu::playing);
    }

    /** Pixels of the debug overlay's red on the emulator's screen. */
    static int redPixels() throws Exception {
        BufferedImage img = Emu.display();
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The mask drops the alpha byte, so only fully saturated red counts: for example,
                // 0xFFFF0000 becomes 0xFF0000 and matches.
                n += (img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
            }
        }
        return n;
    }

    static void keys(String digits) throws Exception {
        for (char k : digits.toCharArray()) {
            Emu.key(k);
            // Emu.key waits on no game state, so a fixed pause spaces the presses of a sequence.
            Thread.sleep(100);
        }
    }

    @Test
    public void unlicensedMainMenuListsNewGameWithNoNoticeOrDisabledEntry() throws Exception {
        toMainMenu(false, false, new String[] {"2"});
        assertEquals(Emu.text(25), entries().get(0));
        assertFalse(entries().contains(Emu.text(254)));
        assertFalse(entries().contains(Emu.text(256)));
        assertTrue("first entry enabled", ((boolean[]) Emu.field(Emu.screen(), "optionEnabled"))[0]);
    }

    /** The about text of the about screen, opened from the main menu. */
    static String about() throws Exception {
        Emu.choose(Emu.text(19));
        Emu.expect("about", () -> Emu.menuReady() && entries().size() == 1);
        return String.join(" ", (String[]) Emu.field(((Object[]) Emu.field(Emu.screen(), "items"))[0], "lines"));
    }

    @Test
    public void debugSequenceOnlyWithThePropertyShowsOverlayAndAboutText() throws Exception {
        // The JAD's Glu-Cheats-Enable: false.
        toMainMenu(false, false, new String[] {"2"});
        // The sequence is typed on the main menu; with cheats disabled it must leave debug mode
        // off and draw nothing red.
        keys("1379");
        assertEquals(Boolean.FALSE, Emu.get("GameData.debugMode"));
        assertEquals(0, redPixels());
        assertFalse(about().contains("Debug"));
        // This restarts on the same stores, so null letters picks the profile created above, with
        // cheats enabled this time.
        toMainMenu(true, false, null, "Glu-Cheats-Enable: true");
        keys("1379");
        Emu.expect("overlay", () -> redPixels() > 50);
        assertEquals("DEBUG", Emu.get("Cheats.title"));
        assertEquals("level 0", ((String[]) Emu.get("Cheats.lines"))[2]);
        assertTrue(about().contains("Debug"));
    }

    @Test
    public void answerSequenceSelectsTheRightAnswerAndTheGameIsNotCounted() throws Exception {
        toMainMenu(false, true, new String[] {"2"});
        newGame();
        keys("1237890");
        // Answers occupy selection slots 5 to 8, so the correct answer in slot 2 shows up as 7.
        Emu.expect("right answer selected", () -> num(Emu.field(game(), "selectedIndex")) == Emu.rightSlot() + 5);
        assertEquals(Boolean.TRUE, Emu.field(game(), "cheatUsed"));
        Emu.key(Emu.FIRE);
        Emu.expect("the ladder", () -> num(Emu.get("GameData.gameState")) == 4);
        Emu.key(Emu.FIRE);
        question();
        Emu.key(Emu.SOFT_RIGHT);
        Emu.choose(Emu.text(21));
        Emu.expect("walk away?", () -> Emu.menuReady() && entries().size() == 1);
        Emu.hit(Emu.FIRE);
        // Waiting for frameDelay to reach 0 lets the result screen settle before the counters are
        // read.
        Emu.expect("result", () -> num(Emu.get("GameData.gameState")) == 10 && num(Emu.field(game(), "frameDelay")) == 0);
        // The score of 100 is kept, but because cheatUsed is set the game is not counted and no
        // high-score row is written.
        assertEquals("games played", 0, ((int[]) Emu.get("NameEntry.gamesPlayed"))[0]);
        assertEquals(100, num(Emu.field(game(), "score")));
        Emu.key(Emu.FIRE);
        Emu.expect("cheque", () -> num(Emu.get("GameData.gameState")) == 13 && (Boolean) Emu.field(game(), "hintShown"));
        Emu.key(Emu.FIRE);
        Emu.expect("the main menu, not the high scores", () -> Emu.on("GameData.mainMenu"));
        assertNull("no row in the table", Emu.read("hiscore"));
    }

    @Test
    public void cheatProfileSeesTheRightAnswerMarked() throws Exception {
        toMainMenu(false, true, new String[] {"222", "44", "33", "2", "8"});
        assertEquals("CHEAT", ((String[]) Emu.get("NameEntry.names"))[0]);
        newGame();
        Object[] boxes = (Object[]) Emu.field(game(), "answerBoxes");
        // Any slot other than the correct one works: if the correct answer is in slot 3, the other
        // is slot 0, titled "A".
        int other = (Emu.rightSlot() + 1) % 4;
        assertEquals("X", Emu.field(boxes[Emu.rightSlot()], "title"));
        assertEquals("" + (char) ('A' + other), Emu.field(boxes[other], "title"));
    }
}

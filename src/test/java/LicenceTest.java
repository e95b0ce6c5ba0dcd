import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Issue 7: licence and trial checks stay in force; cheat and debug aids behind their property. */
public class LicenceTest {

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    static Object game() throws Exception {
        return Emu.get("GameCanvas.gameScreen");
    }

    static Object screen() throws Exception {
        return Emu.get("GameCanvas.currentScreen");
    }

    static String text(int i) throws Exception {
        return ((String[]) Emu.get("GameCanvas.texts"))[i];
    }

    /** Waits until cond holds; a cond that throws (the game not there yet) does not hold. */
    static void expect(String what, Emu.Condition cond) throws Exception {
        Emu.waitFor(what, () -> {
            try {
                return cond.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    static boolean ready() throws Exception {
        Object s = screen();
        return s != null && s.getClass().getName().equals("MenuScreen") && num(field(s, "state")) == 1;
    }

    static List<String> entries() throws Exception {
        Object[] items = (Object[]) field(screen(), "items");
        String[] rows = new String[items.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((String[]) field(items[i], "lines"))[0];
        }
        return Arrays.asList(rows);
    }

    /** Presses a key on the ready menu and waits until the menu took it. */
    static void press(int key) throws Exception {
        expect("menu", () -> ready());
        Object menu = screen();
        Emu.key(key);
        expect("key taken", () -> screen() != menu || num(field(menu, "state")) != 1);
    }

    /** Waits for a menu with the entry, moves the cursor to it and selects it. */
    static void choose(String entry) throws Exception {
        expect("menu with " + entry, () -> ready() && entries().contains(entry));
        Object menu = screen();
        while (num(field(menu, "cursor")) != entries().indexOf(entry)) {
            int at = num(field(menu, "cursor"));
            Emu.key(Emu.DOWN);
            expect("cursor", () -> num(field(menu, "cursor")) != at);
        }
        press(Emu.FIRE);
    }

    /**
     * Starts the game (again, on the records of the last run, when restart) and goes to the main
     * menu: with a letter list through a new profile named by those multi-tap keys, else through
     * the first profile. firstQuestion: a phone that played before with the fastest-finger round
     * off, so games open on question 1.
     */
    static void toMainMenu(boolean restart, boolean firstQuestion, String[] letters, String... jad) throws Exception {
        String[] props = Arrays.copyOf(jad, jad.length + 1);
        props[jad.length] = "Glu-No-Sound: true";
        if (restart) {
            Emu.restart(props);
        } else {
            Emu.start(props);
        }
        if (firstQuestion) {
            // The game must be up: a run stopped before its loop starts would not end.
            expect("a brand screen", () -> Emu.get("GameCanvas.brandImage") != null);
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            rs.addRecord(new byte[1], 0, 1);
            rs.closeRecordStore();
            Emu.restart(props);
        }
        expect("a brand screen", () -> Emu.get("GameCanvas.brandImage") != null);
        Emu.key(Emu.SOFT_LEFT);
        expect("splash", () -> num(Emu.get("GameCanvas.state")) == 2);
        Emu.key(Emu.FIRE);
        expect("profile chooser", () -> screen() == Emu.get("GameData.menuButton") && ready());
        press(Emu.FIRE);
        if (letters != null) {
            expect("avatar picker", () -> screen() == Emu.get("GameData.avatarMenu") && ready());
            press(Emu.FIRE);
            expect("name entry", () -> screen() == Emu.get("GameData.questionMenu") && ready());
            for (String letter : letters) {
                for (char k : letter.toCharArray()) {
                    String before = typed();
                    Emu.key(k);
                    expect("letter typed", () -> !typed().equals(before));
                }
                expect("repeat time over", () -> num(Emu.get("SoftKeys.repeatTimer")) == 0);
            }
            Emu.key(Emu.SOFT_LEFT);
        }
        expect("main menu", () -> screen() == Emu.get("GameData.mainMenu") && ready());
    }

    static String typed() throws Exception {
        return new String((char[]) Emu.get("SoftKeys.chars"));
    }

    /** From the main menu into the first question. */
    static void newGame() throws Exception {
        choose(text(25));
        expect("question", () -> screen() == game() && num(Emu.get("GameData.gameState")) == 2
            && (Boolean) field(game(), "finishedFlag"));
    }

    static int rightSlot() throws Exception {
        return num(field(field(game(), "currentChoice"), "answerIndex"));
    }

    /** Pixels of the debug overlay's red on the emulator's screen. */
    static int redPixels() throws Exception {
        Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
        f.setAccessible(true);
        EmulatorContext c = (EmulatorContext) f.get(DeviceFactory.getDevice().getDeviceDisplay());
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                n += (img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
            }
        }
        return n;
    }

    static void keys(String digits) throws Exception {
        for (char k : digits.toCharArray()) {
            Emu.key(k);
            Thread.sleep(100);
        }
    }

    @Test
    public void unlicensedMainMenuListsNewGameWithNoNoticeOrDisabledEntry() throws Exception {
        toMainMenu(false, false, new String[] {"2"});
        assertEquals(text(25), entries().get(0));
        assertFalse(entries().contains(text(254)));
        assertFalse(entries().contains(text(256)));
        assertTrue("first entry enabled", ((boolean[]) field(screen(), "optionEnabled"))[0]);
    }

    @Test
    public void trialStaysClosedAfterARound() throws Exception {
        toMainMenu(false, false, new String[] {"2"});
        newGame();
        Emu.key(Emu.SOFT_RIGHT);
        choose(text(127));
        expect("leave the game?", () -> ready() && entries().size() == 1);
        press(Emu.FIRE);
        expect("main menu, no trial result", () -> screen() == Emu.get("GameData.mainMenu") && ready());
        choose(text(15));
        expect("high scores", () -> screen() == Emu.get("GameData.activeForm"));
        assertNull("the trial's result menu was never shown", Emu.get("Clock.resultMenu"));
    }

    /** The about text of the about screen, opened from the main menu. */
    static String about() throws Exception {
        choose(text(19));
        expect("about", () -> ready() && entries().size() == 1);
        return String.join(" ", (String[]) field(((Object[]) field(screen(), "items"))[0], "lines"));
    }

    @Test
    public void debugSequenceOnlyWithThePropertyShowsOverlayAndAboutText() throws Exception {
        // The JAD's Glu-Cheats-Enable: false.
        toMainMenu(false, false, new String[] {"2"});
        keys("1379");
        assertEquals(Boolean.FALSE, Emu.get("GameData.debugMode"));
        assertEquals(0, redPixels());
        assertFalse(about().contains("Debug"));
        toMainMenu(true, false, null, "Glu-Cheats-Enable: true");
        keys("1379");
        expect("overlay", () -> redPixels() > 50);
        assertEquals("DEBUG", Emu.get("Cheats.title"));
        assertEquals("level 0", ((String[]) Emu.get("Cheats.lines"))[2]);
        assertTrue(about().contains("Debug"));
    }

    @Test
    public void answerSequenceSelectsTheRightAnswerAndTheGameIsNotCounted() throws Exception {
        toMainMenu(false, true, new String[] {"2"});
        newGame();
        keys("1237890");
        expect("right answer selected", () -> num(field(game(), "selectedIndex")) == rightSlot() + 5);
        assertEquals(Boolean.TRUE, field(game(), "cheatUsed"));
        Emu.key(Emu.SOFT_RIGHT);
        choose(text(21));
        expect("walk away?", () -> ready() && entries().size() == 1);
        press(Emu.FIRE);
        expect("result", () -> num(Emu.get("GameData.gameState")) == 10);
        assertEquals("games played", 0, ((int[]) Emu.get("NameEntry.scores"))[0]);
    }

    @Test
    public void cheatProfileSeesTheRightAnswerMarked() throws Exception {
        toMainMenu(false, true, new String[] {"222", "44", "33", "2", "8"});
        assertEquals("CHEAT", ((String[]) Emu.get("NameEntry.names"))[0]);
        newGame();
        Object[] boxes = (Object[]) field(game(), "answerBoxes");
        int other = (rightSlot() + 1) % 4;
        assertEquals("X", field(boxes[rightSlot()], "title"));
        assertEquals("" + (char) ('A' + other), field(boxes[other], "title"));
    }
}

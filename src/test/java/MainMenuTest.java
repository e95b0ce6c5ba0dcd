import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The main menu's entries: about, help, high scores, settings, exit and upsell. boot() writes a
 * profiles record (slot 0 "ANNA") and a high-score table into the emulator's record store and
 * restarts Main on that store (Emu.restart keeps the stores, as a phone does). Tests reuse a game
 * left on the main menu; the name order only saves boots (the two that end the MIDlet last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static final List<String> shown = new CopyOnWriteArrayList<>();
    static boolean plain;

    static {
        // Headless MicroEmulator reports a MIDlet's platformRequest as an info message.
        Message.addListener((level, title, text, t) -> shown.add(String.valueOf(text)));
    }

    static Object game(String field) throws Exception {
        return Emu.field(Emu.get("GameCanvas.gameScreen"), field);
    }

    static Object[] items() throws Exception {
        return (Object[]) Emu.field(Emu.screen(), "items");
    }

    /** The first line of item i of the current menu. */
    static String line(int i) throws Exception {
        return Emu.rows(Emu.screen()).get(i);
    }

    /** The text of the current message screen, its wrapped lines joined by spaces. */
    static String message() throws Exception {
        return String.join(" ", (String[]) Emu.field(items()[0], "lines"));
    }

    /** High-score row i: item 2i holds the rank (caption) and name, item 2i + 1 the score. */
    static String row(int i) throws Exception {
        return Emu.field(items()[2 * i], "title") + " " + line(2 * i) + " " + Emu.field(items()[2 * i + 1], "title") + " " + line(2 * i + 1);
    }

    static boolean[] channels() throws Exception {
        return (boolean[]) Emu.get("BaseCanvas.enabledChannels");
    }

    static boolean atMainMenu() throws Exception {
        return Emu.screen() == Emu.get("GameData.mainMenu");
    }

    static boolean ended() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null || !m.getClass().getName().equals("Main");
    }

    /** Presses a key once the current menu takes keys, then waits for what it should do. */
    static void press(int code, String what, Emu.Condition done) throws Exception {
        Emu.expect("a menu taking keys", Emu::menuReady);
        Emu.hit(code);
        Emu.waitFor(what, done);
    }

    static void leave(int code) throws Exception {
        Object menu = Emu.screen();
        press(code, "another screen", () -> Emu.screen() != menu);
    }

    /** Moves the cursor of the current menu to the entry texts[t] and selects it. */
    static void choose(int textId) throws Exception {
        Emu.choose(Emu.text(textId));
    }

    /** The store that GameCanvas.saveProgress writes: not settings, hiscore or qqq, nor a uk store. */
    static String progressStore() throws Exception {
        for (String name : RecordStore.listRecordStores()) {
            if (!name.equals("settings") && !name.equals("hiscore") && !name.startsWith("uk") && !name.equals("qqq")) {
                return name;
            }
        }
        throw new AssertionError("no progress store");
    }

    static String[] jad;

    static void boot(String... jad) throws Exception {
        plain = false;
        MainMenuTest.jad = jad;
        Emu.start(jad);
        Emu.write("ukprofiles", Emu.profile("ANNA"));
        Object[] rows = new Object[31];
        for (int i = 0; i < 10; i++) {
            rows[3 * i] = 100 + i; // prize
            rows[3 * i + 1] = 1000 - 10 * i; // score
            rows[3 * i + 2] = "P" + i;
        }
        rows[30] = "P0";
        Emu.write("hiscore", Emu.data(rows));
        Emu.restart(jad);
        toMainMenu();
        plain = jad.length == 0;
    }

    /** From the start: "No" to sound, skip the brand screens and splash, choose "ANNA". */
    static void toMainMenu() throws Exception {
        Emu.expect("the sound question", () -> Emu.on("soundQuestionMenu"));
        Emu.hit(Emu.FIRE);
        Emu.toMainMenu();
    }

    /** The main menu of a booted game with sound off and vibration on; reuses one left there. */
    static void mainMenu() throws Exception {
        if (!plain || ended() || !atMainMenu() || channels()[0] || !channels()[1]) {
            boot();
        }
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        mainMenu();
        choose(19);
        assertTrue(Emu.screen() == game("aboutMenu"));
        assertTrue(message(), message().endsWith("Version 1.0.0"));
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void helpShowsTopicsWithTheirNumbersFilledInAndBackReturns() throws Exception {
        mainMenu();
        choose(18);
        Object help = Emu.screen();
        assertTrue(help == game("helpMenu"));
        for (int i = 0; i < 4; i++) {
            assertEquals(Emu.text(26 + i), line(i));
        }
        String[] filled = {"You have 3 lifelines to help you", "press 5 to lock it in", "You have 3 lifelines, each"};
        for (int i = 0; i < 3; i++) {
            choose(26 + i);
            assertFalse(message(), message().contains("%U"));
            assertTrue(message(), message().contains(filled[i]));
            leave(Emu.SOFT_RIGHT);
        }
        choose(29);
        assertEquals(Emu.text(113), message());
        leave(Emu.SOFT_RIGHT);
        assertTrue(Emu.screen() == help);
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void highScoresShowTheStoredRowsInBothFormsAndBackReturns() throws Exception {
        mainMenu();
        choose(15);
        assertTrue(Emu.screen() == Emu.get("GameData.activeForm"));
        assertEquals(Emu.text(15), ((String[]) Emu.field(Emu.field(Emu.screen(), "titleItem"), "lines"))[0]);
        // every 30 frames the score column switches to the prize form and back
        Emu.waitFor("the score form", () -> row(0).contains(Emu.text(186)));
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + " P" + i + " " + Emu.text(186) + " " + (1000 - 10 * i), row(i));
        }
        Emu.waitFor("the prize form", () -> row(0).contains(Emu.text(183)));
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + " P" + i + " " + Emu.text(183) + " " + Emu.text(52) + (100 + i), row(i));
        }
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void settingsFlipSoundAndVibrationButNeverBothOn() throws Exception {
        mainMenu();
        choose(17);
        assertTrue(Emu.screen() == Emu.get("GameData.settingsMenu"));
        assertEquals(Emu.text(30) + " " + Emu.text(35), line(0));
        assertEquals(Emu.text(32) + " " + Emu.text(34), line(1));
        press(Emu.FIRE, "sound on", () -> line(0).equals(Emu.text(30) + " " + Emu.text(34)));
        assertEquals("vibration went off", Emu.text(32) + " " + Emu.text(35), line(1));
        assertTrue(channels()[0] && !channels()[1]);
        Object menu = Emu.screen();
        press(Emu.DOWN, "the cursor on vibration", () -> (int) Emu.field(menu, "cursor") == 1);
        press(Emu.FIRE, "vibration on", () -> line(1).equals(Emu.text(32) + " " + Emu.text(34)));
        assertEquals("sound went off", Emu.text(30) + " " + Emu.text(35), line(0));
        assertTrue(!channels()[0] && channels()[1]);
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void settingsRecordIsSavedAndReadBackAfterARestart() throws Exception {
        mainMenu();
        choose(17);
        Object menu = Emu.screen();
        press(Emu.DOWN, "the cursor on vibration", () -> (int) Emu.field(menu, "cursor") == 1);
        press(Emu.FIRE, "vibration off", () -> line(1).equals(Emu.text(32) + " " + Emu.text(35)));
        // The line changes before the handler saves: wait for the record (none yet does not hold).
        Emu.expect("only channel 2 left on, saved", () -> Emu.read("settings")[0] == 4);
        leave(Emu.SOFT_RIGHT);
        Emu.restart(jad);
        toMainMenu();
        assertFalse("vibration read back off", channels()[1]);
        choose(17);
        assertEquals(Emu.text(32) + " " + Emu.text(35), line(1));
        leave(Emu.SOFT_RIGHT);
    }

    @Test
    public void theExitQuestionReturnsOnBackAndEndsOnYes() throws Exception {
        mainMenu();
        choose(20);
        assertEquals(Emu.text(99), message());
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
        String progress = progressStore();
        RecordStore.deleteRecordStore(progress);
        choose(20);
        press(Emu.FIRE, "the MIDlet to end", MainMenuTest::ended);
        assertEquals("progress saved: score, vibration, name", 7, Emu.read(progress).length);
    }

    @Test
    public void upsellEntryHandsItsUrlToThePlatform() throws Exception {
        boot("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://example.com/more");
        assertEquals(Emu.text(104), line(1));
        assertTrue((boolean) Emu.field(items()[1], "highlighted"));
        choose(104);
        assertEquals(Emu.text(105), message());
        shown.clear();
        press(Emu.FIRE, "the platform request", () -> String.join("", shown).contains("http://example.com/more"));
        Emu.waitFor("the MIDlet to end", MainMenuTest::ended);
    }
}

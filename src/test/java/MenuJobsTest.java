import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
 * The main-menu jobs (issue 6). boot() writes a profiles record (slot 0 "ANNA") and a high-score
 * table into the emulator's record store and restarts Main on that store (Emu.restart keeps the
 * stores, as a phone does). Tests reuse a game left on the main menu; the name order only saves
 * boots (the two that end the MIDlet last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final List<String> shown = new CopyOnWriteArrayList<>();
    static boolean plain;

    static {
        // Headless MicroEmulator reports a MIDlet's platformRequest as an info message.
        Message.addListener((level, title, text, t) -> shown.add(String.valueOf(text)));
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
    }

    static Object screen() throws Exception {
        return Emu.get("GameCanvas.currentScreen");
    }

    static Object game(String field) throws Exception {
        return get(Emu.get("GameCanvas.gameScreen"), field);
    }

    static String text(int i) throws Exception {
        return ((String[]) Emu.get("GameCanvas.texts"))[i];
    }

    static Object[] items() throws Exception {
        return (Object[]) get(screen(), "items");
    }

    /** The first line of item i of the current menu. */
    static String line(int i) throws Exception {
        return ((String[]) get(items()[i], "lines"))[0];
    }

    /** The text of the current message screen, its wrapped lines joined by spaces. */
    static String message() throws Exception {
        return String.join(" ", (String[]) get(items()[0], "lines"));
    }

    /** High-score row i: item 2i holds the rank (caption) and name, item 2i + 1 the score. */
    static String row(int i) throws Exception {
        return get(items()[2 * i], "title") + " " + line(2 * i) + " " + get(items()[2 * i + 1], "title") + " " + line(2 * i + 1);
    }

    static boolean[] channels() throws Exception {
        return (boolean[]) Emu.get("BaseCanvas.enabledChannels");
    }

    static boolean atMainMenu() throws Exception {
        return screen() == Emu.get("GameData.mainMenu");
    }

    static boolean ended() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null || !m.getClass().getName().equals("Main");
    }

    /** Presses a key once the current menu takes keys, then waits for what it should do. */
    static void press(int code, String what, Emu.Condition done) throws Exception {
        Emu.waitFor("a menu taking keys", () -> screen() != null && screen().getClass().getName().equals("MenuScreen")
                && ((Number) get(screen(), "state")).intValue() == 1);
        Emu.key(code);
        Emu.waitFor(what, done);
    }

    static void leave(int code) throws Exception {
        Object menu = screen();
        press(code, "another screen", () -> screen() != menu);
    }

    /** Moves the cursor of the current menu to the entry texts[t] and selects it. */
    static void choose(int t) throws Exception {
        Object menu = screen();
        int target = 0;
        while (!line(target).equals(text(t))) {
            target++;
        }
        while ((int) get(menu, "cursor") != target) {
            int from = (int) get(menu, "cursor");
            press(Emu.DOWN, "the cursor to move", () -> (int) get(menu, "cursor") != from);
        }
        leave(Emu.FIRE);
    }

    static void put(String store, ByteArrayOutputStream data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(data.toByteArray(), 0, data.size());
        rs.closeRecordStore();
    }

    /** The store that GameCanvas.saveProgress writes: the one the other jobs don't name. */
    static String progressStore() throws Exception {
        for (String name : RecordStore.listRecordStores()) {
            if (!name.equals("settings") && !name.equals("hiscore") && !name.startsWith("uk") && !name.equals("qqq")) {
                return name;
            }
        }
        throw new AssertionError("no progress store");
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Ends a running Main as the phone does: destroyApp, then its loop calls notifyDestroyed. */
    static void stop() throws Exception {
        if (!ended()) {
            Emu.waitFor("the game loop", () -> Emu.get("GameCanvas.texts") != null);
            Method destroy = MIDlet.class.getDeclaredMethod("destroyApp", boolean.class);
            destroy.setAccessible(true);
            destroy.invoke(MIDletBridge.getCurrentMIDlet(), true);
            Emu.waitFor("the launcher", MenuJobsTest::ended);
        }
    }

    /** Ends Main and starts it anew on the same record store (new class loader, fresh statics). */
    static void restart() throws Exception {
        stop();
        Emu.restart(jad);
    }

    static String[] jad;

    static void boot(String... jad) throws Exception {
        plain = false;
        stop();
        MenuJobsTest.jad = jad;
        Emu.start(jad);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeUTF("ANNA");
        out.writeUTF("");
        for (int i = 0; i < 14; i++) {
            out.writeInt(0); // thirteen statistics, then preset avatar 0
        }
        put("ukprofiles", bytes);
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        for (int i = 0; i < 10; i++) {
            out.writeInt(100 + i); // prize
            out.writeInt(1000 - 10 * i); // score
            out.writeUTF("P" + i);
        }
        out.writeUTF("P0");
        put("hiscore", bytes);
        restart();
        toMainMenu();
        plain = jad.length == 0;
    }

    /** From the start: "No" to sound, skip the brand screens and splash, choose "ANNA". */
    static void toMainMenu() throws Exception {
        Emu.waitFor("the sound question", () -> screen() != null && screen() == game("introMenu"));
        press(Emu.FIRE, "the brand screens", () -> (int) Emu.get("GameCanvas.state") == 5);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("the splash", () -> (int) Emu.get("GameCanvas.state") == 2);
        Emu.key(Emu.FIRE);
        Emu.waitFor("the profile chooser", () -> screen() == Emu.get("GameData.menuButton"));
        leave(Emu.FIRE);
        Emu.waitFor("the main menu", MenuJobsTest::atMainMenu);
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
        assertTrue(screen() == game("aboutMenu"));
        assertTrue(message(), message().endsWith("Version 1.0.0"));
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void helpShowsATopicAndBackReturns() throws Exception {
        mainMenu();
        choose(18);
        Object help = screen();
        assertTrue(help == game("helpMenu"));
        for (int i = 0; i < 4; i++) {
            assertEquals(text(26 + i), line(i));
        }
        choose(29);
        assertEquals(text(113), message());
        leave(Emu.SOFT_RIGHT);
        assertTrue(screen() == help);
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void helpTextsHaveTheirNumbersFilledIn() throws Exception {
        mainMenu();
        choose(18);
        String[] filled = {"You have 3 lifelines to help you", "press 5 to lock it in", "You have 3 lifelines, each"};
        for (int i = 0; i < 3; i++) {
            choose(26 + i);
            assertFalse(message(), message().contains("%U"));
            assertTrue(message(), message().contains(filled[i]));
            leave(Emu.SOFT_RIGHT);
        }
        leave(Emu.SOFT_RIGHT);
    }

    @Test
    public void highScoreTableKeepsTheStoredOrderInBothForms() throws Exception {
        mainMenu();
        choose(15);
        // every 30 frames the score column switches to the prize form and back
        Emu.waitFor("the prize form", () -> row(0).contains(text(183)));
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + " P" + i + " " + text(183) + " " + text(52) + (100 + i), row(i));
        }
        leave(Emu.SOFT_RIGHT);
    }

    @Test
    public void highScoresShowTheStoredRowsAndBackReturns() throws Exception {
        mainMenu();
        choose(15);
        assertTrue(screen() == Emu.get("GameData.activeForm"));
        assertEquals(text(15), ((String[]) get(get(screen(), "titleItem"), "lines"))[0]);
        Emu.waitFor("the score form", () -> row(0).contains(text(186)));
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + " P" + i + " " + text(186) + " " + (1000 - 10 * i), row(i));
        }
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void settingsFlipSoundAndVibrationButNeverBothOn() throws Exception {
        mainMenu();
        choose(17);
        assertTrue(screen() == Emu.get("GameData.settingsMenu"));
        assertEquals(text(30) + " " + text(35), line(0));
        assertEquals(text(32) + " " + text(34), line(1));
        press(Emu.FIRE, "sound on", () -> line(0).equals(text(30) + " " + text(34)));
        assertEquals("vibration went off", text(32) + " " + text(35), line(1));
        assertTrue(channels()[0] && !channels()[1]);
        Object menu = screen();
        press(Emu.DOWN, "the cursor on vibration", () -> (int) get(menu, "cursor") == 1);
        press(Emu.FIRE, "vibration on", () -> line(1).equals(text(32) + " " + text(34)));
        assertEquals("sound went off", text(30) + " " + text(35), line(0));
        assertTrue(!channels()[0] && channels()[1]);
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
    }

    @Test
    public void settingsRecordIsSavedAndReadBackAfterARestart() throws Exception {
        mainMenu();
        choose(17);
        Object menu = screen();
        press(Emu.DOWN, "the cursor on vibration", () -> (int) get(menu, "cursor") == 1);
        press(Emu.FIRE, "vibration off", () -> line(1).equals(text(32) + " " + text(35)));
        assertEquals("only channel 2 left on", 4, record("settings")[0]);
        leave(Emu.SOFT_RIGHT);
        restart();
        toMainMenu();
        assertFalse("vibration read back off", channels()[1]);
        choose(17);
        assertEquals(text(32) + " " + text(35), line(1));
        leave(Emu.SOFT_RIGHT);
    }

    @Test
    public void theExitQuestionReturnsOnBackAndEndsOnYes() throws Exception {
        mainMenu();
        choose(20);
        assertEquals(text(99), message());
        leave(Emu.SOFT_RIGHT);
        assertTrue(atMainMenu());
        String progress = progressStore();
        RecordStore.deleteRecordStore(progress);
        choose(20);
        press(Emu.FIRE, "the MIDlet to end", MenuJobsTest::ended);
        assertEquals("progress saved: score, vibration, name", 7, record(progress).length);
    }

    @Test
    public void upsellEntryHandsItsUrlToThePlatform() throws Exception {
        boot("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://example.com/more");
        assertEquals(text(104), line(1));
        assertTrue((boolean) get(items()[1], "highlighted"));
        choose(104);
        assertEquals(text(105), message());
        shown.clear();
        press(Emu.FIRE, "the platform request", () -> String.join("", shown).contains("http://example.com/more"));
        Emu.waitFor("the MIDlet to end", MenuJobsTest::ended);
    }
}

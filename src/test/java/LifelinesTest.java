import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Lifelines: 50:50, phone a friend, ask the audience, the extra lifeline, and their state across a
 * saved game. Each test starts with a profile in the record stores and the fastest-finger round
 * off in the settings record, as an earlier session leaves them, and starts a new game from the
 * main menu. The extra lifeline is switched on by texts[6] to [8] only, so its tests start with a
 * texts file of their own (Glu-Locale "t4a": kind 0 from level 1, "t4b": kind 1), made from
 * lang.dat.
 */
public class LifelinesTest {

    static final String[] KIND0 = {"Glu-No-Sound: true", "Glu-Locale: t4a"};
    static final String[] KIND1 = {"Glu-No-Sound: true", "Glu-Locale: t4b"};
    static final String[] PLAIN = {"Glu-No-Sound: true"};

    static Object get(String name) throws Exception {
        return Emu.get(name);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object game(String name) throws Exception {
        return field(get("GameCanvas.gameScreen"), name);
    }

    /** A lifeline icon's state: 0 available, 1 highlighted, 2 used, 3 not yet available. */
    static int icon(int slot) throws Exception {
        return (Integer) field(((Object[]) game("lifelineIcons"))[slot], "state");
    }

    static Object answer(int i) throws Exception {
        return ((Object[]) game("answerBoxes"))[i];
    }

    static String title(int i) throws Exception {
        return (String) field(answer(i), "title");
    }

    static int correct() throws Exception {
        return (Integer) field(game("currentChoice"), "answerIndex");
    }

    static int[] shares() throws Exception {
        return (int[]) game("playerScores");
    }

    static String text(int n) throws Exception {
        return ((String[]) get("GameCanvas.texts"))[n];
    }

    static String shown(Object box) throws Exception {
        return String.join(" ", (String[]) field(box, "lines"));
    }

    /** Waits until cond holds; a cond that throws (the game not yet there) does not hold. */
    static void expect(String what, Emu.Condition cond) throws Exception {
        Emu.waitFor(what, () -> {
            try {
                return cond.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A screen: "Class.field" for a static one, else a field of the game screen. */
    static Object screen(String name) throws Exception {
        return name.contains(".") ? get(name) : game(name);
    }

    static boolean on(String name) throws Exception {
        Object s = get("GameCanvas.currentScreen");
        return s != null && s == screen(name) && (Byte) field(s, "state") == 1;
    }

    /** Presses and releases a key, waiting for the game to see each. */
    static void hit(int code) throws Exception {
        Emu.press(code);
        expect("key down", () -> (Integer) get("GameCanvas.heldKeys") != 0);
        Emu.release(code);
        expect("key up", () -> (Integer) get("GameCanvas.heldKeys") == 0);
    }

    /** Presses a key and waits until it is taken. */
    static void key(int code) throws Exception {
        hit(code);
        expect("key taken", () -> (Integer) get("GameCanvas.pendingKeys") == 0);
    }

    /** On a menu: moves down to the row and chooses it. */
    static void choose(String menu, String row) throws Exception {
        expect(menu, () -> on(menu));
        Object m = screen(menu);
        while (!((String[]) field(((Object[]) field(m, "items"))[(Integer) field(m, "cursor")], "lines"))[0].equals(row)) {
            key(Emu.DOWN);
        }
        key(Emu.FIRE);
    }

    static byte gameState() throws Exception {
        return (Byte) get("GameData.gameState");
    }

    /** True while the round takes the player's keys. */
    static boolean playing() throws Exception {
        return gameState() == 2 && (Boolean) get("GameData.finishedFlag")
            && get("GameCanvas.currentScreen") == get("GameCanvas.gameScreen");
    }

    /** Moves the selection down to slot 0..3 (lifelines) or 5..8 (answers) and confirms it. */
    static void confirm(int slot) throws Exception {
        expect("play", LifelinesTest::playing);
        while ((Integer) game("selectedIndex") != slot) {
            key(Emu.DOWN);
        }
        key(Emu.FIRE);
        expect("confirmed", () -> !(Boolean) game("animating"));
    }

    /** From a start to the main menu, through the brand screens, splash and profile chooser. */
    static void toMainMenu(String... jad) throws Exception {
        Emu.restart(jad);
        expect("a brand screen", () -> get("GameCanvas.brandImage") != null);
        Emu.key(Emu.SOFT_LEFT);
        expect("splash", () -> (Integer) get("GameCanvas.state") == 2);
        Emu.key(Emu.FIRE);
        expect("profile chooser", () -> on("GameData.menuButton"));
        key(Emu.FIRE);
    }

    /** Starts with profile ANN and the fastest-finger round off, and starts a new game. */
    static void newGame(String... jad) throws Exception {
        Emu.start(jad);
        // Once the game runs, as a restart before its loop has begun would not end it.
        expect("a brand screen", () -> get("GameCanvas.brandImage") != null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeUTF("ANN");
        out.writeUTF("");
        for (int i = 0; i < 13; i++) {
            out.writeInt(0);
        }
        write("ukprofiles", bytes.toByteArray());
        write("settings", new byte[] {0});
        toMainMenu(jad);
        choose("GameData.mainMenu", "New Game");
        expect("the first question", LifelinesTest::playing);
    }

    static void write(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    @BeforeClass
    public static void writeTexts() throws Exception {
        texts("t4a", "0", "1");
        texts("t4b", "1", "5");
    }

    /** Writes target/classes/NAME.dat: lang.dat with the extra lifeline on, of the kind and level. */
    static void texts(String name, String kind, String level) throws Exception {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(Path.of("target/classes/lang.dat")));
             DataOutputStream out = new DataOutputStream(Files.newOutputStream(Path.of("target/classes/" + name + ".dat")))) {
            int n = in.readInt();
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                String s = in.readUTF();
                out.writeUTF(i == 6 ? "1" : i == 7 ? kind : i == 8 ? level : s);
            }
        }
    }

    @AfterClass
    public static void removeTexts() throws Exception {
        Files.deleteIfExists(Path.of("target/classes/t4a.dat"));
        Files.deleteIfExists(Path.of("target/classes/t4b.dat"));
    }

    @After
    public void stop() throws Exception {
        end();
    }

    /** Ends the run as the game ends itself, so the stores are left alone for the next start. */
    static void end() throws Exception {
        Object run = MIDletBridge.getCurrentMIDlet();
        run.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField("running").set(null, false);
        Emu.waitFor("the run to end", () -> MIDletBridge.getCurrentMIDlet() != run);
    }

    @Test
    public void fiftyFiftyTakesTwoWrongAnswersAwayOnceAndNeverTheCorrectOne() throws Exception {
        newGame(PLAIN);
        confirm(0);
        assertEquals("used", 2, icon(0));
        assertNotNull("the correct answer stays", title(correct()));
        int left = 0;
        for (int i = 0; i < 4; i++) {
            left += title(i) != null ? 1 : 0;
        }
        assertEquals(2, left);
        // Chosen again, the used lifeline does nothing.
        key(Emu.FIRE);
        expect("confirmed", () -> !(Boolean) game("animating"));
        assertEquals(2, icon(0));
        assertTrue(playing());
        // The audience's shares of the two answers taken away go to the correct one.
        confirm(2);
        expect("the poll", () -> (Boolean) game("paused"));
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += shares()[i];
            if (title(i) == null) {
                assertEquals(0, shares()[i]);
            }
        }
        assertEquals(100, sum);
    }

    @Test
    public void phoneAFriendChoosesAFriendAndShowsTheirAnswerOnce() throws Exception {
        newGame(PLAIN);
        confirm(1);
        expect("the friends", () -> on("confirmAlert"));
        byte[] friends = (byte[]) game("mapData");
        Object alert = game("confirmAlert");
        assertTrue("portrait", (Boolean) field(alert, "infoMode") && get("GameCanvas.cornerIcons") != null);
        assertEquals(text(194 + friends[0]), shown(((Object[]) field(alert, "items"))[0]));
        key(Emu.RIGHT);
        expect("the next friend", () -> on("confirmAlert") && (Integer) game("chosenIndex") == 1);
        assertEquals(text(194 + friends[1]), shown(((Object[]) field(game("confirmAlert"), "items"))[0]));
        assertEquals("not used before the call", 1, icon(1));
        key(Emu.FIRE);
        expect("the call", () -> gameState() == 6 && shown(game("questionBox")).equals(text(193)));
        assertEquals(2, icon(1));
        expect("the friend's answer", () -> (Integer) game("itemIndex") == 2);
        int said = (Integer) get("GameData.lastKey");
        assertNotNull(title(said));
        expect("marked", () -> (Byte) field(answer(said), "state") == 9);
    }

    @Test
    public void theAudienceVotesForTheCorrectAnswerAsTheTablesSay() throws Exception {
        newGame(PLAIN);
        confirm(2);
        expect("the vote", () -> gameState() == 6);
        assertEquals(text(47), shown(game("questionBox")));
        assertEquals(2, icon(2));
        expect("the chart", () -> (Boolean) game("paused"));
        int[] shares = shares();
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += shares[i];
            if (i != correct()) {
                // Level 0 takes the first group: 85, 10 and 5, with up to 10 moved.
                assertTrue(shares[i] <= 20);
            }
        }
        assertEquals(100, sum);
        assertTrue(shares[correct()] >= 75);
        expect("back to the question", LifelinesTest::playing);
        assertFalse((Boolean) game("paused"));
    }

    @Test
    public void extraLifelineOfKind0OpensAtItsLevelAndSwapsTheQuestion() throws Exception {
        newGame(KIND0);
        assertEquals("not yet", 3, icon(3));
        Set<Integer> slots = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            key(Emu.DOWN);
            slots.add((Integer) game("selectedIndex"));
        }
        assertFalse("the selection passes it by", slots.contains(3));
        confirm(correct() + 5);
        expect("ladder", () -> gameState() == 4);
        key(Emu.FIRE);
        expect("level 1", () -> (Integer) get("GameData.currentLevel") == 1 && playing());
        assertEquals(0, icon(3));
        Object question = game("currentChoice");
        confirm(3);
        expect("another question", () -> game("currentChoice") != question && playing());
        assertEquals(1, get("GameData.currentLevel"));
        assertEquals(2, icon(3));
    }

    @Test
    public void extraLifelineOfKind1IsThereFromTheStart() throws Exception {
        newGame(KIND1);
        assertEquals(0, icon(3));
        Object question = game("currentChoice");
        confirm(3);
        expect("another question", () -> game("currentChoice") != question && playing());
        assertEquals(0, get("GameData.currentLevel"));
        assertEquals(2, icon(3));
    }

    @Test
    public void usedLifelinesStayUsedWhenTheGameIsResumed() throws Exception {
        newGame(KIND1);
        confirm(0);
        end();
        toMainMenu(KIND1);
        choose("GameData.mainMenu", "New Game");
        choose("confirmForm", "Continue");
        expect("the saved game", LifelinesTest::playing);
        assertArrayEquals(new int[] {2, 0, 0, 0}, new int[] {icon(0), icon(1), icon(2), icon(3)});
    }
}

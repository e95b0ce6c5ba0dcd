import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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

    static Object game(String name) throws Exception {
        return Emu.field(get("GameCanvas.gameScreen"), name);
    }

    /** A lifeline icon's state: 0 available, 1 highlighted, 2 used, 3 not yet available. */
    static int icon(int slot) throws Exception {
        return (Integer) Emu.field(((Object[]) game("lifelineIcons"))[slot], "state");
    }

    static Object answer(int i) throws Exception {
        return ((Object[]) game("answerBoxes"))[i];
    }

    static String title(int i) throws Exception {
        return (String) Emu.field(answer(i), "title");
    }

    static int[] shares() throws Exception {
        return (int[]) game("audienceShares");
    }

    static String shown(Object box) throws Exception {
        return String.join(" ", (String[]) Emu.field(box, "lines"));
    }

    static byte gameState() throws Exception {
        return (Byte) get("GameData.gameState");
    }

    /** Moves the selection down to slot 0..3 (lifelines) or 5..8 (answers) and confirms it. */
    static void confirm(int slot) throws Exception {
        Emu.expect("play", Emu::playing);
        while ((Integer) game("selectedIndex") != slot) {
            Emu.hit(Emu.DOWN);
        }
        Emu.hit(Emu.FIRE);
        Emu.expect("confirmed", () -> !(Boolean) game("animating"));
    }

    /** Starts again on the stores left and chooses New Game in the main menu. */
    static void toNewGame(String... jad) throws Exception {
        Emu.restart(jad);
        Emu.toMainMenu();
        Emu.choose("New Game");
    }

    /** Starts with profile ANN and the fastest-finger round off, and starts a new game. */
    static void newGame(String... jad) throws Exception {
        Emu.start(jad);
        Emu.write("ukprofiles", Emu.profile("ANN"));
        Emu.write("settings", new byte[] {0});
        toNewGame(jad);
        Emu.expect("the first question", Emu::playing);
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

    @Test
    public void fiftyFiftyTakesTwoWrongAnswersAwayOnceAndNeverTheCorrectOne() throws Exception {
        newGame(PLAIN);
        confirm(0);
        assertEquals("used", 2, icon(0));
        assertNotNull("the correct answer stays", title(Emu.rightSlot()));
        int left = 0;
        for (int i = 0; i < 4; i++) {
            left += title(i) != null ? 1 : 0;
        }
        assertEquals(2, left);
        // Chosen again, the used lifeline does nothing.
        Emu.hit(Emu.FIRE);
        Emu.expect("confirmed", () -> !(Boolean) game("animating"));
        assertEquals(2, icon(0));
        assertTrue(Emu.playing());
        // The audience's shares of the two answers taken away go to the correct one.
        confirm(2);
        Emu.expect("the poll", () -> (Boolean) game("chartShown"));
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
        Emu.expect("the friends", () -> Emu.on("friendAlert"));
        byte[] friends = (byte[]) game("friendOrder");
        Object alert = game("friendAlert");
        assertTrue("portrait", (Boolean) Emu.field(alert, "infoMode") && get("GameCanvas.cornerIcons") != null);
        assertEquals(Emu.text(194 + friends[0]), shown(((Object[]) Emu.field(alert, "items"))[0]));
        Emu.hit(Emu.RIGHT);
        Emu.expect("the next friend", () -> Emu.on("friendAlert") && (Integer) game("friendIndex") == 1);
        assertEquals(Emu.text(194 + friends[1]), shown(((Object[]) Emu.field(game("friendAlert"), "items"))[0]));
        assertEquals("not used before the call", 1, icon(1));
        Emu.hit(Emu.FIRE);
        Emu.expect("the call", () -> gameState() == 6 && shown(game("questionBox")).equals(Emu.text(193)));
        assertEquals(2, icon(1));
        Emu.expect("the friend's answer", () -> (Integer) game("itemIndex") == 2);
        int said = (Integer) get("GameData.markedAnswer");
        assertNotNull(title(said));
        Emu.expect("marked", () -> (Byte) Emu.field(answer(said), "state") == 9);
    }

    @Test
    public void theAudienceVotesForTheCorrectAnswerAsTheTablesSay() throws Exception {
        newGame(PLAIN);
        confirm(2);
        Emu.expect("the vote", () -> gameState() == 6);
        assertEquals(Emu.text(47), shown(game("questionBox")));
        assertEquals(2, icon(2));
        Emu.expect("the chart", () -> (Boolean) game("chartShown"));
        int[] shares = shares();
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += shares[i];
            if (i != Emu.rightSlot()) {
                // Level 0 takes the first group: 85, 10 and 5, with up to 10 moved.
                assertTrue(shares[i] <= 20);
            }
        }
        assertEquals(100, sum);
        assertTrue(shares[Emu.rightSlot()] >= 75);
        Emu.expect("back to the question", Emu::playing);
        assertFalse((Boolean) game("chartShown"));
    }

    @Test
    public void extraLifelineOfKind0OpensAtItsLevelAndSwapsTheQuestion() throws Exception {
        newGame(KIND0);
        assertEquals("not yet", 3, icon(3));
        Set<Integer> slots = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            Emu.hit(Emu.DOWN);
            slots.add((Integer) game("selectedIndex"));
        }
        assertFalse("the selection passes it by", slots.contains(3));
        confirm(Emu.rightSlot() + 5);
        Emu.expect("ladder", () -> gameState() == 4);
        Emu.hit(Emu.FIRE);
        Emu.expect("level 1", () -> (Integer) get("GameData.currentLevel") == 1 && Emu.playing());
        assertEquals(0, icon(3));
        Object question = game("currentQuestion");
        confirm(3);
        Emu.expect("another question", () -> game("currentQuestion") != question && Emu.playing());
        assertEquals(1, get("GameData.currentLevel"));
        assertEquals(2, icon(3));
    }

    @Test
    public void extraLifelineOfKind1IsThereFromTheStart() throws Exception {
        newGame(KIND1);
        assertEquals(0, get("GameData.currentLevel"));
        assertEquals(0, icon(3));
    }

    @Test
    public void usedLifelinesStayUsedWhenTheGameIsResumed() throws Exception {
        newGame(KIND1);
        confirm(0);
        toNewGame(KIND1);
        Emu.choose("Continue");
        Emu.expect("the saved game", Emu::playing);
        assertArrayEquals(new int[] {2, 0, 0, 0}, new int[] {icon(0), icon(1), icon(2), icon(3)});
    }
}

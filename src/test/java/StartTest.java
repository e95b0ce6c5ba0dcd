/*
 * Covers start-up up to the profile chooser, plus how the canvas handles pause and orientation.
 * state() reads GameCanvas.state and gives -1 while the field cannot be read, so waits can poll
 * from the moment the game starts. The tests label state 100 as the sound question, 5 as the brand
 * screens, 2 as the splash and 4 as pause. The sound answer is checked through channel 0 of
 * BaseCanvas.enabledChannels, including after a restart.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up: start, sound question, brand and splash, profile chooser, pause and resume. */
public class StartTest {

    static Object get(String name) throws Exception {
        return Emu.get(name);
    }

    static int state() {
        try {
            return (Integer) get("GameCanvas.state");
        } catch (Exception e) {
            // -1 matches no awaited state, so a predicate keeps polling instead of throwing.
            return -1;
        }
    }

    static boolean soundOn() throws Exception {
        return ((boolean[]) get("BaseCanvas.enabledChannels"))[0];
    }

    /** Starts the game and waits for the sound question. */
    static void startToQuestion(String... jad) throws Exception {
        Emu.start(jad);
        Emu.waitFor("sound question", () -> state() == 100 && Emu.menuReady());
    }

    /** Answers the sound question (the list opens on its second row, No). */
    static void answer(boolean yes) throws Exception {
        if (yes) {
            // The list opens on No, so one UP moves to Yes.
            Emu.hit(Emu.UP);
        }
        Emu.hit(Emu.FIRE);
        Emu.waitFor("brand screens", () -> state() == 5);
    }

    /** Pixels of the emulator's screen that are not black. */
    static int lit() throws Exception {
        int n = 0;
        // Reads the full 240 by 320 screen, a scan length of 240 per row.
        for (int rgb : Emu.display().getRGB(0, 0, 240, 320, null, 0, 240)) {
            n += (rgb & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startReadsPropertiesTextsAndBuildsMenus() throws Exception {
        startToQuestion("Glu-Locale: uk");
        assertEquals("uk", get("GameCanvas.locale"));
        // At least 270 texts, since texts[269] is used below.
        assertTrue(((String[]) get("GameCanvas.texts")).length >= 270);
        assertNotNull(get("GameData.mainMenu"));
        assertEquals(List.of("Yes", "No"), Emu.rows(Emu.screen()));
    }

    @Test
    public void soundAnswerIsSavedAndRestoredOnTheNextStart() throws Exception {
        startToQuestion();
        answer(true);
        assertTrue(soundOn());
        // The restart keeps the settings record holding the sound answer.
        Emu.restart();
        Emu.waitFor("sound question", () -> state() == 100 && Emu.menuReady());
        assertTrue("restored from settings", soundOn());
    }

    @Test
    public void brandScreensSkipToTheSplashAndAKeyOpensTheProfileChooser() throws Exception {
        startToQuestion();
        answer(false);
        Emu.waitFor("a brand screen", () -> get("GameCanvas.brandImage") != null);
        // SOFT_LEFT skips the brand screens to the splash.
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("splash", () -> state() == 2);
        assertNotNull("logo", Emu.field(get("GameCanvas.instance"), "logoImage"));
        Emu.key(Emu.FIRE);
        Emu.waitFor("profile chooser", () -> Emu.on("GameData.profileChooser"));
        assertEquals(List.of("Empty", "Empty", "Empty"), Emu.rows(get("GameData.profileChooser")));
    }

    @Test
    public void pauseShowsThePauseTextAndAKeyResumes() throws Exception {
        startToQuestion();
        Object question = Emu.screen();
        // Pausing goes through the emulator's MIDlet access, as the platform would do it.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emu.waitFor("pause", () -> state() == 4);
        Emu.key('5');
        Emu.waitFor("resumed", () -> state() == 100);
        // Resuming returns to the very same question screen object.
        assertSame(question, Emu.screen());
    }

    @Test
    public void landscapeSizeShowsTheRotateMessage() throws Exception {
        startToQuestion();
        Canvas canvas = (Canvas) Emu.current();
        // sizeChanged is protected on Canvas, so it is called through reflection; 320 by 240 is
        // wider than tall.
        Method size = Canvas.class.getDeclaredMethod("sizeChanged", int.class, int.class);
        size.setAccessible(true);
        size.invoke(canvas, 320, 240);
        assertEquals(Boolean.TRUE, get("GameCanvas.landscape"));
        // The screen is black but for texts[269]: blanked, nothing is drawn; back, it shows.
        String[] texts = (String[]) get("GameCanvas.texts");
        String message = texts[269];
        // The text array is changed in place, so the next repaint shows the new message.
        texts[269] = "";
        Emu.expect("a black screen", () -> lit() == 0);
        // Four lines, one starting with a character the font has no glyph for (a box instead).
        texts[269] = "A\nB\nC";
        Emu.expect("three lines", () -> lit() > 0);
        int three = lit();
        texts[269] = "\u263AA\nB\nC\nD";
        Emu.expect("four lines", () -> lit() > three);
        texts[269] = message;
        Emu.expect("the rotate message", () -> lit() > 0);
        // A portrait size clears the landscape flag.
        size.invoke(canvas, 240, 320);
        assertEquals(Boolean.FALSE, get("GameCanvas.landscape"));
    }
}

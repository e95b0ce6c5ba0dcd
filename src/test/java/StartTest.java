import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up jobs: start, sound question, brand and splash, profile chooser, pause and resume. */
public class StartTest {

    static Object get(String name) throws Exception {
        return Emu.get(name);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean showing(String menu) throws Exception {
        Object screen = get("GameCanvas.currentScreen");
        return screen != null && screen == get(menu);
    }

    static int state() {
        try {
            return (Integer) get("GameCanvas.state");
        } catch (Exception e) {
            return -1;
        }
    }

    /** True while a menu screen is current and takes input. */
    static boolean menuReady() throws Exception {
        Object screen = get("GameCanvas.currentScreen");
        return screen != null && screen.getClass().getName().equals("MenuScreen")
            && ((Byte) field(screen, "state")) == 1;
    }

    static boolean soundOn() throws Exception {
        return ((boolean[]) get("BaseCanvas.enabledChannels"))[0];
    }

    /** Starts the game and waits for the sound question. */
    static void startToQuestion(String... jad) throws Exception {
        Emu.start(jad);
        Emu.waitFor("sound question", () -> state() == 100 && menuReady());
    }

    /** Presses a key and gives the game a tick to take it. */
    static void press(int key) throws Exception {
        Emu.key(key);
        Thread.sleep(150);
    }

    /** Answers the sound question (the list opens on its second row, No). */
    static void answer(boolean yes) throws Exception {
        if (yes) {
            press(Emu.UP);
        }
        press(Emu.FIRE);
        Emu.waitFor("brand screens", () -> state() == 5);
    }

    @Test
    public void startReadsPropertiesTextsAndBuildsMenus() throws Exception {
        startToQuestion("Glu-Locale: uk");
        assertEquals("uk", get("GameCanvas.locale"));
        assertTrue(((String[]) get("GameCanvas.texts")).length >= 270);
        assertNotNull(get("GameData.mainMenu"));
        Object question = get("GameCanvas.currentScreen");
        MessageBox0.assertRows(question, "Yes", "No");
    }

    @Test
    public void soundAnswerIsSavedAndRestoredOnTheNextStart() throws Exception {
        startToQuestion();
        answer(true);
        assertTrue(soundOn());
        Emu.restart();
        Emu.waitFor("sound question", () -> state() == 100 && menuReady());
        assertTrue("restored from settings", soundOn());
        answer(false);
        assertFalse(soundOn());
        Emu.restart();
        Emu.waitFor("sound question", () -> state() == 100 && menuReady());
        assertFalse("restored from settings", soundOn());
    }

    @Test
    public void brandScreensSkipToTheSplashAndAKeyOpensTheProfileChooser() throws Exception {
        startToQuestion();
        answer(false);
        Emu.waitFor("a brand screen", () -> get("GameCanvas.brandImage") != null);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("splash", () -> state() == 2);
        assertNotNull("logo", field(get("GameCanvas.instance"), "logoImage"));
        Emu.key(Emu.FIRE);
        Emu.waitFor("profile chooser", () -> showing("GameData.menuButton") && menuReady());
        MessageBox0.assertRows(get("GameData.menuButton"), "Empty", "Empty", "Empty");
    }

    @Test
    public void pauseShowsThePauseTextAndAKeyResumes() throws Exception {
        startToQuestion();
        Object question = get("GameCanvas.currentScreen");
        MIDletBridge.getMIDletAccess().pauseApp();
        Emu.waitFor("pause", () -> state() == 4);
        Emu.key('5');
        Emu.waitFor("resumed", () -> state() == 100);
        assertSame(question, get("GameCanvas.currentScreen"));
    }

    @Test
    public void landscapeSizeShowsTheRotateMessage() throws Exception {
        startToQuestion();
        Canvas canvas = (Canvas) Emu.current();
        Method size = Canvas.class.getDeclaredMethod("sizeChanged", int.class, int.class);
        size.setAccessible(true);
        size.invoke(canvas, 320, 240);
        assertEquals(Boolean.TRUE, get("GameCanvas.landscape"));
        size.invoke(canvas, 240, 320);
        assertEquals(Boolean.FALSE, get("GameCanvas.landscape"));
    }

    /** Reads the rows of a menu screen. */
    static class MessageBox0 {
        static void assertRows(Object menu, String... rows) throws Exception {
            Object[] items = (Object[]) field(menu, "items");
            assertEquals(rows.length, items.length);
            for (int i = 0; i < rows.length; i++) {
                assertEquals(rows[i], ((String[]) field(items[i], "lines"))[0]);
            }
        }
    }
}

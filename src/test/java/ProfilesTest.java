import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Player profiles: chooser, avatar, name entry, photo, statistics, new, delete, records. */
public class ProfilesTest {

    static Object get(String name) throws Exception {
        return Emu.get(name);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A screen: "Class.field" for a static one, else a field of the game screen. */
    static Object screen(String name) throws Exception {
        return name.contains(".") ? get(name) : field(get("GameCanvas.gameScreen"), name);
    }

    static boolean on(String name) throws Exception {
        Object s = get("GameCanvas.currentScreen");
        return s != null && s == screen(name) && (Byte) field(s, "state") == 1;
    }

    static void await(String name) throws Exception {
        expect(name, () -> on(name));
    }

    static String[] rows(Object menu) throws Exception {
        Object[] items = (Object[]) field(menu, "items");
        String[] rows = new String[items.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((String[]) field(items[i], "lines"))[0];
        }
        return rows;
    }

    static String[] names() throws Exception {
        return (String[]) get("NameEntry.names");
    }

    /** Presses and releases a key, waiting for the game to get each (the emulator queues them). */
    static void hit(int code) throws Exception {
        Emu.press(code);
        expect("key down", () -> (Integer) get("GameCanvas.heldKeys") != 0);
        Emu.release(code);
        expect("key up", () -> (Integer) get("GameCanvas.heldKeys") == 0);
    }

    /** Presses a key and waits until a menu took it. */
    static void key(int code) throws Exception {
        hit(code);
        expect("key taken", () -> (Integer) get("GameCanvas.pendingKeys") == 0);
    }

    /** Presses a digit key in name entry and waits until it is taken. */
    static void letter(char digit) throws Exception {
        hit(digit);
        expect("letter taken", () -> (Integer) get("GameCanvas.lastKey") == 0);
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

    static int avatar() throws Exception {
        return ((int[]) get("NameEntry.spriteSlot"))[0];
    }

    static String title(Object menu) throws Exception {
        return rows(menu)[0];
    }

    /** Waits until the multi-tap repeat time of the last letter is over. */
    static void repeatOver() throws Exception {
        expect("repeat time over", () -> (Integer) get("SoftKeys.repeatTimer") == 0);
    }

    static String typed() throws Exception {
        return new String((char[]) get("SoftKeys.chars")).trim();
    }

    static void choose(String menu, String row) throws Exception {
        await(menu);
        while (!rows(screen(menu))[(Integer) field(screen(menu), "cursor")].equals(row)) {
            key(Emu.DOWN);
        }
        key(Emu.FIRE);
    }

    /** Starts the game, or starts it again on the records it left, and goes to the chooser. */
    static void toChooser(boolean restart, String... jad) throws Exception {
        if (restart) {
            endGame();
            Emu.restart(jad);
        } else {
            Emu.start(jad);
        }
        expect("sound question", () -> on("introMenu"));
        Emu.key(Emu.FIRE);
        expect("a brand screen", () -> get("GameCanvas.brandImage") != null);
        Emu.key(Emu.SOFT_LEFT);
        expect("splash", () -> (Integer) get("GameCanvas.state") == 2);
        Emu.key(Emu.FIRE);
        await("GameData.menuButton");
    }

    /** On the avatar picker: takes the avatar shown and names the profile with the keys given. */
    static void nameProfile(String keys) throws Exception {
        await("GameData.avatarMenu");
        key(Emu.FIRE);
        await("GameData.questionMenu");
        for (char k : keys.toCharArray()) {
            letter(k);
            repeatOver();
        }
        hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
    }

    /** From the main menu to an entry of the profiles menu. */
    static void profilesMenu(String row) throws Exception {
        choose("GameData.mainMenu", "Profiles");
        choose("extrasMenu", row);
    }

    /**
     * Ends the game as the phone does, and waits until its thread has ended it and the emulator's
     * launcher shows: a game ending after the next start would end that one too.
     */
    @After
    public void end() throws Exception {
        endGame();
    }

    static void endGame() throws Exception {
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        if (game != null && game.getClass().getName().equals("Main")) {
            MIDletBridge.getMIDletAccess(game).destroyApp(true);
            expect("the game ended and the launcher shows", () -> MIDletBridge.getMIDletContext(game) == null
                    && Emu.current() instanceof javax.microedition.lcdui.List);
        }
    }

    static int pixel(int x, int y) throws Exception {
        Object context = field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        Object component = Class.forName("org.microemu.EmulatorContext").getMethod("getDisplayComponent").invoke(context);
        J2SEMutableImage image = (J2SEMutableImage) component.getClass().getMethod("getDisplayImage").invoke(component);
        return ((BufferedImage) image.getImage()).getRGB(x, y);
    }

    static int[] pixels(Object picture) throws Exception {
        Image image = (Image) field(picture, "image");
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Jobs 1 to 3 with the name-entry rules, and the profiles record across a restart. */
    @Test
    public void anEmptySlotStartsAProfileThatIsSavedAndChosenAfterARestart() throws Exception {
        toChooser(false);
        assertArrayEquals(new String[] {"Empty", "Empty", "Empty"}, rows(get("GameData.menuButton")));
        key(Emu.FIRE);
        await("GameData.avatarMenu");
        key(Emu.RIGHT);
        expect("avatar set 1", () -> avatar() == 1);
        key(Emu.LEFT);
        key(Emu.LEFT);
        expect("avatar set 4, wrapping", () -> avatar() == 4);
        key(Emu.RIGHT);
        key(Emu.RIGHT);
        expect("avatar set 1, wrapping", () -> avatar() == 1);
        key(Emu.FIRE);
        await("GameData.questionMenu");
        key(Emu.SOFT_LEFT);
        int tick = (Integer) get("GameCanvas.tickCount");
        expect("two ticks", () -> (Integer) get("GameCanvas.tickCount") > tick + 1);
        assertTrue("nothing typed is refused", on("GameData.questionMenu"));
        letter('2');
        letter('2');
        assertEquals("the same key again within the repeat time", "B", typed());
        repeatOver();
        letter('2');
        letter('3');
        assertEquals("another key starts the next letter", "BAD", typed());
        repeatOver();
        hit(Emu.SOFT_RIGHT);
        expect("deleted", () -> typed().equals("BA"));
        for (char k : "4567892".toCharArray()) {
            letter(k);
        }
        assertEquals("at most 8 letters", "BAGJMPTW", typed());
        hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
        toChooser(true);
        assertArrayEquals(new String[] {"BAGJMPTW", "Empty", "Empty"}, rows(get("GameData.menuButton")));
        assertEquals(1, avatar());
        key(Emu.FIRE);
        await("GameData.mainMenu");
        assertEquals(0, get("NameEntry.selected"));
    }

    /** Job 4. */
    @Test
    public void cameraPhotoBecomesTheProfilePictureAndIsThereAfterARestart() throws Exception {
        toChooser(false, "Glu-Suport-Camera: true");
        key(Emu.FIRE);
        await("GameData.confirmMenu");
        assertArrayEquals(new String[] {"Camera", "Choose Avatar"}, rows(field(get("GameData.confirmMenu"), "subMenu")));
        key(Emu.FIRE);
        await("GameData.photoPrompt");
        expect("the camera view", () -> pixel(120, 150) != pixel(10, 150));
        key(Emu.FIRE);
        await("GameData.upgradeMenu");
        Object photo = get("GameCanvas.capturedPhoto");
        assertEquals(52, field(photo, "width"));
        assertEquals(70, field(photo, "height"));
        key(Emu.FIRE);
        await("GameData.questionMenu");
        letter('2');
        hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
        int[] taken = pixels(photo);
        toChooser(true, "Glu-Suport-Camera: true");
        assertTrue(((boolean[]) get("NameEntry.hasImage"))[0]);
        assertArrayEquals(taken, pixels(((Object[]) get("NameEntry.previews"))[0]));
    }

    /** Jobs 5, 8 and 7: statistics, records, delete. */
    @Test
    public void profilesMenuShowsStatisticsAndRecordsAndDeletesAProfileWithItsSavedGame() throws Exception {
        toChooser(false);
        key(Emu.FIRE);
        nameProfile("2");
        profilesMenu("My Profile");
        await("NameEntry.dialog");
        Object dialog = get("NameEntry.dialog");
        assertEquals("A", ((String[]) field(field(dialog, "titleItem"), "lines"))[0]);
        String[] stats = rows(dialog);
        assertEquals("Games played", stats[0]);
        assertEquals("0", stats[1]);
        assertEquals("Time played (ms)", stats[16]);
        key(Emu.SOFT_RIGHT);
        choose("extrasMenu", "Records");
        await("musicMenu");
        Object list = field(screen("musicMenu"), "subMenu");
        assertEquals("Games played", title(screen("musicMenu")));
        assertArrayEquals(new String[] {"A", "Empty", "Empty"}, rows(list));
        expect("values", () -> rows(list)[0].equals("0"));
        key(Emu.RIGHT);
        expect("next statistic", () -> title(screen("musicMenu")).equals("Best streak"));
        key(Emu.LEFT);
        key(Emu.LEFT);
        expect("last statistic", () -> title(screen("musicMenu")).equals("Time played (ms)"));
        key(Emu.SOFT_RIGHT);
        RecordStore save = RecordStore.openRecordStore("uksaveA", true);
        save.addRecord(new byte[1], 0, 1);
        save.closeRecordStore();
        choose("extrasMenu", "Delete Profile");
        await("GameData.yesNoMenu");
        assertEquals("A", ((String[]) field(field(get("GameData.yesNoMenu"), "footerItem"), "lines"))[0]);
        key(Emu.FIRE);
        await("extrasMenu");
        assertEquals("No keeps it", "A", names()[0]);
        choose("extrasMenu", "Delete Profile");
        await("GameData.yesNoMenu");
        key(Emu.UP);
        key(Emu.FIRE);
        await("GameData.menuButton");
        assertArrayEquals(new String[] {"Empty", "Empty", "Empty"}, rows(get("GameData.menuButton")));
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("uksaveA"));
    }

    /** Job 6, with a name another slot has refused on the way. */
    @Test
    public void newProfileTakesAFreeSlotRefusesATakenNameAndAFullSetGetsTheNotice() throws Exception {
        toChooser(false);
        key(Emu.FIRE);
        nameProfile("2");
        profilesMenu("New Profile");
        await("GameData.avatarMenu");
        key(Emu.FIRE);
        await("GameData.questionMenu");
        letter('2');
        hit(Emu.SOFT_LEFT);
        expect("error screen", () -> title(get("GameCanvas.currentScreen")).startsWith("That name"));
        key(Emu.FIRE);
        await("GameData.questionMenu");
        letter('3');
        hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
        profilesMenu("New Profile");
        nameProfile("4");
        assertArrayEquals(new String[] {"A", "D", "G"}, names());
        profilesMenu("New Profile");
        expect("slots full", () -> title(get("GameCanvas.currentScreen")).startsWith("All profile slots"));
        key(Emu.SOFT_RIGHT);
        await("extrasMenu");
    }
}

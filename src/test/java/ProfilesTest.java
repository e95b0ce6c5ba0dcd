/*
 * Drives profile handling on the emulator, from the chooser, avatar picker and multi-tap name
 * entry to camera photos, statistics, records and deleting a profile. toChooser starts or restarts
 * the game, answers the sound question with FIRE and reaches the chooser. A restart keeps the
 * record stores, which is how the tests check what was saved. For name entry, letter() waits until
 * GameCanvas.lastKey is back to 0. repeatOver() waits for SoftKeys.repeatTimer to reach 0, so the
 * next press of the same key starts a new letter instead of cycling the current one.
 */
import static org.junit.Assert.*;

import java.util.List;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Player profiles: chooser, avatar, name entry, photo, statistics, new, delete, records. */
public class ProfilesTest {

    static Object get(String name) throws Exception {
        return Emu.get(name);
    }

    /** A screen: "Class.field" for a static one, else a field of the game screen. */
    static Object screen(String name) throws Exception {
        // A dot in the name marks a static field such as "GameData.avatarMenu"; a name without one
        // is looked up on the game screen.
        return name.contains(".") ? get(name) : Emu.field(get("GameCanvas.gameScreen"), name);
    }

    static void await(String name) throws Exception {
        Emu.expect(name, () -> Emu.on(name));
    }

    static List<String> names() throws Exception {
        return List.of((String[]) get("NameEntry.names"));
    }

    /** Presses a digit key in name entry and waits until it is taken. */
    static void letter(char digit) throws Exception {
        Emu.hit(digit);
        // lastKey returning to 0 shows the key press has been handled.
        Emu.expect("letter taken", () -> (Integer) get("GameCanvas.lastKey") == 0);
    }

    static int avatar() throws Exception {
        // Element 0 is the avatar of the first profile slot.
        return ((int[]) get("NameEntry.spriteSlot"))[0];
    }

    static String title(Object menu) throws Exception {
        return Emu.rows(menu).get(0);
    }

    /** Waits until the multi-tap repeat time of the last letter is over. */
    static void repeatOver() throws Exception {
        Emu.expect("repeat time over", () -> (Integer) get("SoftKeys.repeatTimer") == 0);
    }

    static String typed() throws Exception {
        // trim drops leading and trailing characters up to space, which also removes NUL padding
        // from the unused part of the array.
        return new String((char[]) get("SoftKeys.chars")).trim();
    }

    /** Starts the game, or starts it again on the records it left, and goes to the chooser. */
    static void toChooser(boolean restart, String... jad) throws Exception {
        if (restart) {
            // restart keeps the record stores the last run left behind; start begins on empty
            // ones.
            Emu.restart(jad);
        } else {
            Emu.start(jad);
        }
        Emu.expect("sound question", () -> Emu.on("soundQuestionMenu"));
        Emu.key(Emu.FIRE);
        Emu.toChooser();
    }

    /** On the avatar picker: takes the avatar shown and names the profile with the keys given. */
    static void nameProfile(String keys) throws Exception {
        await("GameData.avatarMenu");
        Emu.hit(Emu.FIRE);
        await("GameData.nameInputMenu");
        for (char k : keys.toCharArray()) {
            letter(k);
            repeatOver();
        }
        Emu.hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
    }

    /** From the main menu to an entry of the profiles menu. */
    static void profilesMenu(String row) throws Exception {
        Emu.choose("Profiles");
        Emu.choose(row);
    }

    static int[] pixels(Object picture) throws Exception {
        Image image = (Image) Emu.field(picture, "image");
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // The scan length equals the width, so rgb is filled row after row with no gaps.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * A new profile in an empty slot: avatar picker, name entry and its rules, and the profiles
     * record across a restart.
     */
    @Test
    public void anEmptySlotStartsAProfileThatIsSavedAndChosenAfterARestart() throws Exception {
        toChooser(false);
        // Three slots, all empty on a first start.
        assertEquals(List.of("Empty", "Empty", "Empty"), Emu.rows(get("GameData.profileChooser")));
        Emu.hit(Emu.FIRE);
        await("GameData.avatarMenu");
        Emu.hit(Emu.RIGHT);
        Emu.expect("avatar set 1", () -> avatar() == 1);
        Emu.hit(Emu.LEFT);
        Emu.hit(Emu.LEFT);
        // From avatar 1, two LEFT presses go through 0 and wrap to 4, so avatars run from 0 to 4.
        Emu.expect("avatar set 4, wrapping", () -> avatar() == 4);
        Emu.hit(Emu.RIGHT);
        Emu.hit(Emu.RIGHT);
        Emu.expect("avatar set 1, wrapping", () -> avatar() == 1);
        Emu.hit(Emu.FIRE);
        await("GameData.nameInputMenu");
        Emu.hit(Emu.SOFT_LEFT);
        int tick = (Integer) get("GameCanvas.tickCount");
        // Two ticks give the refused SOFT_LEFT time to act before checking the screen is
        // unchanged.
        Emu.expect("two ticks", () -> (Integer) get("GameCanvas.tickCount") > tick + 1);
        assertTrue("nothing typed is refused", Emu.on("GameData.nameInputMenu"));
        letter('2');
        letter('2');
        // Pressing 2 twice within the repeat time cycles A to B.
        assertEquals("the same key again within the repeat time", "B", typed());
        repeatOver();
        letter('2');
        letter('3');
        // 2 after a timed-out repeat adds A, and 3 at once adds D, giving "BAD".
        assertEquals("another key starts the next letter", "BAD", typed());
        repeatOver();
        Emu.hit(Emu.SOFT_RIGHT);
        Emu.expect("deleted", () -> typed().equals("BA"));
        for (char k : "4567892".toCharArray()) {
            letter(k);
        }
        // "BA" plus G, J, M, P, T and W fill the eight places, so the last key's A is dropped.
        assertEquals("at most 8 letters", "BAGJMPTW", typed());
        Emu.hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
        toChooser(true);
        assertEquals(List.of("BAGJMPTW", "Empty", "Empty"), Emu.rows(get("GameData.profileChooser")));
        assertEquals(1, avatar());
        Emu.hit(Emu.FIRE);
        await("GameData.mainMenu");
        // Choosing the first slot selects profile 0.
        assertEquals(0, get("NameEntry.selected"));
    }

    /** With the camera on, a photo taken in place of an avatar. */
    @Test
    public void cameraPhotoBecomesTheProfilePictureAndIsThereAfterARestart() throws Exception {
        // This property turns on the camera, which adds a camera choice before the avatar picker.
        toChooser(false, "Glu-Suport-Camera: true");
        Emu.hit(Emu.FIRE);
        await("GameData.confirmMenu");
        assertEquals(List.of("Camera", "Choose Avatar"), Emu.rows(Emu.field(get("GameData.confirmMenu"), "subMenu")));
        Emu.hit(Emu.FIRE);
        await("GameData.photoPrompt");
        Emu.hit(Emu.FIRE);
        await("GameData.photoChoiceMenu");
        Object photo = get("GameCanvas.capturedPhoto");
        assertEquals(52, Emu.field(photo, "width"));
        // The captured photo is 52 by 70 pixels.
        assertEquals(70, Emu.field(photo, "height"));
        Emu.hit(Emu.FIRE);
        await("GameData.nameInputMenu");
        letter('2');
        Emu.hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
        int[] taken = pixels(photo);
        toChooser(true, "Glu-Suport-Camera: true");
        assertTrue(((boolean[]) get("NameEntry.hasImage"))[0]);
        // After the restart, slot 0 has an image whose pixels equal the photo taken.
        assertArrayEquals(taken, pixels(((Object[]) get("NameEntry.previews"))[0]));
    }

    /** The profiles menu: statistics, records, delete. */
    @Test
    public void profilesMenuShowsStatisticsAndRecordsAndDeletesAProfileWithItsSavedGame() throws Exception {
        toChooser(false);
        Emu.hit(Emu.FIRE);
        nameProfile("2");
        profilesMenu("My Profile");
        await("NameEntry.dialog");
        Object dialog = get("NameEntry.dialog");
        assertEquals("A", ((String[]) Emu.field(Emu.field(dialog, "titleItem"), "lines"))[0]);
        List<String> stats = Emu.rows(dialog);
        assertEquals("Games played", stats.get(0));
        assertEquals("0", stats.get(1));
        // Statistic rows alternate label and value, so index 16 is the ninth label.
        assertEquals("Time played (ms)", stats.get(16));
        Emu.hit(Emu.SOFT_RIGHT);
        Emu.choose("Records");
        await("recordsMenu");
        Object list = Emu.field(screen("recordsMenu"), "subMenu");
        assertEquals("Games played", title(screen("recordsMenu")));
        assertEquals(List.of("A", "Empty", "Empty"), Emu.rows(list));
        // The value rows may fill in after the list appears, hence the wait.
        Emu.expect("values", () -> Emu.rows(list).get(0).equals("0"));
        Emu.hit(Emu.RIGHT);
        Emu.expect("next statistic", () -> title(screen("recordsMenu")).equals("Best streak"));
        Emu.hit(Emu.LEFT);
        Emu.hit(Emu.LEFT);
        // One LEFT from the first statistic wraps to the last one.
        Emu.expect("last statistic", () -> title(screen("recordsMenu")).equals("Time played (ms)"));
        Emu.hit(Emu.SOFT_RIGHT);
        // A saved game for A is seeded so its removal with the profile can be checked.
        Emu.write("uksaveA", new byte[1]);
        Emu.choose("Delete Profile");
        await("GameData.yesNoMenu");
        assertEquals("A", ((String[]) Emu.field(Emu.field(get("GameData.yesNoMenu"), "footerItem"), "lines"))[0]);
        // The question opens on No, so FIRE keeps the profile.
        Emu.hit(Emu.FIRE);
        await("profilesMenu");
        assertEquals("No keeps it", "A", names().get(0));
        Emu.choose("Delete Profile");
        await("GameData.yesNoMenu");
        // UP moves to Yes before FIRE.
        Emu.hit(Emu.UP);
        Emu.hit(Emu.FIRE);
        await("GameData.profileChooser");
        assertEquals(List.of("Empty", "Empty", "Empty"), Emu.rows(get("GameData.profileChooser")));
        assertFalse(List.of(RecordStore.listRecordStores()).contains("uksaveA"));
    }

    /** Name entry left with nothing typed: the game still writes its progress record on exit. */
    @Test
    public void aNameEntryLeftEmptyKeepsTheProgressRecord() throws Exception {
        toChooser(false);
        Emu.hit(Emu.FIRE);
        await("GameData.avatarMenu");
        Emu.hit(Emu.FIRE);
        await("GameData.nameInputMenu");
        // SOFT_RIGHT in an empty name entry goes back to the avatar picker.
        Emu.hit(Emu.SOFT_RIGHT);
        await("GameData.avatarMenu");
        toChooser(true);
        for (String store : RecordStore.listRecordStores()) {
            // Every store left behind must still be readable after the restart.
            assertNotNull(store, Emu.read(store));
        }
    }

    /** New profiles fill the free slots, with a name another slot has refused on the way. */
    @Test
    public void newProfileTakesAFreeSlotRefusesATakenNameAndAFullSetGetsTheNotice() throws Exception {
        toChooser(false);
        Emu.hit(Emu.FIRE);
        nameProfile("2");
        profilesMenu("New Profile");
        await("GameData.avatarMenu");
        Emu.hit(Emu.FIRE);
        await("GameData.nameInputMenu");
        letter('2');
        // '2' gives "A" again, the name of slot 0, which is refused.
        Emu.hit(Emu.SOFT_LEFT);
        Emu.expect("error screen", () -> title(get("GameCanvas.currentScreen")).startsWith("That name"));
        Emu.hit(Emu.FIRE);
        await("GameData.nameInputMenu");
        letter('3');
        Emu.hit(Emu.SOFT_LEFT);
        await("GameData.mainMenu");
        profilesMenu("New Profile");
        nameProfile("4");
        // The three slots now hold A, D and G.
        assertEquals(List.of("A", "D", "G"), names());
        profilesMenu("New Profile");
        Emu.expect("slots full", () -> title(get("GameCanvas.currentScreen")).startsWith("All profile slots"));
        // SOFT_RIGHT closes the notice and returns to the profiles menu.
        Emu.hit(Emu.SOFT_RIGHT);
        await("profilesMenu");
    }
}

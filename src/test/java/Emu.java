import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator without a window, in this JVM. Each start loads the game
 * classes anew (fresh statics) and gets empty record stores, kept in a new folder; restart keeps
 * them, as a phone does between runs. The game classes are not on the test classpath: read them
 * with get("Class.field"), never as GameCanvas.state.
 */
public class Emu {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, FIRE = -5;
    public static long timeoutMillis = 30000;
    private static volatile Throwable crash;

    /** Starts Main with the JAD template's properties; each override is a JAD line "Key: value". */
    public static void start(String... overrides) throws Exception {
        // The last run ends first: its end must not write into the new folder.
        end();
        Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, Files.createTempDirectory("emu").toFile());
        restart(overrides);
    }

    /** Starts Main again with the record stores the last run left. */
    public static void restart(String... overrides) throws Exception {
        end();
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(new File("src/main/jad/quiz.jad").toPath())) {
            String key = line.substring(0, line.indexOf(':') + 1);
            boolean replaced = false;
            for (String o : overrides) {
                replaced |= o.startsWith(key);
            }
            if (!replaced) {
                jad.add(line);
            }
        }
        jad.addAll(List.of(overrides));
        File file = File.createTempFile("emu", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad);
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        MIDletClassLoader.instrumentMIDletClasses = true;
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "--resizableDevice", "240", "320",
                "Main", "--propertiesjad", file.getPath()});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals("Main")) {
            throw new AssertionError("Main did not start (see the log above)");
        }
    }

    /** Ends a running Main as the game ends itself, once running is cleared, and waits for that. */
    public static void end() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old != null && old.getClass().getName().equals("Main")) {
            // A run cleared before its loop began would not end; its notifyDestroyed, coming
            // late, would end the next run.
            Class<?> game = old.getClass().getClassLoader().loadClass("GameCanvas");
            waitFor("the run's loop", () -> !Integer.valueOf(-1).equals(game.getDeclaredField("state").get(null)));
            game.getDeclaredField("running").set(null, false);
            waitFor("the run to end", () -> MIDletBridge.getCurrentMIDlet() != old);
        }
    }

    /** The Displayable now current on the MIDlet's Display, or null. */
    public static Displayable current() {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key on the current Displayable, as the phone would. */
    public static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** A static field of the running game, named "Class.field". */
    public static Object get(String name) throws Exception {
        int dot = name.lastIndexOf('.');
        ClassLoader game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field f = game.loadClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field the object's class or a superclass declares. */
    public static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public static String text(int i) throws Exception {
        return ((String[]) get("GameCanvas.texts"))[i];
    }

    /** The game's current screen. */
    public static Object screen() throws Exception {
        return get("GameCanvas.currentScreen");
    }

    /** True while a menu screen is current and takes keys. */
    public static boolean menuReady() throws Exception {
        Object s = screen();
        return s != null && s.getClass().getName().equals("MenuScreen") && ((Number) field(s, "state")).intValue() == 1;
    }

    /** True while the screen named is current and takes keys: "Class.field", else a game screen field. */
    public static boolean on(String name) throws Exception {
        Object s = name.contains(".") ? get(name) : field(get("GameCanvas.gameScreen"), name);
        return s != null && s == screen() && menuReady();
    }

    /** The first line of each item of a menu screen. */
    public static List<String> rows(Object menu) throws Exception {
        List<String> rows = new ArrayList<>();
        for (Object item : (Object[]) field(menu, "items")) {
            rows.add(((String[]) field(item, "lines"))[0]);
        }
        return rows;
    }

    /** Waits for a menu with the row, moves its cursor down to the row, selects it and waits for the next screen. */
    public static void choose(String row) throws Exception {
        expect("a menu with " + row, () -> menuReady() && rows(screen()).contains(row));
        Object menu = screen();
        while (!rows(menu).get((Integer) field(menu, "cursor")).equals(row)) {
            hit(DOWN);
        }
        hit(FIRE);
        expect("the screen after " + row, () -> screen() != menu);
    }

    /** Presses and releases a key, each seen by the game, and waits until the game took it. */
    public static void hit(int code) throws Exception {
        // Read on the class itself: the key may end the run.
        Class<?> game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        Field held = game.getDeclaredField("heldKeys");
        held.setAccessible(true);
        press(code);
        waitFor("key down", () -> held.getInt(null) != 0);
        release(code);
        waitFor("key up", () -> held.getInt(null) == 0);
        // Menus and the round take pendingKeys, name entry takes lastKey.
        waitFor("key taken", () -> game.getField("pendingKeys").getInt(null) == 0 || game.getField("lastKey").getInt(null) == 0);
    }

    /** Adds a record to the store, made if missing. */
    public static void write(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /** The store's first record, or null. */
    public static byte[] read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Bytes as DataOutputStream writes them: Byte a byte, Integer an int, String its UTF. */
    public static byte[] data(Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof Byte) {
                out.writeByte((Byte) v);
            } else if (v instanceof Integer) {
                out.writeInt((Integer) v);
            } else {
                out.writeUTF((String) v);
            }
        }
        return bytes.toByteArray();
    }

    /** The ukprofiles record: slot 0 selected, named, no description, zero statistics, avatar set 0. */
    public static byte[] profile(String name) throws Exception {
        Object[] values = new Object[16];
        Arrays.fill(values, 0);
        values[1] = name;
        values[2] = "";
        return data(values);
    }

    /** From the brand screens through the splash to the profile chooser. */
    public static void toChooser() throws Exception {
        expect("a brand screen", () -> get("GameCanvas.brandImage") != null);
        key(SOFT_LEFT);
        expect("the splash", () -> (Integer) get("GameCanvas.state") == 2);
        key(FIRE);
        expect("the profile chooser", () -> on("GameData.profileChooser"));
    }

    /** From the brand screens to the main menu, with the chooser's first profile. */
    public static void toMainMenu() throws Exception {
        toChooser();
        hit(FIRE);
        expect("the main menu", () -> on("GameData.mainMenu"));
    }

    /** True while the round takes the player's keys. */
    public static boolean playing() throws Exception {
        return ((Number) get("GameData.gameState")).intValue() == 2 && (Boolean) get("GameData.confirmKeyShown")
            && screen() == get("GameCanvas.gameScreen");
    }

    /** The answer slot 0..3 that is right for the question shown. */
    public static int rightSlot() throws Exception {
        return (Integer) field(field(get("GameCanvas.gameScreen"), "currentQuestion"), "answerIndex");
    }

    /** The emulator's screen as shown. */
    public static BufferedImage display() throws Exception {
        EmulatorContext c = (EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        return (BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** Waits until cond holds; a cond that throws (the game not yet there) does not hold. */
    public static void expect(String what, Condition cond) throws Exception {
        waitFor(what, () -> {
            try {
                return cond.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Waits until cond holds; fails after timeoutMillis or when a thread died of an exception. */
    public static void waitFor(String what, Condition cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!cond.holds()) {
            if (crash != null) {
                throw new AssertionError("a thread died while waiting for " + what, crash);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}

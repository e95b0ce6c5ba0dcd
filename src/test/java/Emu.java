import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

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
        Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, Files.createTempDirectory("emu").toFile());
        restart(overrides);
    }

    /** Starts Main again with the record stores the last run left. */
    public static void restart(String... overrides) throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old != null && old.getClass().getName().equals("Main")) {
            // The game's loop ends the MIDlet itself once running is cleared; wait for that, so
            // its notifyDestroyed cannot end the next run.
            Field running = old.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField("running");
            running.set(null, false);
            waitFor("the last run to end", () -> MIDletBridge.getCurrentMIDlet() != old);
        }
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

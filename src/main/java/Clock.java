/*
 * The time-limited (trial) play: a mode, a phase that decides what the result menu does, a stage,
 * a limit in days, and the running clock with its pause bookkeeping. It stays off unless something
 * starts it; nothing here passes a licence check.
 */
import javax.microedition.lcdui.Graphics;

public final class Clock {

    public static boolean active;
    public static boolean gameFinished;
    public static boolean running;
    public static long lastKeyTime;
    /** Days the trial lasts; -1 means no limit. */
    public static int limit = -1;
    public static int mode;
    public static long offset;
    public static long pauseStart;
    public static long pausedTime;
    public static int phase;
    public static int stage;
    public static long startTime;
    public static MenuScreen promptMenu;
    public static MenuScreen resultMenu;

    public static boolean isActive() {
        return active;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isExpired() {
        return limit != -1 && limit - GameCanvas.elapsedDays < 0;
    }

    public static boolean isTimeLimited() {
        return running && limit > 0;
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static void setPhase(int p) {
        phase = p;
    }

    public static void setStage(int s) {
        stage = s;
    }

    public static void start(int p) {
        running = true;
        phase = p;
        startTime = System.currentTimeMillis();
        pausedTime = 0L;
    }

    public static void restart() {
        start(phase);
    }

    public static void cancel(boolean stop) {
        active = false;
        if (stop) {
            running = false;
        }
    }

    /** The label of the entry that the clock adds to a menu, or null when it adds none. */
    public static Object getOption(int index) {
        return null;
    }

    public static void paint(Graphics g) {
    }
}

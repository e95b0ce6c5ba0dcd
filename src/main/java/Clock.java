/*
 * The time-limited (trial) play of a copy that the licence service runs as a trial: a mode that
 * decides where its menus end (1: the high score menu), a phase that decides what the result menu
 * does, a stage, a limit in days, and the running clock with its pause bookkeeping. The trial
 * comes into force only through License; the stand-in never activates, so the clock stays off.
 */
import javax.microedition.lcdui.Graphics;

public final class Clock {

    /** Set at start-up for a trial copy; cleared once its result menu is answered. */
    public static boolean active;
    public static boolean gameFinished;
    /** Set by GameData.startLevel on every round; it only counts for a trial copy. */
    public static boolean running;
    public static long lastKeyTime;
    /** Days the trial lasts, as the licence service gives it; -1 means no limit. */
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
        return running && License.isActivated();
    }

    public static boolean isExpired() {
        return limit != -1 && limit - GameCanvas.elapsedDays < 0;
    }

    /** A running trial with a limit: three questions per level, play time limit * 1300 ms. */
    public static boolean isTimeLimited() {
        return isRunning() && limit > 0;
    }

    public static void setMode(int m) {
        mode = m;
        active = License.isActivated();
    }

    /** Shows the result menu (the trial notice) over the main menu; phase decides its answer. */
    public static void setPhase(int p) {
        phase = p;
        if (resultMenu == null) {
            resultMenu = new MenuScreen(Main.instance.game);
            resultMenu.initMessage(GameCanvas.texts[125], GameCanvas.texts[255], GameCanvas.gameScreen);
            resultMenu.setActionEnabled((byte) 0, true);
        }
        resultMenu.attachOverlay(GameData.mainMenu, Options.display);
        GameCanvas.setScreen(resultMenu);
    }

    public static void setStage(int s) {
        stage = s;
    }

    /** Starts the clock over in phase p, e.g. 3 when the play time has run out. */
    public static void start(int p) {
        restart();
        setPhase(p);
    }

    public static void restart() {
        running = true;
        startTime = System.currentTimeMillis();
        pausedTime = 0L;
    }

    public static void cancel(boolean stop) {
        active = false;
        if (stop) {
            running = false;
        }
    }

    /** The main-menu entries of a trial copy: 0 unlocks the game, 1 plays the trial. */
    public static Object getOption(int index) {
        return GameCanvas.texts[index == 0 ? 254 : 256];
    }

    public static void paint(Graphics g) {
    }
}

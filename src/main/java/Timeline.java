/*
 * Stand-in for the 3D cut-scene player: this host has no 3D API (Glu-Suport-3D is false), so a
 * cut-scene is done as soon as it starts and draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class Timeline {

    public static void start() {
    }

    public static void start(int scene) {
    }

    public static void tick() {
    }

    public static boolean isDone() {
        return true;
    }

    public static void paint(Graphics g) {
    }

    public static void draw(Graphics g) {
    }

    public static void drawAlt(Graphics g) {
    }
}

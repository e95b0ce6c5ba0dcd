/*
 * The tip drawn over a menu.
 */
import javax.microedition.lcdui.Graphics;

public final class TipView {

    public static void update() {
    }

    public static void render(Graphics g) {
    }
}

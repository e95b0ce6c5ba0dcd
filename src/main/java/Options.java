/*
 * Base class of every screen that GameCanvas drives: GameCanvas calls update on each tick, paint
 * on each frame, show and setVisible when it switches screens, and onShow when the canvas comes
 * back into view. A menu hands its choices to the listener screen through onAction.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Options {

    /** The game canvas; menus pass it on as the displayable they are attached to. */
    public static GameCanvas display;
    /** Pointer position; stays 0 on keypad phones. */
    public static int touchX;
    public static int touchY;

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int headerHeight;

    public Options(GameCanvas canvas) {
        display = canvas;
        screenWidth = BaseCanvas.screenWidth;
        screenHeight = BaseCanvas.screenHeight;
        centerX = screenWidth >> 1;
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void setVisible(boolean visible);

    public abstract void onShow();

    public void show() {
    }

    /** Called by a menu whose listener this screen is, with the chosen row, its text and the action. */
    public void onAction(MenuScreen menu, int index, String title, byte action) {
    }
}

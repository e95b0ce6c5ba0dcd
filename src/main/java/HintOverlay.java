/*
 * The hint shown over a menu.
 */
public final class HintOverlay {

    public static boolean hintOn;
    public static MessageBox hintView;

    public static boolean isHinting() {
        return hintOn;
    }

    public static void useHint(int hint) {
        hintOn = false;
    }
}

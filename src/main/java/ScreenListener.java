/*
 * Marks a screen that reports its choices to a listener screen (Options.onAction).
 */
public interface ScreenListener {
}

/*
 * The debug overlay that GameCanvas.paint draws while debug mode is on: a title and one line per
 * value, filled by GameData.update from the round's state.
 */
public final class Cheats {

    public static String title;
    public static String[] lines;
    public static Object values;
}

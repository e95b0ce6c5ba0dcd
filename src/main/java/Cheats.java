/*
 * The debug overlay that GameCanvas.paint draws while debug mode is on: a title and one line per
 * value, filled by update from the screen and round state on every frame it is drawn.
 */
public final class Cheats {

    public static String title;
    public static String[] lines;
    public static Object values;

    public static void update() {
        int[] v = {GameCanvas.state, GameData.gameState, GameData.currentLevel, GameCanvas.gameScreen.score};
        String[] names = {"state ", "game ", "level ", "score "};
        lines = new String[v.length];
        for (int i = 0; i < v.length; ++i) {
            lines[i] = names[i] + v[i];
        }
        values = v;
        title = "DEBUG";
    }
}

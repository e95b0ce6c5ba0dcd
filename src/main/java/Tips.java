/*
 * Pages of tips shown one at a time in the tips screen.
 */
public final class Tips {

    public static String[] pages = new String[0];
}

/*
 * Stand-in for the licence service, which this build cannot reach: it always refuses, so the game
 * is never activated and state stays 0 (no notice, no disabled entry).
 */
public final class License {

    /** 1 shows the licence notice, 2 disables the first main-menu entry; 0 is neither. */
    public static int state;

    public static boolean isActivated() {
        return false;
    }
}

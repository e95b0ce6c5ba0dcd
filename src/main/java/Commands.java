/*
 * Platform commands forwarded by BaseCanvas.handleCommand.
 */
public final class Commands {

    public static void execute(int command) {
    }
}

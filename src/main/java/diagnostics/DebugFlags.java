/*
 * A single static, mutable flag that any code can read or change while running.
 */
package diagnostics;

public class DebugFlags {
    /**
     * When false, no job sends the card's pending notifications to the SM-DP+.
     */
    public static boolean processNotifications = true;
}

/*
 * Keeps three public static int values that are fixed at declaration but not final, so any caller
 * may reassign them.
 */
package app.notify;

public abstract class NotificationIconIds {
    public static int iconPrimary = 2130837504;
    public static int iconSecondary = 2130837505;
    public static int iconTertiary = 2130837506;
}

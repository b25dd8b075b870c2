/*
 * Holds one public static int that the static initializer sets when the class loads; callers can
 * still reassign it.
 */
package app.notify;

public abstract class LayoutIds {
    public static int mainLayout;
    
    static {
        LayoutIds.mainLayout = 2130968576;
    }
}

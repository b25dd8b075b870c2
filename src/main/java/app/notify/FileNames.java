/*
 * Static helper for output names; for example "a/b:c" becomes "a_b_c", as the activity test
 * expects.
 */
package app.notify;

public abstract class FileNames {
    /**
     * Replaces each character that a file name can't hold with '_'.
     */
    public static String sanitize(final String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }
}

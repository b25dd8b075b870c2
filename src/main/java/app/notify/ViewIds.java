/*
 * Numeric view IDs that the screen and the tests pass to findViewById: two inputs, the banner, and
 * the unlock and download buttons.
 */
package app.notify;

public abstract class ViewIds {
    /**
     * Literal resource IDs must match res/values/public.xml, or findViewById returns null.
     */
    public static int fileNameInput = 2131034112;
    public static int urlInput = 2131034113;
    public static int bannerContainer = 2131034114;
    public static int unlockButton = 2131034115;
    public static int downloadButton = 2131034116;
}

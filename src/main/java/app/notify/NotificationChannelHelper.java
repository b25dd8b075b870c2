/*
 * Wraps the NotificationChannel constructor in a static factory, passing the id, display name and
 * importance straight through unchanged.
 */
package app.notify;

import android.app.NotificationChannel;

public abstract class NotificationChannelHelper {
    public static NotificationChannel createChannel(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

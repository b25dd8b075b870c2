/*
 * Rate-limits posts to a NotificationManager by comparing the current time with the time of the
 * last accepted post; a dropped call is neither queued nor retried.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

public class ThrottledNotifier {
    private long lastNotifyTime;
    private NotificationManager notificationManager;

    public ThrottledNotifier(final NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    // Posts at most once per second unless forced.
    public void postNotification(final int id, final Notification notification, final boolean forceNotify) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stall or release the
        // throttle.
        final long currentTime = SystemClock.elapsedRealtime();
        // Strictly greater than 1000 ms: a call exactly 1000 ms after the last post is dropped,
        // while one 1001 ms after it is sent.
        if (forceNotify || currentTime - this.lastNotifyTime > 1000L) {
            this.notificationManager.notify(id, notification);
            // Forced posts also restart the one-second window.
            this.lastNotifyTime = currentTime;
        }
    }
}

/*
 * Drives the app end to end under Robolectric and offers its steps to the other tests as static
 * helpers. The steps need this order: share builds the activity, whose permission request
 * answerPermission then answers; a click queues the service start that startService takes; run
 * pumps the main looper. All the helpers share one storage folder, the main looper and
 * Robolectric's clock.
 */
package com.m3u8.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.notify.ViewIds;

/**
 * The start. Robolectric is the Android host, and this does the host's part: it launches
 * MainActivity from a share of -Dname and -Durl, allows the notification permission when the app
 * asks, presses Download, starts the DownloadService the activity asked for and runs the main
 * looper until the service has stopped itself, printing each notification as it changes.
 * mvn test -Dtest=AppLauncher -Dname=... -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * One folder under target for every test, made absolute once when the class loads.
     */
    private static final Path storage = Paths.get("target", "storage").toAbsolutePath();

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = share(System.getProperty("name"), System.getProperty("url"));
        answerPermission(activity, true);
        activity.findViewById(ViewIds.downloadButton).performClick();
        // Null builds a new service from the intent the click queued.
        DownloadService service = startService(null);
        run(() -> shadowOf(service).isStoppedBySelf());
    }

    static MainActivity share(String name, String url) {
        // As on a device, Downloads is the Download folder of external storage, which the
        // FileProvider shares. It keeps the folders it first finds, so every test uses the same one.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name).putExtra(Intent.EXTRA_TEXT, url);
        // setup() takes the activity through create, start and resume, so the share has been read
        // and the views exist before this returns.
        return Robolectric.buildActivity(MainActivity.class, share).setup().get();
    }

    /**
     * Answers the app's last permission request as the system does.
     */
    static void answerPermission(MainActivity activity, boolean grant) {
        // Throws if the activity has made no request, since the last request is then null.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (grant) {
            // Granted before the result is sent, so checks the activity makes on the result
            // already see the permission.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        // Only one result code is sent, so this fits a request for a single permission.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The permission request is queued as a started activity, and the result goes back against
        // that intent.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /**
     * Delivers the start the activity asked for to the running service, or to a new one.
     */
    static DownloadService startService(DownloadService service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            // create() runs onCreate only; the start itself is delivered by the next line.
            service = Robolectric.buildService(DownloadService.class, intent).create().get();
        }
        // Flags are 0 and startId is always 1, also when a second start reaches the same service.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Runs the main looper task by task, each a second after the last so that no update is held
     * back, printing each notification as it changes, until done or a minute has passed. Returns
     * the printed lines: "id: title | text | subtext".
     */
    static List<String> run(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Map<Integer, String> shown = new HashMap<>();
        List<String> lines = new ArrayList<>();
        // The one-minute limit is real time, unaffected by the simulated clock moved below.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                String line = posted.getId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.get(Notification.EXTRA_TEXT)
                        + " | " + notification.extras.get(Notification.EXTRA_SUB_TEXT);
                // put returns the line last shown for this id, so an unchanged notification prints
                // once; the returned line keeps its newlines, which callers match against.
                if (!line.equals(shown.put(posted.getId(), line))) {
                    System.out.println(line.replace('\n', ' '));
                    lines.add(line);
                }
            }
            if (done.getAsBoolean()) {
                break;
            }
            // Nothing is queued: wait 10 ms of real time for other threads to post work.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
                // Each task runs a simulated second after the last, so a notifier that drops
                // unforced posts within a second lets every one through.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            }
        }
        return lines;
    }
}

/*
 * Foreground service that runs one ffmpeg download per SessionInfo and shows each in its own
 * notification. onStartCommand either takes MainActivity.pendingTask as a new task or cancels the
 * task whose id arrives in key_stop. FfmpegRunner posts every callback to the main-thread Handler,
 * so each change to tasks happens on that thread. Log lines feed parseDuration until
 * durationSeconds is set; after that, "frame" lines drive updateProgress, updateSizeText and a
 * refreshed notification. Success or failure removes the task, the service stops when tasks
 * empties, and a partial wake lock is held from onCreate to onDestroy.
 */
package com.m3u8.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.notify.NotificationChannelHelper;
import app.notify.NotificationIconIds;
import app.notify.SessionInfo;
import app.notify.ThrottledNotifier;

public class DownloadService extends Service {
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    /**
     * Previous log line, used by parseDuration to find the line after "Duration:"; one field
     * serves all tasks of the service.
     */
    private String lastOutput = "";
    /**
     * SessionInfo objects of running downloads, changed only on the main thread.
     */
    private List tasks;
    private FfmpegRunner runner;
    private NotificationManager notificationManager;

    private void scanMediaFile(File file) {
        // Asks the media scanner to index the finished file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        sendBroadcast(mediaScanIntent);
    }

    private long parseTimeToSeconds(String time) {
        // Expects "hh:mm:ss" with whole-number parts, e.g. "01:02:03" gives 3600 + 120 + 3 = 3723.
        // Fractions or missing parts throw, and every caller catches that.
        String[] timePart = time.split(":");
        return ((long) Integer.parseInt(timePart[0])) * 3600 + ((long) Integer.parseInt(timePart[1])) * 60 + ((long) Integer.parseInt(timePart[2]));
    }

    private void configureNotification(Notification.Builder builder) {
        // From API 26 sound and vibration are muted on the channel created in onCreate; older
        // versions mute each notification instead.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("notification_channel_download");
        } else {
            builder.setSound(null, null);
            builder.setVibrate(null);
        }
    }

    private String getShortTitle(SessionInfo sessionInfo) {
        // Longer names keep their first 24 and last 12 characters around "...", e.g. a
        // 50-character name becomes 39 characters.
        if (sessionInfo.fileName.length() <= 36) {
            return sessionInfo.fileName;
        }
        return sessionInfo.fileName.replaceFirst("(.{24}).+(.{12})", "$1...$2");
    }

    private String formatSize(long value, boolean useMetric) {
        int unit;
        String pfx;
        double exp;
        if (useMetric) {
            unit = 1000;
        } else {
            unit = 1024;
        }
        // Values below one unit print as raw bytes, e.g. 999 in metric gives "999 B".
        if (value < ((long) unit)) {
            return value + " B";
        }
        // exp is the truncated power of unit, e.g. 1,500,000 metric gives a log ratio of about
        // 2.06, so exp 2, prefix "M" and "1.5\nMB". Binary prefixes get an "i", as in "KiB", and
        // the result has a line break between number and unit.
        exp = (int) (Math.log(value) / Math.log(unit));
        if (useMetric) {
            pfx = String.valueOf("kMGTPE".charAt(((int) exp) - 1));
        } else {
            pfx = String.valueOf("KMGTPE".charAt(((int) exp) - 1)) + 'i';
        }
        return String.format("%.1f\n%sB", value / Math.pow(unit, exp), pfx);
    }

    private void removeTask(SessionInfo sessionInfo) {
        try {
            // cancelled is set before session.cancel() so the callbacks that follow treat the
            // ending as a stop, not a failure.
            sessionInfo.cancelled = true;
            sessionInfo.session.cancel();
            tasks.remove(sessionInfo);
            // Removing the last task stops the service, which releases the wake lock in onDestroy.
            if (tasks.isEmpty()) {
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateProgress(SessionInfo sessionInfo, String output) {
        // Any parse failure is swallowed and leaves progress at its previous value.
        try {
            // Takes the text between "time=" and " bitrate=" minus its last three characters, e.g.
            // "time=00:01:05.00 bitrate=" yields "00:01:05".
            String timeStr = output.substring(output.indexOf("time=") + 5, output.indexOf(" bitrate=") - 3);
            // A durationSeconds of -1 marks a livestream. Then progress holds elapsed seconds
            // instead of a percentage, e.g. 65 s of a 130 s video gives 50.
            if (sessionInfo.durationSeconds == -1) {
                sessionInfo.progress = (int) parseTimeToSeconds(timeStr);
            } else {
                sessionInfo.progress = (int) ((parseTimeToSeconds(timeStr) * 100) / sessionInfo.durationSeconds);
            }
        } catch (Exception e) {
        }
    }

    private String updateSizeText(SessionInfo sessionInfo, String output) {
        // With null output it only reformats the stored sizeBytes, as the final notifications
        // need.
        if (output == null) {
            return formatSize(sessionInfo.sizeBytes, true);
        }
        try {
            // Reads the number between "size=" and "kB" at 1000 bytes per kB, e.g. "size=
            // 2048kB" stores 2,048,000 and shows "2.0\nMB"; a parse failure returns an empty sub
            // text.
            long sizeKB = Long.parseLong(output.substring(output.indexOf("size=") + 5, output.indexOf("kB")).trim());
            sessionInfo.sizeBytes = sizeKB * 1000;
            return formatSize(sessionInfo.sizeBytes, true);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Runs for every line while durationSeconds is still 0.
     */
    private void parseDuration(SessionInfo sessionInfo, String output) {
        // A failed parse leaves durationSeconds at 0, so the next line is tried again.
        try {
            // The duration value arrives in the line after the one containing "Duration:"
            if (!this.lastOutput.contains("Duration:")) {
                // Until a "Duration:" line has been seen, each line only replaces lastOutput;
                // after that lastOutput is no longer updated here.
                this.lastOutput = output;
                return;
            }
            String durationText = output.trim();
            // "N/A" marks a livestream with -1, which is non-zero and so also ends duration
            // parsing.
            if (durationText.equals("N/A")) {
                sessionInfo.durationSeconds = -1;
                return;
            }
            // Drops the last three characters before parsing, e.g. "00:02:10.50" becomes
            // "00:02:10", giving 130 seconds.
            sessionInfo.durationSeconds = parseTimeToSeconds(durationText.substring(0, durationText.length() - 3));
            // The cap matches the -t limit MainActivity passes to ffmpeg in demo mode, e.g. a 1200
            // s video is capped at 600 s, so 300 s downloaded shows 50%.
            if (sessionInfo.demoMode && sessionInfo.durationSeconds > MainActivity.maxDurationSeconds) {
                sessionInfo.durationSeconds = MainActivity.maxDurationSeconds;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must run before any callback arrives: it sets sessionInfo.notifier, used by all three
     * callbacks, and session, which removeTask cancels.
     */
    private void startDownload(final SessionInfo sessionInfo) {
        Notification.Builder builder = new Notification.Builder(DownloadService.this);
        builder.setContentTitle(getShortTitle(sessionInfo));
        builder.setSmallIcon(NotificationIconIds.iconSecondary);
        // The first bar is indeterminate because the duration has not been read yet.
        builder.setProgress(100, sessionInfo.progress, true);
        builder.setContentText(sessionInfo.progress + "%");
        builder.setOngoing(true);
        int i = sessionInfo.sessionId;
        // The session id is both request code and key_stop extra, giving each task its own Stop
        // PendingIntent that onStartCommand maps back to the task.
        Intent intent = new Intent(DownloadService.this, DownloadService.class).putExtra("key_stop", sessionInfo.sessionId);
        DownloadService downloadService = DownloadService.this;
        builder.addAction(new Notification.Action.Builder(NotificationIconIds.iconPrimary, "Stop", PendingIntent.getService(downloadService, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        configureNotification(builder);
        // The session id is the notification id, so later posts from the notifier with that id
        // replace this one.
        startForeground(sessionInfo.sessionId, builder.build());
        sessionInfo.notifier = new ThrottledNotifier(notificationManager);
        sessionInfo.session = runner.execute(sessionInfo.arguments, handler, new FfmpegRunner.DownloadCallback() {
            @Override
            public void onProgress(String output) {
                // Lines that arrive after a stop are ignored.
                if (sessionInfo.cancelled) {
                    return;
                }
                // A durationSeconds of 0 means the duration has not been read yet, and lines go to
                // parseDuration until it is.
                if (sessionInfo.durationSeconds == 0) {
                    parseDuration(sessionInfo, output);
                } else if (output.startsWith("frame")) {
                    updateProgress(sessionInfo, output);
                    Notification.Builder builder = new Notification.Builder(DownloadService.this);
                    builder.setContentTitle(getShortTitle(sessionInfo));
                    builder.setSmallIcon(NotificationIconIds.iconSecondary);
                    // Livestreams keep an indeterminate bar and show elapsed time, e.g. progress
                    // 65 reads "Downloading livestream @ 01:05".
                    builder.setProgress(100, sessionInfo.progress, sessionInfo.durationSeconds == -1);
                    String contentText = sessionInfo.durationSeconds == -1 ? "Downloading livestream @ " + DateUtils.formatElapsedTime(sessionInfo.progress) : sessionInfo.progress + "%";
                    builder.setContentText(contentText);
                    builder.setSubText(updateSizeText(sessionInfo, output));
                    builder.setOngoing(true);
                    int i = sessionInfo.sessionId;
                    Intent intent = new Intent(DownloadService.this, DownloadService.class).putExtra("key_stop", sessionInfo.sessionId);
                    DownloadService downloadService = DownloadService.this;
                    builder.addAction(new Notification.Action.Builder(NotificationIconIds.iconPrimary, "Stop", PendingIntent.getService(downloadService, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
                    configureNotification(builder);
                    sessionInfo.notifier.postNotification(sessionInfo.sessionId, builder.build(), false);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (sessionInfo.cancelled) {
                    // A stopped session that ends in failure is handed to onSuccess and cleaned up
                    // like a completed one.
                    onSuccess();
                } else {
                    removeTask(sessionInfo);
                    Notification.Builder builder = new Notification.Builder(DownloadService.this);
                    builder.setContentTitle(getShortTitle(sessionInfo));
                    builder.setSmallIcon(NotificationIconIds.iconTertiary);
                    builder.setContentText("Download failed");
                    builder.setSubText(updateSizeText(sessionInfo, null));
                    configureNotification(builder);
                    sessionInfo.notifier.postNotification(sessionInfo.sessionId, builder.build(), true);
                }
            }

            @Override
            public void onSuccess() {
                // Also reached after a stop, through FfmpegRunner's cancel branch or onFailure
                // above, so a partly written file is scanned and reported as complete too.
                scanMediaFile(new File(sessionInfo.filePath));
                removeTask(sessionInfo);
                Notification.Builder builder = new Notification.Builder(DownloadService.this);
                builder.setContentTitle(getShortTitle(sessionInfo));
                builder.setSmallIcon(NotificationIconIds.iconTertiary);
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(sessionInfo.filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                builder.setLargeIcon(thumbnail);
                builder.setContentText("Download complete");
                // A content URI from the FileProvider, with a read grant, opens the file in a video viewer.
                builder.setContentIntent(PendingIntent.getActivity(DownloadService.this, 0, new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(DownloadService.this, "com.m3u8.downloader.fileprovider", new File(sessionInfo.filePath)), "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
                builder.setAutoCancel(true);
                builder.setSubText(updateSizeText(sessionInfo, null));
                configureNotification(builder);
                sessionInfo.notifier.postNotification(sessionInfo.sessionId, builder.build(), true);
            }
        });
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService("power");
        // The partial wake lock keeps the CPU running with the screen off for as long as the
        // service exists.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dl:tag");
        wakeLock.acquire();
        notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannelHelper.createChannel("notification_channel_download", "Download notifications", 3);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Created in onCreate on the main thread, so callbacks posted by FfmpegRunner run there.
        handler = new Handler();
        runner = new FfmpegRunner();
        tasks = new ArrayList();
    }

    @Override // android.app.Service
    public void onDestroy() {
        wakeLock.release();
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Session ids start at 1, so the default -1 means a new task from MainActivity rather than
        // a Stop action.
        if (intent.getIntExtra("key_stop", -1) == -1) {
            // MainActivity sets pendingTask just before starting the service; each start takes
            // whatever task is stored at that moment.
            SessionInfo sessionInfo = MainActivity.pendingTask;
            tasks.add(sessionInfo);
            startDownload(sessionInfo);
        } else {
            int sessionId = intent.getIntExtra("key_stop", -1);
            Iterator it = tasks.iterator();
            while (it.hasNext()) {
                SessionInfo sessionInfo2 = (SessionInfo) it.next();
                // Only the first matching task is removed; an unknown id does nothing.
                if (sessionInfo2.sessionId == sessionId) {
                    removeTask(sessionInfo2);
                    return Service.START_NOT_STICKY;
                }
            }
        }
        return Service.START_NOT_STICKY;
    }
}

/*
 * Runs real downloads through the activity, the service and ffmpeg, so ffmpeg and ffprobe must be
 * on the path. Sources are HLS playlists that ffmpeg writes from its lavfi test pattern into a
 * class-wide temporary folder. Each test shares a URL, hands the start to a service and pumps the
 * main looper with AppLauncher.run, then checks the notifications, the saved file and its duration
 * as ffprobe measures it.
 */
package com.m3u8.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.notify.ThrottledNotifier;
import app.notify.ViewIds;

/**
 * Downloads through MainActivity, DownloadService and ffmpeg, from inputs ffmpeg makes from lavfi.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * One temporary folder for the whole class, holding the 20-second playlist that every download
     * test can reuse.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static String vod;

    @BeforeClass
    public static void makeVod() throws Exception {
        vod = makeVod("vod", 20);
    }

    @Before
    public void reset() {
        // Restarts the static task counter, since the assertions expect the first download's
        // notification at id 1.
        MainActivity.taskCounter = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    private static String makeVod(String name, int seconds) throws Exception {
        String playlist = new File(folder.getRoot(), name + ".m3u8").getPath();
        // At 10 frames per second, -g 10 gives a keyframe each second, and -hls_time 10 cuts the
        // 20-second source into two segments of a finished (vod) playlist.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-g", "10", "-f", "hls", "-hls_time", "10", "-hls_playlist_type", "vod", playlist);
        return playlist;
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with ffmpeg's merged output as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static double duration(File file) throws Exception {
        // csv=p=0 prints the bare number of seconds, such as 20.000000.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath()).trim());
    }

    private static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Shares the URL, presses Download and hands the start to the service.
     */
    private static DownloadService download(String name, String url) {
        AppLauncher.share(name, url).findViewById(ViewIds.downloadButton).performClick();
        return AppLauncher.startService(null);
    }

    private static Notification notification(int id) {
        // Reads the shadow manager's copy of the notification posted under this id.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(int id) {
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadToDownloads() throws Exception {
        DownloadService service = download("clip", vod);
        List<String> lines = AppLauncher.run(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // At least one progress update of 1% or more, with the size as subtext after a newline, as
        // in "1: clip.mp4 | 35% | 812.5\nkB".
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("1: clip\\.mp4 \\| [1-9]\\d*% \\| [\\d.]+\\nkB")));
        assertTrue(lines.toString(), lines.get(lines.size() - 1).matches("1: clip\\.mp4 \\| Download complete \\| [\\d.]+\\nkB"));
        // Tapping the notification opens the file for viewing, with read access granted to the
        // viewer.
        Intent view = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.toString(), (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI must answer a query with the file's name and its real size on disk.
        try (Cursor video = RuntimeEnvironment.getApplication().getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(view.toString(), video != null && video.moveToFirst());
            assertEquals("clip.mp4", video.getString(video.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(downloaded("clip.mp4").length(), video.getLong(video.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The whole 20-second source is kept, within half a second.
        assertEquals(20, duration(downloaded("clip.mp4")), 0.5);
    }

    @Test
    public void demoKeepsFirst600Seconds() throws Exception {
        String source = makeVod("long", 700);
        DownloadService service = download("long", source);
        AppLauncher.run(() -> shadowOf(service).isStoppedBySelf());
        // 700 seconds in, 600 out: the limit in the download arguments cuts it.
        assertEquals(600, duration(downloaded("long.mp4")), 0.5);
        // The last progress is at 599 s of the 600 s cap: 99%, where 700 s would give 85%.
        assertEquals(99, MainActivity.pendingTask.progress);
    }

    @Test
    public void livestreamStopsFromNotification() throws Exception {
        File live = new File(folder.getRoot(), "live.m3u8");
        // Without a playlist type and with -re, ffmpeg keeps adding one-second segments in real
        // time, as a livestream does.
        Process source = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-re", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
                "-c:v", "libx264", "-g", "10", "-f", "hls", "-hls_time", "1", live.getPath()).start();
        try {
            // Wait for the first playlist write before sharing its path.
            while (!live.exists()) {
                Thread.sleep(100);
            }
            DownloadService service = download("live", live.getPath());
            // Runs until the progress shows 2 to 9 seconds recorded, so some video is saved before
            // stopping.
            AppLauncher.run(() -> text(1).matches("Downloading livestream @ 00:0[2-9]"));
            assertTrue(text(1), text(1).matches("Downloading livestream @ 00:0[2-9]"));
            // Delivers the notification's first action to the service as a second start (startId
            // 2), which ends the recording.
            service.onStartCommand(shadowOf(notification(1).actions[0].actionIntent).getSavedIntent(), 0, 2);
            AppLauncher.run(() -> text(1).equals("Download complete"));
            assertEquals("Download complete", text(1));
            assertTrue(duration(downloaded("live.mp4")) > 0);
        } finally {
            source.destroy();
        }
    }

    @Test
    public void unreadableUrlFails() throws Exception {
        DownloadService service = download("missing", folder.getRoot() + "/missing.m3u8");
        AppLauncher.run(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Download failed", text(1));
    }

    @Test
    public void twoDownloadsAtOnce() throws Exception {
        MainActivity first = AppLauncher.share("first", vod);
        MainActivity second = AppLauncher.share("second", vod);
        first.findViewById(ViewIds.downloadButton).performClick();
        DownloadService service = AppLauncher.startService(null);
        second.findViewById(ViewIds.downloadButton).performClick();
        // The second start reaches the running service, so one service handles both downloads.
        AppLauncher.startService(service);
        AppLauncher.run(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Each download keeps its own notification: id 1 for the first, id 2 for the second.
        assertEquals("first.mp4", notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second.mp4", notification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download complete", text(1));
        assertEquals("Download complete", text(2));
    }

    @Test
    public void failureMessages() throws Exception {
        // Every write to /dev/full fails with no space left on the device, which the runner words
        // as shown.
        assertEquals("Download failed - No storage space left",
                failure("-y", "-f", "lavfi", "-i", "testsrc=size=640x480", "-t", "5", "-c:v", "rawvideo", "-f", "nut", "/dev/full"));
        // ffmpeg can't write this proc file, and the runner reports that failure as the SD card
        // message.
        assertEquals("Download failed - Downloading to SD card not supported",
                failure("-y", "-f", "lavfi", "-i", "testsrc", "-t", "1", "-f", "mpegts", "/proc/sys/kernel/osrelease"));
    }

    private static String failure(String... arguments) throws InterruptedException {
        List<String> failures = new ArrayList<>();
        // Callbacks arrive through a main-looper handler, so run() pumps the looper until one has
        // been recorded.
        new FfmpegRunner().execute(arguments, new Handler(Looper.getMainLooper()), new FfmpegRunner.DownloadCallback() {
            @Override
            public void onProgress(String line) {
            }

            @Override
            public void onSuccess() {
                // A success is recorded too, so the test fails by mismatch instead of waiting a
                // minute.
                failures.add("succeeded");
            }

            @Override
            public void onFailure(String error) {
                failures.add(error);
            }
        });
        AppLauncher.run(() -> !failures.isEmpty());
        return failures.get(0);
    }

    @Test
    public void throttlePassesOnlyForcedUpdatesWithinASecond() {
        ThrottledNotifier notifier = new ThrottledNotifier(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Moves the clock two seconds on, so the first unforced post is not held back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        notifier.postNotification(1, withText("a"), false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // Exactly 1000 ms after "a" is still within the second, so "b" is dropped.
        notifier.postNotification(1, withText("b"), false);
        assertEquals("a", text(1));
        // A forced post passes regardless of timing.
        notifier.postNotification(1, withText("c"), true);
        assertEquals("c", text(1));
    }

    private static Notification withText(String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "channel").setContentText(text).build();
    }
}

/*
 * Checks the activity's own part: filling the screen from a share, refusing empty input, the
 * notification permission path (request, rationale toast, settings dialog) and the task it hands
 * to the download service. Each test resets the activity's static counter and pending task, which
 * otherwise carry over between tests.
 */
package com.m3u8.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.notify.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    @Before
    public void reset() {
        MainActivity.taskCounter = 0;
        MainActivity.pendingTask = null;
    }

    @Test
    public void screenOpensFilledFromShare() {
        MainActivity activity = AppLauncher.share("My clip", "https://example.com/a.m3u8");
        assertEquals("My clip", ((EditText) activity.findViewById(ViewIds.fileNameInput)).getText().toString());
        assertEquals("https://example.com/a.m3u8", ((EditText) activity.findViewById(ViewIds.urlInput)).getText().toString());
        // isShown needs the view and all its parents visible; while unpaid, the banner and the
        // unlock button are shown.
        assertTrue(activity.findViewById(ViewIds.bannerContainer).isShown());
        assertTrue(activity.findViewById(ViewIds.unlockButton).isShown());
        assertTrue(activity.findViewById(ViewIds.downloadButton).isShown());
    }

    @Test
    public void emptyNameOrUrlStartsNothing() {
        // With the permission already held, a click goes straight to the input checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        // Each case is name, URL and expected toast; a URL of only a space counts as empty too.
        String[][] cases = {{"", "https://example.com/a.m3u8", "File name is empty"}, {"My clip", " ", "Video url is empty"}};
        for (String[] input : cases) {
            MainActivity activity = AppLauncher.share(input[0], input[1]);
            activity.findViewById(ViewIds.downloadButton).performClick();
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // Neither case queues a service start.
            assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        }
    }

    @Test
    public void deniedPermissionAsksAgainOrOpensSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        MainActivity activity = AppLauncher.share("My clip", "https://example.com/a.m3u8");
        // Granted at launch, so opening the screen asks for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).denyPermissions(NOTIFICATIONS);
        activity.findViewById(ViewIds.downloadButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denied at click time: the click asks with request code 1002 and starts nothing.
        assertEquals(1002, request.requestCode);
        assertEquals(NOTIFICATIONS, request.requestedPermissions[0]);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // When the system says to show a rationale, a denial gives a toast and a fresh request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFICATIONS, true);
        AppLauncher.answerPermission(activity, false);
        assertEquals("Notification permission is needed to download videos", ShadowToast.getTextOfLatestToast());
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // Without a rationale, a denial opens the "Enable permissions" dialog instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFICATIONS, false);
        AppLauncher.answerPermission(activity, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable permissions", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers its button click through the main looper, so idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings screen opens on this app's details page, named by its package URI.
        assertEquals("package:com.m3u8.downloader", settings.getDataString());
    }

    @Test
    public void downloadHandsSessionToService() {
        // The name "a/b:c" becomes "a_b_c" in both the file name and the output path.
        MainActivity activity = AppLauncher.share("a/b:c", "https://example.com/a.m3u8");
        AppLauncher.answerPermission(activity, true);
        activity.findViewById(ViewIds.downloadButton).performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals("a_b_c.mp4", MainActivity.pendingTask.fileName);
        String output = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/a_b_c.mp4";
        assertEquals(output, MainActivity.pendingTask.filePath);
        // ffmpeg arguments: overwrite, input, start at 0, keep 600 seconds, copy streams without
        // re-encoding, output path.
        assertEquals(Arrays.asList("-y", "-i", "https://example.com/a.m3u8", "-ss", "0", "-t", "600", "-c", "copy", output),
                Arrays.asList(MainActivity.pendingTask.arguments));
        assertEquals("Download started for a_b_c.mp4, check notification for progress", ShadowToast.getTextOfLatestToast());
        // The activity closes itself once the service has its task.
        assertTrue(activity.isFinishing());
    }
}

/*
 * Screen that collects a file name and stream URL, optionally from a share intent, and hands them
 * to DownloadService as an ffmpeg task. It requests whichever runtime permission the Android
 * version needs, creates a BillingManager whose callbacks hide the unlock banner, and lets the
 * unlock button start the purchase flow. Pressing download builds a SessionInfo, publishes it
 * through the static pendingTask, starts the service and closes the activity. Without the full
 * version each task is a demo limited to maxDurationSeconds.
 */
package com.m3u8.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import app.notify.FileNames;
import app.notify.LayoutIds;
import app.notify.SessionInfo;
import app.notify.ViewIds;

public class MainActivity extends Activity {
    /**
     * Last id handed out; the next task gets taskCounter + 1, so ids start at 1 and
     * DownloadService can treat -1 as no id.
     */
    public static int taskCounter;

    /**
     * Written just before the service is started and read by DownloadService.onStartCommand.
     */
    public static SessionInfo pendingTask;

    /**
     * Demo limit in seconds, used in ffmpeg's -t argument and by DownloadService to cap the known
     * duration.
     */
    public static long maxDurationSeconds = 600;

    private EditText nameInput;
    private EditText urlInput;
    private ViewGroup bannerContainer;
    private BillingManager billing;

    private boolean hasRequiredPermission() {
        // API 33 and up needs notification permission, API 23 to 28 needs storage write
        // permission, and other levels need neither.
        if (Build.VERSION.SDK_INT >= 33) {
            return checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 28) {
            return true;
        }
        return checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRequiredPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                // Request codes 1002 and 1001 are matched again in onRequestPermissionsResult.
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
            }
        } else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1001);
        }
    }

    private void showPermissionDialog(String message) {
        new AlertDialog.Builder(this).setTitle("Enable permissions").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's details page in system settings so the user can grant the
                // permission there.
                MainActivity.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + MainActivity.this.getPackageName())));
            }
        }).setCancelable(false).show();
    }

    private void startDownload(boolean demoMode) {
        File downloadDir;
        String fileName = nameInput.getText().toString();
        String videoUrl = urlInput.getText().toString().trim();
        // An empty name or URL shows a toast and starts nothing.
        if (fileName.isEmpty()) {
            Toast.makeText(this, "File name is empty", Toast.LENGTH_SHORT).show();
        } else if (videoUrl.isEmpty()) {
            Toast.makeText(this, "Video url is empty", Toast.LENGTH_SHORT).show();
        } else {
            SessionInfo sessionInfo = new SessionInfo();
            // Increments the shared counter, e.g. after two downloads the third task gets id 3.
            sessionInfo.sessionId = taskCounter + 1;
            taskCounter = sessionInfo.sessionId;
            // The sanitized name gets ".mp4" and is placed in the public Downloads directory.
            sessionInfo.fileName = FileNames.sanitize(fileName) + ".mp4";
            sessionInfo.filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + sessionInfo.fileName;
            sessionInfo.videoUrl = videoUrl;
            // In demo mode DownloadService caps the duration.
            sessionInfo.demoMode = demoMode;
            // Without the full version only the first maxDurationSeconds seconds are downloaded
            if (demoMode) {
                // "-ss 0 -t" keeps only the first maxDurationSeconds (600) seconds; both variants
                // copy streams without re-encoding and overwrite an existing file via -y.
                sessionInfo.arguments = new String[]{"-y", "-i", videoUrl, "-ss", "0", "-t", String.valueOf(maxDurationSeconds), "-c", "copy", sessionInfo.filePath};
            } else {
                sessionInfo.arguments = new String[]{"-y", "-i", videoUrl, "-c", "copy", sessionInfo.filePath};
            }
            // Downloads is created if missing so ffmpeg can write the output file.
            if (!(downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).exists()) {
                downloadDir.mkdirs();
            }
            // Must be set before the service starts, since onStartCommand reads it.
            pendingTask = sessionInfo;
            Intent serviceIntent = new Intent(this, DownloadService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 the service is started in the foreground; DownloadService calls
                // startForeground in its own startDownload.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            Toast.makeText(this, "Download started for " + sessionInfo.fileName + ", check notification for progress", Toast.LENGTH_LONG).show();
            // The activity closes after the hand-off; progress is followed in the notification.
            finish();
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainLayout);
        nameInput = (EditText) findViewById(ViewIds.fileNameInput);
        urlInput = (EditText) findViewById(ViewIds.urlInput);
        bannerContainer = (ViewGroup) findViewById(ViewIds.bannerContainer);
        // Prefills from a share intent's subject and text extras; missing extras leave the fields
        // empty.
        nameInput.setText(getIntent().getStringExtra("android.intent.extra.SUBJECT"));
        urlInput.setText(getIntent().getStringExtra("android.intent.extra.TEXT"));
        billing = new BillingManager(this, new BillingManager.BillingListener() {
            @Override
            public void onQueryComplete() {
                // Runs after the startup purchase query, so the banner hides only if an owned
                // purchase was found.
                if (MainActivity.this.billing.isUnlocked()) {
                    MainActivity.this.bannerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onUnlocked() {
                MainActivity.this.bannerContainer.setVisibility(View.GONE);
            }
        });
        // Permission is asked at launch and again on each download press until granted.
        if (!hasRequiredPermission()) {
            requestRequiredPermission();
        }
        findViewById(ViewIds.unlockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.billing.launchPurchaseFlow();
            }
        });
        View downloadButton = findViewById(ViewIds.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.this.hasRequiredPermission()) {
                    MainActivity.this.requestRequiredPermission();
                } else {
                    // A download is a demo unless billing reports the full version unlocked.
                    MainActivity.this.startDownload(!MainActivity.this.billing.isUnlocked());
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String message;
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
            // Continues only for request 1001 when the result is empty or denied; a grant returns
            // here.
            if (requestCode != 1001 || ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_DENIED))) {
                return;
            }
            // When a rationale is due, a toast explains and the request repeats; otherwise a
            // still-denied permission leads to the settings dialog.
            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                Toast.makeText(this, "Storage permission is needed to download videos", Toast.LENGTH_LONG).show();
                requestRequiredPermission();
                return;
            } else if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == -1) {
                message = "Storage permission is needed to download videos, please enable permission from app settings";
                showPermissionDialog(message);
                return;
            } else {
                return;
            }
        }
        // Same handling for the notification request 1002 on API 33 and up; other levels return
        // here.
        if (Build.VERSION.SDK_INT < 33 || requestCode != 1002 || ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_DENIED))) {
            return;
        }
        if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
            Toast.makeText(this, "Notification permission is needed to download videos", Toast.LENGTH_LONG).show();
            requestRequiredPermission();
        } else if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") == -1) {
            message = "Notification permission is needed to download videos, please enable permission from app settings";
            showPermissionDialog(message);
        }
    }
}

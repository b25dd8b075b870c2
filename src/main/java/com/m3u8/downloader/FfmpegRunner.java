/*
 * Starts an asynchronous ffmpeg run with FFmpegKit and relays its events to a DownloadCallback
 * through the given Handler. Each log message becomes onProgress, and completion becomes either
 * onSuccess or onFailure, all run on the handler's thread; statistics are ignored. The returned
 * FFmpegSession lets the caller cancel the run later.
 */
package com.m3u8.downloader;

import android.os.Handler;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

public class FfmpegRunner {
    public interface DownloadCallback {
        void onProgress(String line);

        void onSuccess();

        void onFailure(String error);
    }

    public FFmpegSession execute(String[] arguments, final Handler handler, final DownloadCallback callback) {
        return FFmpegKit.executeWithArgumentsAsync(arguments, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                // Posting runs the callback on the handler's thread instead of the thread
                // FFmpegKit calls from.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onSuccess runs when ffmpeg succeeded or was cancelled; everything else is
                        // a failure.
                        if (ReturnCode.isSuccess(session.getReturnCode()) || ReturnCode.isCancel(session.getReturnCode())) {
                            callback.onSuccess();
                            return;
                        }
                        // The message is chosen by searching the whole session output; only the
                        // out-of-space and permission-denied cases get text, and any other failure
                        // passes null.
                        String error = session.getOutput();
                        String displayError = null;
                        if (error.contains("No space left on device")) {
                            displayError = "Download failed - No storage space left";
                        } else if (error.contains("Permission denied")) {
                            displayError = "Download failed - Downloading to SD card not supported";
                        }
                        callback.onFailure(displayError);
                    }
                });
            }
        }, new LogCallback() {
            @Override
            public void apply(Log log) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every log message goes to onProgress unfiltered; the callback decides
                        // which lines matter.
                        callback.onProgress(log.getMessage());
                    }
                });
            }
        }, new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
            }
        });
    }
}

package com.m3u8.downloader;

import android.os.Handler;

import com.arthenica.ffmpegkit.e_2;
import com.arthenica.ffmpegkit.f_2;
import com.arthenica.ffmpegkit.h_2;
import com.arthenica.ffmpegkit.i_2;
import com.arthenica.ffmpegkit.m_2;
import com.arthenica.ffmpegkit.p_2;
import com.arthenica.ffmpegkit.q_2;

public class FfmpegRunner {
    public interface DownloadCallback {
        void onProgress(String line);

        void onSuccess();

        void onFailure(String error);
    }

    /**
     * Each callback is posted to the given handler, so DownloadCallback methods run on that
     * handler's thread.
     */
    public e_2 execute(String[] arguments, final Handler handler, final DownloadCallback callback) {
        return com.arthenica.ffmpegkit.d_2.b(arguments, new f_2() {
            @Override
            public void a(e_2 session) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onSuccess runs when either m_2 check on session.n() passes; everything
                        // else is a failure.
                        if (m_2.c(session.n()) || m_2.b(session.n())) {
                            callback.onSuccess();
                            return;
                        }
                        String error = session.m();
                        String displayError = null;
                        // Only these two messages get user text. Other failures pass null to
                        // onFailure.
                        if (error.contains("No space left on device")) {
                            displayError = "Download failed - No storage space left";
                        } else if (error.contains("Permission denied")) {
                            displayError = "Download failed - Downloading to SD card not supported";
                        }
                        callback.onFailure(displayError);
                    }
                });
            }
        }, new i_2() {
            @Override
            public void a(h_2 stats) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each value is forwarded as one progress line.
                        callback.onProgress(stats.a());
                    }
                });
            }
        }, new q_2() {
            @Override
            public void a(p_2 bits) {
            }
        });
    }
}

// Stand-in for FFmpegKit's return code (not the library).
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    /** Ended well. */
    public static boolean isSuccess(ReturnCode code) {
        return code.value == 0;
    }

    /** Cancelled: ffmpeg ends with 255 when a signal stops it. */
    public static boolean isCancel(ReturnCode code) {
        return code.value == 255;
    }
}

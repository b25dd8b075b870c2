// Stand-in for FFmpegKit's return code (not the library).
package com.arthenica.ffmpegkit;

public class m_2 {
    private final int value;

    m_2(int value) {
        this.value = value;
    }

    /** Ended well. */
    public static boolean c(m_2 code) {
        return code.value == 0;
    }

    /** Cancelled: ffmpeg ends with 255 when a signal stops it. */
    public static boolean b(m_2 code) {
        return code.value == 255;
    }
}

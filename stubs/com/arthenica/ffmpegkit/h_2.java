// Stand-in for FFmpegKit's log message (not the library).
package com.arthenica.ffmpegkit;

public class h_2 {
    private final String message;

    h_2(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}

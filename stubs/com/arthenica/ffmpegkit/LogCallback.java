// Stand-in for FFmpegKit's log callback (not the library).
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}

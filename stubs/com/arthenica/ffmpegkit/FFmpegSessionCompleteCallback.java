// Stand-in for FFmpegKit's complete callback (not the library).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}

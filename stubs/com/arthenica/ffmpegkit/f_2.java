// Stand-in for FFmpegKit's complete callback (not the library).
package com.arthenica.ffmpegkit;

public interface f_2 {
    void a(e_2 session);
}

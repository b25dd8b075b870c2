// Stand-in for FFmpegKit's log callback (not the library).
package com.arthenica.ffmpegkit;

public interface i_2 {
    void a(h_2 message);
}

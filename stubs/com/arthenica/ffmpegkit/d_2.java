// Stand-in for FFmpegKit's entry point (not the library): runs Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

public class d_2 {
    /**
     * Starts ffmpeg with these arguments on a background thread and returns its session at once.
     */
    public static e_2 b(String[] arguments, f_2 complete, i_2 log, q_2 statistics) {
        e_2 session = new e_2(arguments);
        Thread thread = new Thread(() -> session.run(complete, log), "ffmpeg");
        thread.setDaemon(true);
        thread.start();
        return session;
    }
}

// Stand-in for FFmpegKit's entry point (not the library): runs Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    /**
     * Starts ffmpeg with these arguments on a background thread and returns its session at once.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        // The statistics callback is never called here, while FFmpegKit calls it with progress as
        // the encoding runs.
        FFmpegSession session = new FFmpegSession(arguments);
        Thread thread = new Thread(() -> session.run(complete, log), "ffmpeg");
        thread.setDaemon(true);
        thread.start();
        return session;
    }
}

// Stand-in for FFmpegKit's statistics callback (not the library): the stand-in never calls it.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}

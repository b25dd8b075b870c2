// Stand-in for FFmpegKit's statistics (not the library): the app reads none of it.
package com.arthenica.ffmpegkit;

/**
 * Empty here, while FFmpegKit's Statistics carries time, size, bitrate and speed.
 */
public class Statistics {
}

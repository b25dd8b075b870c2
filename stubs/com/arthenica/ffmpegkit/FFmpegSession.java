// Stand-in for FFmpegKit's session (not the library): one run of Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession {
    private final List<String> command = new ArrayList<>();
    private final StringBuilder output = new StringBuilder();
    private Process process;
    private int returnCode;

    FFmpegSession(String[] arguments) {
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
    }

    /**
     * Runs ffmpeg to its end, handing each line of its output to log, then calls complete.
     */
    void run(FFmpegSessionCompleteCallback complete, LogCallback log) {
        try {
            synchronized (this) {
                process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
            }
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                output.append((char) c);
                if (c != '\n' && c != '\r') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    logLine(line.toString(), log);
                    line.setLength(0);
                }
            }
            if (line.length() > 0) {
                logLine(line.toString(), log);
            }
            returnCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            returnCode = 1;
        }
        complete.apply(this);
    }

    /**
     * ffmpeg writes the input's duration line in three log calls, which the library hands on one
     * by one: "  Duration: ", the value, and the rest.
     */
    private static void logLine(String line, LogCallback log) {
        int start = line.indexOf("Duration: ");
        int end = line.indexOf(',', start);
        if (start < 0 || end < 0) {
            log.apply(new Log(line));
            return;
        }
        start += "Duration: ".length();
        log.apply(new Log(line.substring(0, start)));
        log.apply(new Log(line.substring(start, end)));
        log.apply(new Log(line.substring(end)));
    }

    /**
     * Stops a running ffmpeg with SIGTERM; it still ends through complete. Does nothing after the end.
     */
    public synchronized void cancel() {
        if (process != null) {
            process.destroy();
        }
    }

    public String getOutput() {
        return output.toString();
    }

    /**
     * Before the run ends this gives a code of 0, which isSuccess counts as success; FFmpegKit
     * gives null while the session is still running.
     */
    public ReturnCode getReturnCode() {
        return new ReturnCode(returnCode);
    }
}

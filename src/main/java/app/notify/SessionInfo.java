/*
 * Mutable record of one session's state: arguments, file path and URL, size, duration, progress,
 * cancel and demo flags, its notifier and its FFmpegKit session.
 */
package app.notify;

public class SessionInfo {
    public String[] arguments;
    public String filePath;
	public String videoUrl;
    public int sessionId;
    public boolean cancelled;
    public boolean demoMode;
    public ThrottledNotifier notifier;
    public long sizeBytes;
    public int progress;
    public String fileName;
    public com.arthenica.ffmpegkit.FFmpegSession session;
    public long durationSeconds;
}

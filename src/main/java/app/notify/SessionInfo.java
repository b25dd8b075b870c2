package app.notify;

/**
 * Mutable per-session state in public fields; nothing here synchronizes access between threads.
 */
public class SessionInfo {
    public String[] arguments;
    public String logPath;
	public String outputPath;
    public int sessionId;
    public boolean cancelled;
    public boolean finished;
    public ThrottledNotifier notifier;
    public long startTime;
    public int state;
    public String command;
    public com.arthenica.ffmpegkit.FFmpegSession session;
    public long createTime;
}

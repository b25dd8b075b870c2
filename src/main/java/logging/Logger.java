package logging;

import logsupport.ClassResolver;
import logsupport.LogCore;
import logsupport.PackageLookup;
import logsupport.ThrowableWrapper;

public abstract class Logger {
    static PackageLookup packageResolver;

    static ClassResolver classLoaderResolver;

    /**
     * Wraps the throwable so LogCore formats it using the frame formatter registered in the static
     * block below.
     */
    public static String formatThrowable(Throwable e) {
        return LogCore.format(new ThrowableWrapper(e));
    }

    public static void log(String msg) {
        LogCore.log(msg);
    }

    static {
        packageResolver = new PackageResolver();
        classLoaderResolver = new ClassLoaderResolver();
        LogCore.setFrameFormatter(new StackTraceFormatter());
    }
}

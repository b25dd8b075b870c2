package logging;

import com.arthenica.smartexception.AbstractExceptions;
import com.arthenica.smartexception.ClassLoader;
import com.arthenica.smartexception.PackageLoader;
import com.arthenica.smartexception.ThrowableWrapper;

public abstract class Logger {
    static PackageLoader packageResolver;

    static ClassLoader classLoaderResolver;

    /**
     * Wraps the throwable so AbstractExceptions formats it using the frame formatter registered in
     * the static block below.
     */
    public static String formatThrowable(Throwable e) {
        return AbstractExceptions.getStackTraceString(new ThrowableWrapper(e));
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    static {
        packageResolver = new PackageResolver();
        classLoaderResolver = new ClassLoaderResolver();
        AbstractExceptions.setStackTraceElementSerializer(new StackTraceFormatter());
    }
}

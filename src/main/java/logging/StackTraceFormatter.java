package logging;

import logsupport.FrameFormatter;
import logsupport.LogCore;

/**
 * Formats frames with an empty prefix; verbose frames also get the class's source location when it
 * can be loaded.
 */
public class StackTraceFormatter implements FrameFormatter {
    @Override
    public String getPrefix(StackTraceElement stackTraceElement) {
        return "";
    }

    @Override
    public String getSourceInfo(StackTraceElement stackTraceElement) {
        // Returns an empty string when the frame's class cannot be loaded.
        StringBuilder sb = new StringBuilder();
        String className = stackTraceElement.getClassName();
        Class clazz = Logger.classLoaderResolver.findClass(className);
        if (clazz != null) {
            sb.append(LogCore.describeSource(LogCore.locationOf(clazz), LogCore.resolvePackage(Logger.packageResolver, clazz, LogCore.packageNameOf(className))));
        }
        return sb.toString();
    }

    @Override
    public String formatFrame(StackTraceElement stackTraceElement, boolean sourceInfo, boolean verbose) {
        String lineNumberStr;
        StringBuilder sb = new StringBuilder();
        sb.append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName());
        if (stackTraceElement.isNativeMethod()) {
            lineNumberStr = nativeMethodText();
        } else if (stackTraceElement.getFileName() == null || stackTraceElement.getFileName().length() <= 0) {
            lineNumberStr = unknownSourceText();
        } else {
            lineNumberStr = "(" + stackTraceElement.getFileName();
            if (stackTraceElement.getLineNumber() >= 0) {
                lineNumberStr = lineNumberStr + ":" + stackTraceElement.getLineNumber();
            }
            lineNumberStr = lineNumberStr + ")";
        }
        sb.append(lineNumberStr);
        if (verbose) {
            sb.append(getSourceInfo(stackTraceElement));
        }
        return sb.toString();
    }

    public String nativeMethodText() {
        return "(Native Method)";
    }

    public String unknownSourceText() {
        return "(Unknown Source)";
    }
}

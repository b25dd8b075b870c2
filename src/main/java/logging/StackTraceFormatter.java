/*
 * Formats stack trace frames for AbstractExceptions, which Logger registers in its static block.
 * Each frame becomes class.method followed by its location, and verbose mode appends library and
 * version details for classes ClassLoaderResolver can load.
 */
package logging;

import com.arthenica.smartexception.AbstractExceptions;
import com.arthenica.smartexception.StackTraceElementSerializer;

public class StackTraceFormatter implements StackTraceElementSerializer {
    @Override
    public String getModuleName(StackTraceElement stackTraceElement) {
        return "";
    }

    @Override
    public String getPackageInformation(StackTraceElement stackTraceElement) {
        StringBuilder sb = new StringBuilder();
        String className = stackTraceElement.getClassName();
        // A class that cannot be loaded adds no package information, leaving an empty string.
        Class clazz = Logger.classLoaderResolver.loadClass(className);
        if (clazz != null) {
            sb.append(AbstractExceptions.packageInformation(AbstractExceptions.libraryName(clazz), AbstractExceptions.version(Logger.packageResolver, clazz, AbstractExceptions.packageName(className))));
        }
        return sb.toString();
    }

    @Override
    public String toString(StackTraceElement stackTraceElement, boolean sourceInfo, boolean verbose) {
        String lineNumberStr;
        StringBuilder sb = new StringBuilder();
        sb.append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName());
        if (stackTraceElement.isNativeMethod()) {
            lineNumberStr = getNativeMethodDefinition();
        } else if (stackTraceElement.getFileName() == null || stackTraceElement.getFileName().length() <= 0) {
            lineNumberStr = getUnknownSourceDefinition();
        } else {
            lineNumberStr = "(" + stackTraceElement.getFileName();
            if (stackTraceElement.getLineNumber() >= 0) {
                lineNumberStr = lineNumberStr + ":" + stackTraceElement.getLineNumber();
            }
            lineNumberStr = lineNumberStr + ")";
        }
        sb.append(lineNumberStr);
        if (verbose) {
            sb.append(getPackageInformation(stackTraceElement));
        }
        return sb.toString();
    }

    public String getNativeMethodDefinition() {
        return "(Native Method)";
    }

    public String getUnknownSourceDefinition() {
        return "(Unknown Source)";
    }
}

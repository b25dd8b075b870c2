/*
 * Checks the logging helpers: Logger's throwable text and its one-line output, and how
 * StackTraceFormatter writes single frames and package information.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class LoggerTest {
    @Test
    public void formatsThrowableWithCauseAndLogsLine() {
        IllegalStateException e = new IllegalStateException("outer", new java.io.IOException("inner"));
        String text = Logger.formatThrowable(e);
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: outer"));
        // The first frame must read as in a JVM trace, with the line the exception was built on,
        // ending in \n.
        assertTrue(text, text.contains("\tat logging.LoggerTest.formatsThrowableWithCauseAndLogsLine(LoggerTest.java:"
                + e.getStackTrace()[0].getLineNumber() + ")\n"));
        assertTrue(text, text.contains("Caused by: java.io.IOException: inner"));

        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped and restored in finally, so a failing log can't leave output
        // captured.
        System.setOut(new PrintStream(captured, true));
        try {
            Logger.log("one line");
        } finally {
            System.setOut(out);
        }
        assertEquals("one line" + System.lineSeparator(), captured.toString());
    }

    @Test
    public void framesAsStackTraceFormatterWritesThem() {
        StackTraceFormatter formatter = new StackTraceFormatter();
        // Line -2 marks a native method, a null file an unknown source, and -1 a file without a
        // line.
        assertEquals("a.B.run(Native Method)", formatter.toString(new StackTraceElement("a.B", "run", "B.java", -2), false, false));
        assertEquals("a.B.run(Unknown Source)", formatter.toString(new StackTraceElement("a.B", "run", null, 3), false, false));
        assertEquals("a.B.run(B.java)", formatter.toString(new StackTraceElement("a.B", "run", "B.java", -1), false, false));
        // A class that can't be found gives empty package information.
        assertEquals("", formatter.getPackageInformation(new StackTraceElement("no.such.Class", "run", "Class.java", 1)));
    }
}

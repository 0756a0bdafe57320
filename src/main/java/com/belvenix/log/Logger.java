package com.belvenix.log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

/**
 * Writes log lines to standard error, tagged with the level, the category, an optional config key
 * or context, and the current thread's context stack. Building a Logger never reads the config:
 * the debug level is switched on by the system property "belvenix.log.debug".
 */
public class Logger {

    /**
     * Each thread gets its own stack, so contexts pushed while one thread handles a request never
     * show up in another thread's lines.
     */
    private static final ThreadLocal<Deque<String>> contexts = new ThreadLocal<Deque<String>>() {
        protected Deque<String> initialValue() { return new ArrayDeque<String>(); }
    };

    protected String category;
    protected String context;

    public Logger(String category) {
        this(category, null);
    }

    public Logger(String category, String context) {
        this.category = category;
        this.context = context;
    }

    /**
     * Pushes the context onto this thread's context stack unless it is already there.
     *
     * @return true only if a new context was pushed, in which case the caller pops it
     */
    public static boolean pushUniqueContext(String context) {
        Deque<String> stack = contexts.get();
        // A null or already-present context is not pushed and returns false. Nested callers
        // pushing the same context therefore pop only once, from the caller that got true.
        if (context == null || stack.contains(context)) return false;
        stack.push(context);
        return true;
    }

    public static void popContext() {
        Deque<String> stack = contexts.get();
        // Popping an empty stack does nothing, so an unmatched pop does no harm.
        if (!stack.isEmpty()) stack.pop();
    }

    public boolean isDebugEnabled() {
        // The property is read on every call, so setting it at run time takes effect at once.
        return Boolean.getBoolean("belvenix.log.debug");
    }

    public void debug(Object message) {
        if (isDebugEnabled()) write("DEBUG", message, null);
    }

    public void info(Object message) {
        write("INFO", message, null);
    }

    public void warn(Object message) {
        write("WARN", message, null);
    }

    public void warn(Object message, Throwable t) {
        write("WARN", message, t);
    }

    public void warning(Object message) {
        warn(message);
    }

    public void error(Object message) {
        // A Throwable passed alone is logged as a stack trace with no message text.
        if (message instanceof Throwable) write("ERROR", null, (Throwable) message);
        else write("ERROR", message, null);
    }

    public void error(Object message, Throwable t) {
        write("ERROR", message, t);
    }

    protected void write(String level, Object message, Throwable t) {
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()))
            .append(' ').append(level).append(" [").append(category);
        if (context != null) line.append(" ").append(context);
        line.append("]");
        Deque<String> stack = contexts.get();
        // Only the innermost context, the top of the stack, is printed.
        if (!stack.isEmpty()) line.append(" ").append(stack.peek());
        if (message != null) line.append(" ").append(message);
        // Holding the System.err lock keeps a line and its stack trace together when several
        // threads log at once.
        synchronized (System.err) {
            System.err.println(line);
            if (t != null) t.printStackTrace();
        }
    }

    /** the logger for timings */
    public static Logger timing = new Logger("timing");

    public void warn(Object message, String detail) {
        write("WARN", message + ": " + detail, null);
    }

    public void fatal(Object message, Throwable t) {
        write("FATAL", message, t);
    }

    /** Logs the message, then the detail (e.g. an SQL statement) on its own line. */
    public void info(Object message, Object detail) {
        info(message + ":\n" + detail);
    }
}

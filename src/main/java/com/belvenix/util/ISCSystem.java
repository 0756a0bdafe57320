/*
 * Starts an external process, closes its input, and drains its standard output and error on two
 * background threads into in-memory buffers. Callers should call waitFor before exitValue or
 * getFormattedErrorString. Until then, exitValue throws if the process is still running, and the
 * buffers may be incomplete.
 */
package com.belvenix.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an operating-system command (the command line split on whitespace, no shell), collecting
 * its standard output and error.
 */
public class ISCSystem {
    private String commandLine;
    private Process process;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayOutputStream err = new ByteArrayOutputStream();
    private List<Thread> readers = new ArrayList<Thread>();

    private ISCSystem(String commandLine) {
        this.commandLine = commandLine;
    }

    public static ISCSystem execute(String commandLine) throws Exception {
        ISCSystem system = new ISCSystem(commandLine);
        // Splitting on whitespace means a quoted argument containing spaces becomes several
        // arguments.
        system.process = Runtime.getRuntime().exec(commandLine.trim().split("\\s+"));
        // Closing standard input makes a command that reads input see end-of-file instead of
        // waiting forever.
        system.process.getOutputStream().close();
        // Draining both pipes concurrently stops the process from blocking on a full output
        // buffer.
        system.collect(system.process.getInputStream(), system.out);
        system.collect(system.process.getErrorStream(), system.err);
        return system;
    }

    private void collect(final InputStream in, final ByteArrayOutputStream to) {
        Thread reader = new Thread() {
            public void run() {
                try {
                    IOUtil.copyStreams(in, to);
                } catch (Exception e) {
                    // the process went away
                }
            }
        };
        reader.start();
        readers.add(reader);
    }

    public ISCSystem waitFor() throws InterruptedException {
        process.waitFor();
        // Joining the readers ensures out and err hold everything the process wrote before it
        // exited.
        for (Thread reader : readers) reader.join();
        return this;
    }

    public int exitValue() {
        return process.exitValue();
    }

    public String getFormattedErrorString() {
        return "Command '" + commandLine + "' exited with " + process.exitValue() + ": " + err.toString().trim()
                + (out.size() > 0 ? "\n" + out.toString().trim() : "");
    }
}

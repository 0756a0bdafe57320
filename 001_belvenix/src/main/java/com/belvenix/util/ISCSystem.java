package com.belvenix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an external command (split on whitespace) and collects its output.
 */
public class ISCSystem {

    private String command;
    private Process process;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayOutputStream err = new ByteArrayOutputStream();
    private Thread outReader;
    private Thread errReader;

    public static ISCSystem execute(String command) throws IOException {
        ISCSystem system = new ISCSystem();
        system.command = command;
        system.process = Runtime.getRuntime().exec(command.trim().split("\\s+"));
        system.process.getOutputStream().close();
        system.outReader = drain(system.process.getInputStream(), system.out);
        system.errReader = drain(system.process.getErrorStream(), system.err);
        return system;
    }

    private static Thread drain(final InputStream in, final ByteArrayOutputStream to) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    in.transferTo(to);
                } catch (IOException ignored) {
                }
            }
        };
        thread.start();
        return thread;
    }

    public ISCSystem waitFor() throws InterruptedException {
        process.waitFor();
        outReader.join();
        errReader.join();
        return this;
    }

    public int exitValue() {
        return process.exitValue();
    }

    public String getFormattedErrorString() {
        return "Command '" + command + "' exited with " + process.exitValue() + ": " + err.toString().trim()
                + (out.size() > 0 ? "\nOutput: " + out.toString().trim() : "");
    }
}

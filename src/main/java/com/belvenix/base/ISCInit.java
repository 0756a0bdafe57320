package com.belvenix.base;

import com.belvenix.log.Logger;

/**
 * The framework's one-time startup hook, run before the global config is read. Only the first
 * call does anything.
 */
public class ISCInit {

    /**
     * This is guarded by the class lock through the synchronized go(), so concurrent first calls
     * log only once.
     */
    private static boolean done = false;

    public static synchronized void go(String callerClassName) {
        if (done) return;
        done = true;
        new Logger(ISCInit.class.getName()).info("Initializing, first use from " + callerClassName);
    }
}

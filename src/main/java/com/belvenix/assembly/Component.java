package com.belvenix.assembly;

import java.util.Map;

/**
 * One piece of an assembled file. Custom component classes named by a component's "type" need a
 * public no-arg constructor; they get their config block through init().
 */
public interface Component {

    /**
     * Called once, right after the no-arg constructor, and only for components created from a
     * class name.
     */
    void init(Map componentData) throws Exception;

    /** true if the source has not changed since the given timestamp (ms) */
    boolean upToDate(long timestamp) throws Exception;

    /** a Reader, a String, or a List of those (see IOUtil.addOutput) */
    Object getOutput() throws Exception;
}

package com.belvenix.base;

/**
 * A background task named in config (service.&lt;name&gt;: class). The web app creates it through
 * Config.getClassInstance, which sets its public fields, calls completeInit() and then runs
 * execute() every service.&lt;name&gt;.interval seconds (see com.belvenix.servlet.ServiceStarter).
 */
abstract public class Service extends Base {

    /**
     * Called once, after the fields have been set from config.
     */
    public void completeInit() throws Exception {
    }

    /**
     * Names this service in log messages.
     */
    public String getLogContext() {
        // Subclasses may override this; by default the inherited configRoot value names the
        // service.
        return configRoot;
    }

    abstract public void execute() throws Exception;
}

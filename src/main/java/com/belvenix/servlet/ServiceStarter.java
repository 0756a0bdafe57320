package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Service;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the configured services when the web app starts: for every "service.&lt;name&gt;: class"
 * it creates the service through Config.getClassInstance, calls completeInit() and runs execute()
 * at once and then every "service.&lt;name&gt;.interval" seconds (default 60). Declared as a
 * listener in web.xml; the services stop with the web app.
 */
public class ServiceStarter implements ServletContextListener {

    private Logger log = new Logger(ServiceStarter.class.getName());
    private ScheduledExecutorService scheduler;

    public void contextInitialized(ServletContextEvent event) {
        Config config = Config.getGlobal();
        // One thread runs every service, so a slow execute() delays all the others.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Iterates over a copy of the keys, so config changes made while services start cannot
        // break the loop.
        for (Object key : new ArrayList(config.keySet())) {
            String name = (String)key;
            // Only keys with no dot after "service." name a service. "service.mail" starts one,
            // while "service.mail.interval" is one of its settings.
            if (!name.startsWith("service.") || name.indexOf('.', 8) != -1) continue;
            try {
                final Service service = (Service)config.getClassInstance(name);
                service.completeInit();
                long interval = config.getLong(name + ".interval", 60);
                scheduler.scheduleWithFixedDelay(new Runnable() {
                    public void run() {
                        try {
                            service.execute();
                        } catch (Throwable t) {
                            log.error("Service " + service.getLogContext() + " failed", t);
                        }
                    }
                }, 0, interval, TimeUnit.SECONDS);
                log.info("Started " + name + " (" + service.getLogContext() + "), every " + interval + "s");
            } catch (Exception e) {
                // A service that fails to start is logged and skipped; the others still start.
                log.error("Can't start " + name, e);
            }
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        // shutdownNow also interrupts a service that is running at that moment.
        if (scheduler != null) scheduler.shutdownNow();
    }
}

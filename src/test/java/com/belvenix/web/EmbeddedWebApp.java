package com.belvenix.web;

import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

/**
 * The web app (src/main/webapp with its web.xml, plus any further resource dirs) in Jetty 9.4 with
 * JSP, at /app on a free port; as a class rule it runs for the test class.
 */
public class EmbeddedWebApp extends ExternalResource {

    public final Server server = new Server();
    public final WebAppContext app = new WebAppContext();
    /**
     * No port is set, so the OS assigns a free one. It is only known after start.
     */
    private final ServerConnector connector = new ServerConnector(server);

    public EmbeddedWebApp(String... resourceDirs) {
        connector.setHost("localhost");
        server.addConnector(connector);
        // The directories are served as one merged web root.
        app.setBaseResource(new ResourceCollection(resourceDirs));
        app.setContextPath("/app");
        // Classes are loaded from the test classpath first, so the app and the tests share the
        // same classes, Config among them.
        app.setParentLoaderPriority(true);
        // JSP: Jasper, with its own EL
        // (the javax.el API the CDI API brings would look for another implementation)
        System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
        // Registers the Jasper initializer so that JSP is set up without annotation scanning.
        app.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        // Jasper uses this InstanceManager to create tag handler instances.
        app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // Runs the registered initializers when the context starts; true makes the starter a
        // managed bean of the context.
        app.addBean(new ServletContainerInitializersStarter(app), true);
        server.setHandler(app);
    }

    /** The app's base URL, once started. */
    public String base;

    /** Starts the server and returns the app's base URL. */
    public String start() throws Exception {
        server.start();
        // The port is read here because getLocalPort has no real port before start.
        return base = "http://localhost:" + connector.getLocalPort() + "/app";
    }

    protected void before() throws Exception {
        start();
    }

    protected void after() {
        try {
            server.stop();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a failed stop is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}

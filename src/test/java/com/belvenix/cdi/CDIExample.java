/*
 * Starts a Weld SE container with just two bean classes, a named application-scoped greeter and a
 * producer of a named String. It then binds the container's BeanManager in JNDI so the
 * ICDIBeanManager implementation can find it. start is shared by CDIBeanManagerTest and main. main
 * prints a lookup by name, one by type and a producer lookup, then shuts the container down.
 */
package com.belvenix.cdi;

import com.belvenix.interfaces.ICDIBeanManager;
import com.belvenix.interfaces.InterfaceProvider;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Named;
import javax.naming.InitialContext;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Example host: starts Weld SE, binds its BeanManager at java:comp/env/BeanManager in Jetty's
 * in-memory JNDI (jetty-jndi, whose jndi.properties serves java: names), then gets beans through
 * InterfaceProvider.load("ICDIBeanManager").
 */
public class CDIExample {

    public interface Greeter {
        String greet(String who);
    }

    @ApplicationScoped
    @Named("greeter")
    public static class PlainGreeter implements Greeter {
        public String greet(String who) {
            return "hello " + who;
        }
    }

    public static class Producers {
        @Produces
        @Named("greeting")
        String greeting() {
            return "produced greeting";
        }
    }

    public static WeldContainer start() throws Exception {
        // With discovery off, only the two listed classes become beans, and the classpath is not
        // scanned.
        WeldContainer container = new Weld().disableDiscovery()
                .addBeanClasses(PlainGreeter.class, Producers.class).initialize();
        InitialContext ctx = new InitialContext();
        // The subcontext must exist before a name can be bound under it.
        ctx.createSubcontext("java:comp/env");
        // The container's BeanManager is bound under the java:comp/env/BeanManager name.
        ctx.bind("java:comp/env/BeanManager", container.getBeanManager());
        return container;
    }

    public static void main(String[] args) throws Exception {
        WeldContainer container = start();
        ICDIBeanManager cdi = (ICDIBeanManager) InterfaceProvider.load("ICDIBeanManager");
        System.out.println("by name 'greeter': " + ((Greeter) cdi.getBean("greeter")).greet("world"));
        System.out.println("by type Greeter:   " + ((Greeter) cdi.getBean(Greeter.class)).greet("CDI"));
        System.out.println("by name 'greeting': " + cdi.getBean("greeting"));
        container.shutdown();
    }
}

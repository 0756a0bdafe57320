/*
 * Starts Weld with CDIExample's beans, which also binds the BeanManager in JNDI, and then looks
 * beans up by name and by type through the ICDIBeanManager implementation. The container is shared
 * by the tests and shut down once after them.
 */
package com.belvenix.cdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belvenix.cdi.CDIExample.Greeter;
import com.belvenix.interfaces.ICDIBeanManager;
import com.belvenix.interfaces.InterfaceProvider;

import org.jboss.weld.environment.se.WeldContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CDIBeanManagerTest {

    static WeldContainer container;
    static ICDIBeanManager cdi;

    @BeforeClass
    public static void start() throws Exception {
        container = CDIExample.start();
        // Loaded only after start, which binds the BeanManager the implementation looks up.
        cdi = (ICDIBeanManager) InterfaceProvider.load("ICDIBeanManager");
    }

    @AfterClass
    public static void stop() {
        container.shutdown();
    }

    @Test
    public void getsBeansByNameAndType() throws Exception {
        assertEquals("hello world", ((Greeter) cdi.getBean("greeter")).greet("world"));
        assertEquals("hello CDI", ((Greeter) cdi.getBean(Greeter.class)).greet("CDI"));
        // producer beans: their bean class is not one of their types
        assertEquals("produced greeting", cdi.getBean("greeting"));
        // String is found by type because the producer method is the only String bean.
        assertEquals("produced greeting", cdi.getBean(String.class));
    }

    @Test
    public void unknownBeanNameFails() throws Exception {
        try {
            cdi.getBean("nosuchbean");
            fail();
        } catch (RuntimeException e) {
            // The lookup failure is wrapped in a RuntimeException with this exact message.
            assertEquals("Failed to get bean 'nosuchbean' from CDI BeanManager", e.getMessage());
        }
    }
}

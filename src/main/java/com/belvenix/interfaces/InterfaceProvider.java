package com.belvenix.interfaces;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the implementation registered for a short interface name in isc_interfaces.properties
 * (e.g. "ICDIBeanManager: com.belvenix.cdi.CDIBeanManager"), which ConfigLoader merges into the
 * global config. An IInstanceSingleton implementation is created once and asked for each instance
 * it hands out.
 */
public class InterfaceProvider {

    /**
     * Keyed by class name, so two interface names mapped to one class share one instance.
     * Concurrent for loads from several threads.
     */
    private static Map singletons = new ConcurrentHashMap();

    public static Object load(String interfaceName) throws Exception {
        String className = Config.getGlobal().getString(interfaceName);
        // ConcurrentHashMap rejects null keys, so an unmapped name is looked up as "".
        Object impl = singletons.get(className == null ? "" : className);
        if (impl == null) {
            // Classes that are not IInstanceSingleton are created anew on every call and never
            // cached.
            impl = Reflection.instantiateClass(className);
            if (!(impl instanceof IInstanceSingleton)) return impl;
            singletons.put(className, impl);
        }
        return ((IInstanceSingleton) impl).staticInstance();
    }

    /** true if an implementation is registered and its class can be loaded */
    public static boolean exists(String interfaceName) {
        String className = Config.getGlobal().getString(interfaceName);
        try {
            // Any failure to load the class counts as not existing.
            return className != null && Reflection.classForName(className) != null;
        } catch (Exception e) {
            return false;
        }
    }
}

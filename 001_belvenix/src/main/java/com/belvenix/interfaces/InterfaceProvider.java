package com.belvenix.interfaces;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;

/**
 * Gives the implementation registered for a short interface name in isc_interfaces.properties
 * (e.g. "ICDIBeanManager: com.belvenix.cdi.CDIBeanManager"), which ConfigLoader merges into the
 * global config.
 */
public class InterfaceProvider {

    public static Object load(String interfaceName) throws Exception {
        return Reflection.instantiateClass(Config.getGlobal().getString(interfaceName));
    }
}

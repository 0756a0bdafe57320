package com.belvenix.naming;

import com.belvenix.base.Config;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.directory.InitialDirContext;

/**
 * Naming contexts configured under "jndi.&lt;contextName&gt;.*" (the JNDI environment, e.g.
 * java.naming.factory.initial and java.naming.provider.url). "_container_", or a name with no
 * settings, gives the default initial context.
 */
public class JNDI {

    public static Context bindConfiguredContext(String contextName) throws Exception {
        Map settings = Config.getGlobal().getSubtree("jndi." + contextName);
        // "_container_" or an empty jndi.<name> subtree gives the default InitialContext, and the
        // settings are not used.
        if ("_container_".equals(contextName) || settings.isEmpty()) return new InitialContext();
        Hashtable env = new Hashtable();
        // Keys and values are copied as they are, because InitialDirContext takes its environment
        // as a Hashtable.
        for (Object key : settings.keySet()) env.put(key, settings.get(key));
        return new InitialDirContext(env);
    }
}

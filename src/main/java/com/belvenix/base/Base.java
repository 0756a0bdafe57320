package com.belvenix.base;

import com.belvenix.log.Logger;

/**
 * Common base class. It provides a "log" attribute named after the concrete class, access to the
 * global config, and, when auto-configured, the config root and the config subtree at that root.
 */
public class Base implements IAutoConfigurable {

    /**
     * Replaced in the static block below by the global config; the initial empty instance only
     * covers the window before that block runs.
     */
    public static Config config = new Config();

    static {
    	// Must run before the global config is read, so that initialization happens before any
    	// subclass uses the config.
    	ISCInit.go(Base.class.getName());
        config = Config.getGlobal();
    }
      
    public static final boolean globalDebug = (config.getBoolean("debug", false));
    
    /**
     * Until initAutoConfigurable runs, the logger is keyed only by the concrete class name, with
     * no config root.
     */
    protected Logger log = new Logger(getClass().getName());
    
    protected String configRoot;
    protected Config localConfig;
    
    /**
     * Init our AutoConfigurable settings to register our config root and logger keys    
     */
    public void initAutoConfigurable(String configRoot) {
    	this.configRoot = configRoot;    	
        // Subtree keys are relative to configRoot, so "root.x" is read here as "x".
        localConfig = config.getSubtree(configRoot);
    	log = new Logger(getClass().getName(), configRoot);
    }
    
    public String getConfigRoot() {
    	return configRoot;
    }     
    
    public Config getLocalConfig() {
    	return localConfig;
    }
}

package com.belvenix.interfaces;

/**
 * An implementation InterfaceProvider creates once; every load() then asks it for the instance to
 * hand out.
 */
public interface IInstanceSingleton {

    /**
     * Called on every InterfaceProvider.load, so it decides whether one shared object or a new one
     * is handed out.
     */
    Object staticInstance() throws Exception;
}

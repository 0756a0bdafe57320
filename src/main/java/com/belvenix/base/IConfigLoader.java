package com.belvenix.base;

/**
 * Loads configuration into an accumulating Config.
 */
public interface IConfigLoader {
    /**
     * Implementations merge their settings into the given Config in place.
     */
    void loadConfig(Config accumulator) throws Exception;
}

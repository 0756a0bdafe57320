package com.belvenix.base;

/**
 * Implemented by classes that configure themselves when initAutoConfigurable() is invoked.
 */
public interface IAutoConfigurable {
    /**
     * Implementations configure themselves from the configuration named here.
     */
    void initAutoConfigurable(String nameOfConfig);

}

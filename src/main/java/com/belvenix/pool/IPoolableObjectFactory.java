package com.belvenix.pool;

/**
 * A factory of pooled objects that can make a factory of its own kind for a pool key.
 */
public interface IPoolableObjectFactory {
    /**
     * Gives a factory of the same kind for the given pool key.
     */
    public IPoolableObjectFactory newInstance(Object key) throws Exception;
}

package com.belvenix.pool;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Base of the factories driven by a keyed commons-pool pool. makeUnpooledObject builds an object
 * for use without a pool; makeObject builds one for the pool.
 */
public abstract class ISCKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory, IPoolableObjectFactory {
    /**
     * Counts of the pool's calls into this factory, one counter per lifecycle method.
     */
    protected long numActivateObjectCalls;
    protected long numDestroyObjectCalls;
    protected long numMakeObjectCalls;
    protected long numPassivateObjectCalls;
    protected long numValidateObjectCalls;

    public abstract Object makeUnpooledObject(Object key) throws Exception;

    public Object makeObject(Object key) throws Exception {
        numMakeObjectCalls++;
        // Pooled and unpooled objects are built the same way, but only this pool path is counted.
        return makeUnpooledObject(key);
    }

    /**
     * This only counts the call; it releases nothing held by the object.
     */
    public void destroyObject(Object key, Object obj) throws Exception {
        numDestroyObjectCalls++;
    }

    public boolean validateObject(Object key, Object obj) {
        numValidateObjectCalls++;
        // Always true here, so the pool never discards an object as invalid unless this is
        // overridden.
        return true;
    }

    public void activateObject(Object key, Object obj) throws Exception {
        numActivateObjectCalls++;
    }

    public void passivateObject(Object key, Object obj) throws Exception {
        numPassivateObjectCalls++;
    }
}

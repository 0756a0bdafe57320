package com.belvenix.pool;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Base of the factories driven by a (non-keyed) commons-pool pool. <code>pool</code> is the pool
 * the factory serves (null when used without one, see {@link ISCObjectPool}); with
 * <code>poolDisabled</code> set, that pool hands out unpooled objects.
 */
public abstract class ISCPoolableObjectFactory implements PoolableObjectFactory, IPoolableObjectFactory {
    /**
     * Null reads as not disabled, just like FALSE, because isPoolDisabled compares with TRUE.
     */
    protected Boolean poolDisabled = Boolean.FALSE;
    public ObjectPool pool;

    /**
     * Counts of the pool's calls into this factory, one counter per lifecycle method.
     */
    protected long numActivateObjectCalls;
    protected long numDestroyObjectCalls;
    protected long numMakeObjectCalls;
    protected long numPassivateObjectCalls;
    protected long numValidateObjectCalls;

    public abstract Object makeUnpooledObject() throws Exception;

    public boolean isPoolDisabled() {
        return Boolean.TRUE.equals(poolDisabled);
    }

    public Object makeObject() throws Exception {
        numMakeObjectCalls++;
        // Only the pool path is counted; ISCObjectPool's disabled path calls makeUnpooledObject
        // directly.
        return makeUnpooledObject();
    }

    public void destroyObject(Object obj) throws Exception {
        numDestroyObjectCalls++;
    }

    public boolean validateObject(Object obj) {
        numValidateObjectCalls++;
        // Always true here, so the pool never discards an object as invalid unless this is
        // overridden.
        return true;
    }

    public void activateObject(Object obj) throws Exception {
        numActivateObjectCalls++;
    }

    public void passivateObject(Object obj) throws Exception {
        numPassivateObjectCalls++;
    }
}

package com.belvenix.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A commons-pool GenericObjectPool bound to its factory (it sets the factory's <code>pool</code>),
 * validating on borrow. When the factory's poolDisabled is set, borrowObject makes an unpooled
 * object and returnObject destroys it.
 */
public class ISCObjectPool extends GenericObjectPool {
    private ISCPoolableObjectFactory factory;

    public ISCObjectPool(ISCPoolableObjectFactory factory) {
        super(factory);
        this.factory = factory;
        // Links the factory back to the pool it serves.
        factory.pool = this;
        // Every borrowed object goes through activateObject and validateObject before it is handed
        // out.
        setTestOnBorrow(true);
    }

    public Object borrowObject() throws Exception {
        // While pooling is disabled, each borrow makes a fresh object outside the pool's limits,
        // and makeObject's counter is not raised.
        if (factory.isPoolDisabled()) return factory.makeUnpooledObject();
        return super.borrowObject();
    }

    public void returnObject(Object obj) throws Exception {
        // An unpooled object is destroyed rather than kept, so disabled mode holds no idle
        // objects.
        if (factory.isPoolDisabled()) factory.destroyObject(obj);
        else super.returnObject(obj);
    }
}

package com.belvenix.datasource;

import com.belvenix.base.Config;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Hands out DataSources by name. With <code>datasource.pool.enabled</code> (default true) they
 * come from one keyed pool driven by a single PoolableDataSourceFactory, so the per-thread request
 * set here reaches the factory the pool calls; otherwise each lookup builds a new instance.
 * Unknown names give null.
 */
public class DataSourceManager {
    private static PoolableDataSourceFactory factory = new PoolableDataSourceFactory();
    private static GenericKeyedObjectPool pool = new GenericKeyedObjectPool(factory);
    static {
        // testOnBorrow makes the pool call validateObject on every borrow, so stale instances are
        // dropped before they are handed out.
        pool.setTestOnBorrow(true);
        // With WHEN_EXHAUSTED_GROW a borrow never waits for a free instance. The pool creates
        // another one instead.
        pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
    }

    public static DataSource getDataSource(String name, DSRequest dsRequest) throws Exception {
        // The factory is shared by every caller, so these values travel in its thread locals. The
        // finally clears them even when the borrow throws.
        factory.setDSRequest(dsRequest);
        factory.setIsSchemaless(false);
        try {
            if (!Config.getGlobal().getBoolean("datasource.pool.enabled", true)) {
                return (DataSource) factory.makeUnpooledObject(name);
            }
            DataSource ds = (DataSource) pool.borrowObject(name);
            // a failed lookup must not keep its pool slot
            if (ds == null) pool.returnObject(name, null);
            else ds.pooled = true;
            return ds;
        } finally {
            factory.removeDSRequest();
            factory.removeIsSchemaless();
        }
    }

    /** An unpooled instance, for callers that never free it. */
    public static DataSource get(String name) throws Exception {
        return DataSource.forName(name, null, false);
    }

    public static void free(DataSource ds) throws Exception {
        if (ds == null) return;
        // Only instances marked pooled by getDataSource go back to the pool. Others just have
        // their state cleared.
        if (ds.pooled) pool.returnObject(ds.getName(), ds);
        else ds.clearState();
    }

    public static void freeDataSource(DataSource ds) throws Exception {
        free(ds);
    }
}

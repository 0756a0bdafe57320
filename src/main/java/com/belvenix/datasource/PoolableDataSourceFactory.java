package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCKeyedPoolableObjectFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * ObjectFactory used by the DataSource pool to create, activate, passivate, validate and destroy DataSources.
 */

public class PoolableDataSourceFactory extends ISCKeyedPoolableObjectFactory {
    private static Logger log = new Logger(PoolableDataSourceFactory.class.getName());

    /** Global configuration.  Used to look up properties. */
    private static Config config = Config.getGlobal();

    private boolean enableUpToDateCheck = false;

    /**
     * Per-thread request passed to DataSource.forName in makeUnpooledObject. Callers set it before
     * a borrow and remove it afterwards, so a reused thread does not carry an old request into a
     * later lookup.
     */
    private ThreadLocal<DSRequest> dsRequest = new ThreadLocal<DSRequest>();

    /**
     * An unset value is read as false in makeUnpooledObject.
     */
    private ThreadLocal<Boolean> isSchemaless = new ThreadLocal<Boolean>();

    public void setDSRequest(DSRequest value) {
        dsRequest.set(value);
    }

    public void removeDSRequest() {
        dsRequest.remove();
    }

    public void setIsSchemaless(boolean value) {
        isSchemaless.set(value);
    }
    public void removeIsSchemaless() {
        isSchemaless.remove();
    }

    /**
	 * Creates a new Factory instance for each unique key.
     *
     * @param datasourceName the name of the dataSource
	 */
	@Override
	public IPoolableObjectFactory newInstance(Object datasourceName) throws Exception {
        // Each key gets its own factory. Each one reads config in its constructor and has its own
        // failed-lookup set and thread locals.
        return new PoolableDataSourceFactory();
    }

	/**
 	 * Configures internal settings based on the property overrides found in the {@link com.belvenix.base.Config Config} system. 
	 */
	PoolableDataSourceFactory() {
	    // determine if we should be checking for updates, from the config
        boolean globalCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", false);
        Boolean thisCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck",null);
        // An explicit setting wins. When the setting is absent, the global value decides, and that
        // defaults to false.
        enableUpToDateCheck = ( thisCheckEnabled != null && thisCheckEnabled) || (thisCheckEnabled == null && globalCheckEnabled);
    }

	/** Method called before a DataSource is used by a thread. */
	public void activateObject(Object name, Object obj)
		throws Exception{
		numActivateObjectCalls++;
		if (obj != null) {
			DataSource ds = (DataSource) obj;
			// Binds the DataSource to the borrowing thread before it is handed out.
			// passivateObject later clears its state and passivates it.
			ds.activateOnThread(Thread.currentThread());
			log.debug("Activated DataSource " + (ds == null ? "null" : ds.getInstanceId())
			    + " of type '" + name + "'" + " with hashCode '"
				+ (ds == null ? "null" : ds.hashCode()) + "'");
		}
	}

	/** Destroy an existing object by clearing the state of the DataSource.
      */
	@Override
	public void destroyObject(Object objectName, Object obj) throws Exception {
        numDestroyObjectCalls++;
        ((DataSource)obj).clearState();
    }

    /**
     * Holds names whose lookup returned null. It is filled only when datasource.cacheFailedLookups
     * is true, and it is read and written only inside the synchronized makeUnpooledObject.
     */
    private Set unknownDataSources = new HashSet();

    /**
     * Looks up the DataSource by name and assigns it to the current thread.
     * Returns null if no DataSource of that name exists.
     */
    @Override
    public synchronized Object makeUnpooledObject(Object objectName) throws Exception {
        if (unknownDataSources.contains(objectName)) {
            log.debug("makeUnpooledObject was asked for DataSource '" + objectName + "', which we have already looked for and not found - bailing");
            return null;
        }

        Boolean isSchemaless = this.isSchemaless.get();
        // A schemaless flag that was never set counts as false.
        DataSource ds = DataSource.forName(objectName.toString(), this.dsRequest.get(), isSchemaless == null ? false : isSchemaless.booleanValue());

        if (ds != null) {
            ds.activateOnThread(Thread.currentThread());

            log.debug("Created DataSource " + (ds == null ? "null" : ds.getInstanceId()) + " of type '" + objectName + "'" + " with hashCode '"
                + (ds == null ? "null" : ds.hashCode()) + "'" + " and assigned it to thread " + Thread.currentThread().getName());
        } else {
            log.debug("Tried to create DataSource  of type '" + objectName + "'" + " but null was returned");
            if (config.getBoolean("datasource.cacheFailedLookups", false)) {
                // cache the failed lookup here
                unknownDataSources.add(objectName);
            }
        }
        // May be null when no DataSource has that name. makeObject returns it unchanged.
        return ds;
    }

    /**
     * Creates a DataSource for use in the pool.
     */
	@Override
	public Object makeObject(Object objectName) throws Exception {
	    numMakeObjectCalls++;
        DataSource ds = (DataSource) makeUnpooledObject(objectName);
        // building ds may have returned null for not found

        log.debug("Created DataSource " + (ds == null ? "null" : ds.getInstanceId()) + " of type '" + objectName + "'" + " with hashCode '"
            + (ds == null ? "null" : ds.hashCode()) + "'" + " in the pooling flow");

        return ds;
	}

	/** Method called with a DataSource is released by a thread, since the thread is done consuming this DataSource.
     */
	public void passivateObject(Object objectName, Object obj) throws Exception {
        numPassivateObjectCalls++;
		DataSource ds =(DataSource)obj;
		// State is cleared before passivation, so the next thread to borrow this instance sees
		// nothing left by this one.
		ds.clearState();
		ds.passivate();

        log.debug("Cleared and passivated DataSource " + (ds == null ? "null" : ds.getInstanceId()) + " of type '" + objectName + "'" + " with hashCode '"
            + (ds == null ? "null" : ds.hashCode()) + "'");
	}

	public boolean validateObject(Object objectName, Object obj) {
        numValidateObjectCalls++;

        if(obj == null){
            // A null entry, stored when a lookup found nothing, is reported valid and so is not
            // discarded here.
            return true;
        }
        DataSource ds = (DataSource) obj;

		// With the check disabled, every instance is valid, however long it has been pooled.
		if (enableUpToDateCheck ) {
            boolean isStale = ds.isStale();
            if (isStale == true) {
                log.debug("Discarding stale DataSource of type '" + objectName.toString() + "'");
            }
            // if the DS is not stale, it is valid
            return !isStale;
        } else{
            return true;
        }
	}
}

/*
 * Opens JDBC connections for one configured server name and serves them to an object pool. The
 * constructor reads the "sql.<serverName>" config subtree, or builds a JNDI config when none
 * exists, and then chooses one of three interface types: datasource, drivermanager or jndi.
 * makeUnpooledObject opens a raw connection through that interface, creating the shared DataSource
 * or loading the driver class once under a lock on the factory. makeObject wraps the connection
 * for the pool when one is attached. The activate, passivate, validate and destroy callbacks serve
 * the pool lifecycle, and validation runs the configured ping query.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCObjectPool;
import com.belvenix.pool.ISCPoolableObjectFactory;
import com.belvenix.util.DataTools;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.PoolableConnection;

public class PoolableSQLConnectionFactory extends ISCPoolableObjectFactory {

    private static Logger log = new Logger(PoolableSQLConnectionFactory.class.getName());

    // the global (system) config
    private static Config config = Config.getGlobal();

    /**
     * Builds a separate factory per pool key, using the key's string as the server name; a null
     * key throws a NullPointerException from toString.
     */
    @Override
    public IPoolableObjectFactory newInstance(Object key) throws Exception {
        return new PoolableSQLConnectionFactory(key.toString());
    }

    private String serverName;
    private String defaultCatalog;
    private String databaseType;
    /**
     * Read from the global config under the database type, not under the server name; when it is
     * null, validateObject only checks isClosed.
     */
    private String pingTest;
    /**
     * Seconds passed to Statement.setQueryTimeout; it stays 0 when configureDB is skipped.
     */
    private int pingTestTimeout;

    /**
     * Default used when interface.type is unset; the constructor lowercases and interns it so that
     * makeUnpooledObject can compare it with ==.
     */
    private String interfaceType = "datasource";

    /**
     * Set once the driver class has loaded, and guarded by synchronized(this); a failed load
     * leaves it false, so the next connection attempt retries.
     */
    private boolean driverManagerRegistered = false;

    private Config sqlConfig;
    private Config driverConfig;
    private Config databaseConfig;

    /**
     * True only when the constructor built a JNDI config itself; the first JNDI connection then
     * derives the database type from metadata and clears it.
     */
    private boolean autoDeriveConfig = false;

    public PoolableSQLConnectionFactory() {}

    public PoolableSQLConnectionFactory(String serverName) throws Exception {
        // Reads the "sql.<serverName>" subtree of the global config.
        this(serverName, config.getSubtree("sql." + serverName));
    }


    public PoolableSQLConnectionFactory(String serverName, Config sqlConfig) throws Exception {

        this.serverName = serverName;

        this.sqlConfig = sqlConfig;

        // Have not received an explicit configuration for this serverName - assume JNDI resource
        if (sqlConfig == null || sqlConfig.size() == 0) {
            log.info("No explicit configuration for db: " + serverName + " in server.properties - " +
                    "will look for a Connection object at " + serverName + " or java:comp/env/" +
                    serverName + ".");

            // Builds a minimal JNDI config; "driver.name" becomes the driver subtree's "name",
            // which is the JNDI lookup key, so serverName "orders" is looked up as "orders".
            sqlConfig = new Config();
            sqlConfig.put("interface.type", "jndi");
            sqlConfig.put("driver.name", serverName);
            this.sqlConfig = sqlConfig;

            this.autoDeriveConfig = true;
        }

        // A missing interface.type keeps the "datasource" default and only logs a warning.
        String interfaceType = sqlConfig.getString("interface.type");
        if (interfaceType == null) {
            log.warning("sql." + serverName + ".interface.type not set - assuming " + this.interfaceType);
        } else {
            this.interfaceType = interfaceType;
        }

        // With jndi, pooling is disabled unless pool.enabled is explicitly true. Other types set
        // poolDisabled only when pool.enabled is true and otherwise leave its inherited value.
        if(this.interfaceType.equals("jndi")) {
            if (!this.sqlConfig.getBoolean("pool.enabled", false)) {
                poolDisabled = Boolean.TRUE;
            }
        } else {
            if (this.sqlConfig.getBoolean("pool.enabled", false)) {
                poolDisabled = Boolean.FALSE;
            }
        }

        // The intern is required because makeUnpooledObject compares with == against string
        // literals.
        this.interfaceType = this.interfaceType.toLowerCase().intern();
        // The "driver" subtree holds connection properties, while sqlConfig's own "driver" key
        // names the DataSource or Driver class.
        this.driverConfig = sqlConfig.getSubtree("driver");

        this.databaseConfig = sqlConfig.getSubtree("database");

        // Setting autoDeriveConfig true skips configureDB, which leaves databaseType and pingTest
        // null and pingTestTimeout at 0.
        if (!sqlConfig.getBoolean("autoDeriveConfig", false))
            configureDB();

        // The default catalog is passed to WrappedConnection in dev mode.
        this.defaultCatalog = driverConfig.getString("databaseName");

        // for HSQLDB, take the default catalog from the last part of the connect URL
        // (or "isomorphic" if there is no URL)
        if (defaultCatalog == null && "hsqldb".equals(databaseType)) {
            // Takes the text after the last slash, so a url of "jdbc:hsqldb:file:/data/mydb" gives
            // the catalog "mydb".
            defaultCatalog = driverConfig.getString("url");
            if (defaultCatalog == null) defaultCatalog = "isomorphic";
            else defaultCatalog = defaultCatalog.substring(defaultCatalog.lastIndexOf("/") + 1);
        }

    }


    /**
     * Sets the database type from database.type and looks up the ping query by that type. For
     * example, type "postgresql" reads "sql.postgresql.pingTest"; the timeout defaults to 10.
     */
    private void configureDB() {
        this.databaseType =  databaseConfig.getString("type");
        this.pingTest = config.getString("sql." + databaseType + ".pingTest");
        this.pingTestTimeout = sqlConfig.getInt("validationQueryTimeout", 10);
    }

    public void activateObject(Object obj) throws Exception {
        // Only ISCPoolableConnection objects need activation; plain connections pass through
        // unchanged.
        numActivateObjectCalls++;
        if (obj instanceof ISCPoolableConnection) {
            ((ISCPoolableConnection) obj).activate();
        }
    }

    public void destroyObject(Object obj) throws Exception {
        // reallyClose is used because PoolableConnection.close returns the connection to the pool
        // instead of closing it. All errors are swallowed, so destroying never fails the pool.
        numDestroyObjectCalls++;
        try {
            if (obj instanceof PoolableConnection) {
                ((PoolableConnection) obj).reallyClose();
            } else {
                ((Connection) obj).close();
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Shared by the datasource and jndi branches; it is set once under synchronized(this) and
     * reused for every later connection.
     */
    DataSource ds;

    /**
     * Instantiate a new database instance (Connection or handle on an existing connection, depending on
     * the configured interfaceType)
     */
    public Object makeUnpooledObject() throws Exception {

        Connection conn = null;

        // If we're using a "datasource" interface, obtain the JDBC implementation class name from
        // the config, and instantiate a new DataSource based connection.
        // Once instantiated, re-use the same datasource object for all connections.
        if (interfaceType == "datasource") {
            // The lock stops two threads from creating and configuring ds at once; getConnection
            // runs outside it, so connections can open concurrently.
            synchronized (this) {
                if (ds == null) {
                    String dsImplementer = sqlConfig.getString("driver");

                    log.debug("Initializing SQL config for '" + serverName + "' from system config - using DataSource:  " + dsImplementer);

                    ds = (DataSource) Reflection.newInstance(dsImplementer);

                    // Copies the driver subtree into a working map, lets SQLDriver add
                    // database-specific entries, and applies each entry as a bean property. A
                    // failure is only logged, so ds is still used with whatever was set.
                    Map workConfig = new DataTypeMap(driverConfig);
                    SQLDriver sqlDriver = SQLDriver.instance("", databaseType);
                    sqlDriver.addDriverProperties(workConfig);

                    try {
                        DataTools.setProperties(workConfig, ds);
                    } catch (Exception e) {
                        log.warn("Exception trying to set connection properties", e);
                    }

                    // if log is enabled, send the driver's JDBC log to System.out
                    if (ds != null && sqlConfig.getBoolean("log.enabled", false)) {
                        ds.setLogWriter(new PrintWriter(System.out));
                    }
                }
            }

            if (ds == null) {
                throw new Exception("Unable to instantiate JDBC DataSource for database " + serverName + " - check your config.");
            }

            conn = ds.getConnection();
        }
        // Otherwise, if we're using a "drivermanager" interface, load the JDBC driver class on first use
        // and fetch each connection through DriverManager.
        else if (interfaceType == "drivermanager") {

            String jdbcURL = driverConfig.getString("url");

            // Default to true. If explicitly false, pass credentials separately
            // to Driver Manager.
            Boolean credentialsSetting = sqlConfig.getBoolean("interface.credentialsInURL");
            // An unset value counts as true; only an explicit false sends user and password as
            // separate getConnection arguments.
            boolean credentialsInURL = (credentialsSetting == null || credentialsSetting);

            SQLDriver sqlDriver = SQLDriver.instance("", databaseType);

            // Allow the jdbcURL value to be specified as "url", or generated from the other attributes
            if (jdbcURL == null || jdbcURL.length() == 0) {
                jdbcURL = ("jdbc:" + sqlDriver.getDriverNameForURL(driverConfig) + "://" + driverConfig.getString("serverName")
                        + ":" + driverConfig.get("portNumber") + "/"
                        + driverConfig.get("databaseName")
                        + (credentialsInURL ?
                        ("?user=" + driverConfig.get("user")
                                + "&password=" + driverConfig.get("password")) : ""));

                String params = sqlDriver.getURLParameterString();
                if (params != null) {
                    jdbcURL += (credentialsInURL ? "&" : "?") + params;
                }
            }

            Class driver = null;
            synchronized (this) {
                if (!driverManagerRegistered) {

                    String dmImplementer = sqlConfig.getString("driver");

                    log.debug("Initializing SQL config for '" + serverName + "' from system config - using DriverManager:  " + dmImplementer);

                    // Loading the class is what makes it available to DriverManager, because JDBC
                    // drivers register themselves when loaded; the Class value is used only for
                    // the null check.
                    driver = Reflection.classForName(dmImplementer);

                    if (driver == null) {
                        throw new Exception("Unable to register JDBC DriverManager for database " + serverName + " - check your config.");
                    }

                    log.debug(dmImplementer + " lookup successful");
                    driverManagerRegistered = true;
                }
            }

            // resolve container-relative JDBC connect strings, e.g. for HSQLDB
            if (ISCFile.isUnresolvedContainer(jdbcURL)) {
                // Container-relative URLs are resolved and get "; shutdown=true" appended.
                jdbcURL = ISCFile.replaceUnresolvedContainer(jdbcURL) + "; shutdown=true";
            }

            // keep the password out of the log
            String loggedURL = jdbcURL.replaceAll("(?i)password=[^&;]*", "password=****");
            // The earlier regex masks each password value up to the next "&" or ";",
            // case-insensitively, so "password=p&x=1" is logged as "password=****&x=1".
            log.debug("DriverManager fetching connection for " + serverName + " via jdbc url " + loggedURL);
            if (!credentialsInURL) {
                log.debug("Passing credentials getConnection separately from JDBC URL");

                conn = DriverManager.getConnection(jdbcURL, driverConfig.getString("user"), driverConfig.getString("password"));
            } else {
                log.debug("Passing JDBC URL only to getConnection");

                conn = DriverManager.getConnection(jdbcURL);
            }
        }
        // Otherwise, if we're using a JNDI interface, perform a JNDI lookup by context at first connection
        // attempt, and use that datasource for all subsequent attempts
        else if (interfaceType == "jndi") {
            // Stays null when ds is already cached, because the lookup below runs only for the
            // first connection.
            String jndiName = null;
            synchronized (this) {
                if (ds == null) {
                    String ctxName = driverConfig.getString("context");
                    if (ctxName == null) {
                        // A missing context is written back into driverConfig as "".
                        ctxName = "";
                        driverConfig.put("context", "");
                    }

                    log.debug("Initializing SQL config for '" + serverName + "' via JNDI");

                    Context dbContext = JNDI.bindConfiguredContext(ctxName);

                    jndiName = driverConfig.getString("name");

                    if (jndiName == null) {
                        throw new Exception("Encountered null JNDI name when trying to connect a JNDI DataSource. ");
                    }

                    try {
                        // Only NameNotFoundException falls through to the container retry; other
                        // naming errors propagate.
                        ds = (DataSource) dbContext.lookup(jndiName);
                    } catch (NameNotFoundException nlx) {
                        // fall back to the container context below
                    }

                    if (ds == null) {

                        // retry the lookup in the container's context
                        String contCtxName = "_container_";
                        // If the lookup succeeds in "_container_", driverConfig records that
                        // context; a lookup failure there propagates.
                        dbContext = JNDI.bindConfiguredContext(contCtxName);
                        if (dbContext != null) {
                            ds = (DataSource) dbContext.lookup(jndiName);
                            if (ds != null) driverConfig.put("context", contCtxName);
                        } else {
                            log.warn("Unable to obtain initialContext via new InitialContext() - this shouldn't happen and indicates a low level error with instantiating a Context.INITIAL_CONTEXT_FACTORY - please check for overrides of this on the command line or other bootstrap logic");
                        }
                    }

                    // if log is enabled, send the driver's JDBC log to System.out
                    if (ds != null && sqlConfig.getBoolean("log.enabled", false)) {
                        ds.setLogWriter(new PrintWriter(System.out));
                    }
                }
            }

            if (ds == null) {
                throw new Exception("JNDI lookup for " + jndiName + " failed.");
            }
            conn = ds.getConnection();

            // Runs once, after the first successful connection made with a constructor-built
            // config, and inspects the connection's metadata.
            if (this.autoDeriveConfig) {
                DatabaseMetaData md = conn.getMetaData();
                String productName = md.getDatabaseProductName();
                String productVersion = md.getDatabaseProductVersion();
                String driverName = md.getDriverName();
                String driverVersion = md.getDriverVersion();
                log.info("Auto-configuring connection to " + serverName
                        + " - connected to " + productName + ", version: " + productVersion
                        + " via JDBC driver: " + driverName + ", version: " + driverVersion);

                // check for prominent parts of the returned productName to assign dbType
                String dbType = "generic";

                // Checks the lowercased product name in this order, and the first match wins.
                // "Microsoft SQL Server" gives sqlserver and "PostgreSQL" gives postgresql;
                // anything unmatched stays "generic".
                if (productName.toLowerCase().indexOf("sql server") != -1)
                    dbType = "sqlserver";
                else if (productName.toLowerCase().indexOf("oracle") != -1)
                    dbType = "oracle";
                else if (productName.toLowerCase().indexOf("mysql") != -1)
                    dbType = "mysql";
                else if (productName.toLowerCase().indexOf("postgresql") != -1)
                    dbType = "postgresql";
                else if (productName.toLowerCase().indexOf("db2") != -1)
                    dbType = "db2";
                else if (productName.toLowerCase().indexOf("hsqldb") != -1)
                    dbType = "hsqldb";
                else if (productName.toLowerCase().indexOf("cache") != -1)
                    dbType = "cache";

                log.info("Derived DB type is: " + dbType + ", for serverName: " + serverName + ", jndiName: " + jndiName);

                // sql.serverName.database.type=dbType, sql.serverName.driver.name=serverName,
                String configKey = "sql." + serverName + ".database.type";
                // Written to the global config under "sql.<serverName>.*", so later reads of that
                // subtree see them; this factory's databaseType and pingTest are not updated.
                config.put(configKey, dbType);
                configKey = "sql." + serverName + ".driver.name";
                config.put(configKey, serverName);
                configKey = "sql." + serverName + ".driver.serverName";
                config.put(configKey, "[Auto-configured JNDI resource]");
                configKey = "sql." + serverName + ".driver.autoConfigured";
                config.put(configKey, Boolean.TRUE);
                // sql.serverName.interface.type=jndi
                configKey = "sql." + serverName + ".interface.type";
                config.put(configKey, "jndi");

                // Clearing the flag stops later connections from re-reading the metadata and
                // rewriting the config.
                this.autoDeriveConfig = false;
            }

        } else {
            // An unknown interface type fails only when a connection is requested, not in the
            // constructor.
            throw new Exception("Unsupported interface type " + interfaceType + " for database " + serverName + " - check your config.");
        }


        // if we are running in the dev environment, and connection wrapping is enabled, wrap it up
        if (config.getBoolean("devenv", false) &&
                config.getBoolean("sql.wrapConnections", true)) {
            // Wrapping happens only when the global "devenv" is true and "sql.wrapConnections" is
            // not false.
            WrappedConnection wrapped = new WrappedConnection(serverName, defaultCatalog);
            conn = (Connection) wrapped.wrap(conn);
        }

        return conn;
    }

    public Object makeObject() throws Exception {

        numMakeObjectCalls++;
        // pool is inherited: without it, the raw connection is returned; with it, the connection
        // is wrapped so that close hands it back to that pool.
        Connection conn = (Connection)makeUnpooledObject();

        if (conn == null) {
            throw new Exception("Error: unable to obtain a database connection");
        }

        // conn.hashCode() is used here only for tracking
        if (pool == null) {
            log.debug("makeObject() created an unpooled Connection '" + conn.hashCode() + "'");
            return conn;
        } else {
            log.debug("makeObject() created a pooled Connection '" + conn.hashCode() + "'");
            return new ISCPoolableConnection(conn, (ISCObjectPool) pool) {};
        }
    }

    /**
     * The overrides only delegate to PoolableConnection; being public, they can be called from the
     * factory's activate and passivate callbacks.
     */
    private static class ISCPoolableConnection extends PoolableConnection {

        public ISCPoolableConnection(Connection conn, ISCObjectPool pool) {
            super(conn, pool);
        }

        @Override
        public void passivate() throws SQLException {
            super.passivate();
        }

        @Override
        public void activate() {
            super.activate();
        }
    }

    /**
     * Total nanoseconds spent in passivate across pooled connections, reported by
     * logPassivateStats.
     */
    private long nanosPassivating = 0;

    /**
     * Passivates pooled connections and accumulates the time spent doing so.
     */
    public void passivateObject(Object obj) throws Exception {
        log.debug("Passivating connection '" + obj.hashCode());
        numPassivateObjectCalls++;
        // Only pooled wrappers are passivated and timed; other objects are just counted.
        if (obj instanceof ISCPoolableConnection) {
            long before = System.nanoTime();
            ((ISCPoolableConnection) obj).passivate();
            nanosPassivating += System.nanoTime() - before;
        }
    }

    public void logPassivateStats() {
        log.warn("Made " + numPassivateObjectCalls + " passivate calls in " + nanosPassivating + "us");
    }

    /**
     * Returns false for closed connections or connections that fail the configured pingTest, so broken
     * connections are not handed out again.
     */
    public boolean validateObject(Object obj) {
        numValidateObjectCalls++;
        // A non-Connection argument throws ClassCastException, which is not caught here.
        Connection conn = (Connection) obj;
        Statement s = null;
        try {
            if (conn.isClosed()) {
                log.debug("Connection was already closed in validateObject - returning false");
                return false;
            }

            // Without a ping query, any open connection passes with no round trip; otherwise the
            // query must finish within pingTestTimeout seconds.
            if (pingTest != null) {
                s = conn.createStatement();
                s.setQueryTimeout(pingTestTimeout);
                log.debug("Executing pingTest '" + pingTest + "' on connection " + obj.hashCode());
                s.executeQuery(pingTest);
                s.close();
            }
            return true;
        } catch (SQLException e) {
            log.warn("Exception running pingTest: " + e.getMessage());
            try {
                if (s != null) s.close();
            } catch (Exception ignored) {
                log.warn("Failed to close statement " + obj.hashCode() + ": " + ignored.getMessage());
                ignored.printStackTrace();
            }
            return false;
        }
    }
}

package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.pool.ISCObjectPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Hands out JDBC connections by dbName (null means sql.defaultDatabase), one pool per dbName,
 * whose connections PoolableSQLConnectionFactory makes from the sql.&lt;dbName&gt;.* settings.
 * A connection goes back with {@link #free(Connection)}.
 */
public class SQLConnectionManager extends Base {
    /**
     * Each pool gets its own factory from this prototype through newInstance(dbName), so the
     * factory settings follow that database name.
     */
    private static PoolableSQLConnectionFactory prototype = new PoolableSQLConnectionFactory();
    /**
     * Only the synchronized getPool touches this map, so two first requests for one name still
     * create just one pool.
     */
    private static Map pools = new HashMap();
    // the pool each borrowed connection came from
    private static Map borrowed = Collections.synchronizedMap(new IdentityHashMap());

    private static synchronized ISCObjectPool getPool(String dbName) throws Exception {
        // Null is resolved before the lookup, so null and the default name share a single pool.
        if (dbName == null) dbName = config.getString("sql.defaultDatabase");
        ISCObjectPool pool = (ISCObjectPool) pools.get(dbName);
        if (pool == null) {
            pool = new ISCObjectPool((PoolableSQLConnectionFactory) prototype.newInstance(dbName));
            pools.put(dbName, pool);
        }
        return pool;
    }

    public static Connection getConnection(String dbName) throws SQLException {
        try {
            ISCObjectPool pool = getPool(dbName);
            Connection conn = (Connection) pool.borrowObject();
            // The pool is recorded per connection so free() can give it back to the pool it came
            // from. The identity map keeps apart connections that compare equal.
            borrowed.put(conn, pool);
            return conn;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are wrapped with their cause. An SQLException passes through
            // unchanged, so its vendor code survives.
            throw new SQLException("Unable to get a connection to database " + dbName + ": " + e, e);
        }
    }

    /** A fresh connection: the idle connections of the pool, possibly stale too, are dropped first. */
    public static Connection getNewConnection(String dbName) throws SQLException {
        try {
            getPool(dbName).clear();
        } catch (Exception e) {
            throw new SQLException(e.toString(), e);
        }
        return getConnection(dbName);
    }

    public static void free(Connection conn) {
        free(conn, false);
    }

    /** Returns the connection to its pool, or with invalidate, drops it from the pool and closes it. */
    public static void free(Connection conn, boolean invalidate) {
        if (conn == null) return;
        // The entry is removed first. A connection that was not borrowed here, or was freed
        // already, therefore has no pool and is closed directly.
        ISCObjectPool pool = (ISCObjectPool) borrowed.remove(conn);
        try {
            if (invalidate && pool != null) pool.invalidateObject(conn);
            else if (pool != null) pool.returnObject(conn);
            else conn.close();
        } catch (Exception e) {
            // already closed or already returned
        }
    }
}

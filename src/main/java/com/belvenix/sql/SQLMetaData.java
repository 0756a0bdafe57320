/*
 * Holds the JDBC DatabaseMetaData of a database. It comes either from a caller's connection, which
 * is left open, or from a connection borrowed for a dbName and freed before the constructor
 * returns. tableExists asks the metadata whether any table matches.
 */
package com.belvenix.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The JDBC metadata of a database, from a given connection or from one borrowed (and freed at
 * once) for a dbName.
 */
public class SQLMetaData {
    private DatabaseMetaData metaData;

    public SQLMetaData(Connection conn) throws SQLException {
        metaData = conn.getMetaData();
    }

    public SQLMetaData(String dbName) throws SQLException {
        Connection conn = SQLConnectionManager.getConnection(dbName);
        try {
            metaData = conn.getMetaData();
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    public DatabaseMetaData getMetaData() { return metaData; }

    public boolean tableExists(String table, String schema) throws SQLException {
        return tableExists(table, null, schema);
    }

    public boolean tableExists(String table, String catalog, String schema) throws SQLException {
        // The table and schema arguments are JDBC search patterns. A null catalog or schema is not
        // used to narrow the search, and null types means tables of every type.
        ResultSet rs = metaData.getTables(catalog, schema, table, null);
        try {
            // True when at least one matching row is found; the finally block closes the result
            // set either way.
            return rs.next();
        } finally {
            rs.close();
        }
    }
}

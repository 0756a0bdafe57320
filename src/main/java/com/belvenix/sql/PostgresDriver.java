/*
 * PostgreSQL dialect for the SQL layer, overriding SQLDriver hooks. It handles OFFSET/LIMIT
 * paging, quoting and escaping of values, lowercase object names, nextval/currval sequence
 * expressions, CASE-based sorting by display value, and snapshot and restore through an external
 * command. After an insert, fetchLastPrimaryKeys builds a currval expression for each missing
 * sequence and evaluates it with getScalarResult. Both constructors call init, which does nothing.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.ISCSystem;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Postgres driver support - http://www.postgresql.org
public class PostgresDriver extends SQLDriver {

    /**
     * The table-bound factory; the one-argument form below passes a null table.
     */
    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        return new PostgresDriver(dbName, table);
    }

    public static SQLDriver instance(String dbName) throws Exception {
        return new PostgresDriver(dbName);
    }

    private static Logger log = new Logger(PostgresDriver.class.getName());

    public PostgresDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
        init(dbName);
    }

    public PostgresDriver(String dbName) throws Exception {
        super(dbName, null);
        init(dbName);
    }

    public void init (String dbName) throws Exception {

    }


    @Override
    public boolean supportsNativeReplace() {
        return false;
    }

    @Override
    public boolean supportsSQLLimit() {
        return true;
    }

    @Override
    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
        // pagination clause
        return (query + " OFFSET " + startRow + " LIMIT " + batchSize);
    }

    /**
     * Query the DB just after inserting a row, fetching the current value of each sequence that
     * was not supplied with the insert.
     */
    @Override
    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception {

        // Needs either this driver's connection or a request that can supply one.
        if (dbConnection == null && req == null)
            throw new Exception("no existing db connection exists for last row fetch");

        // The caller's map is updated in place and returned, not copied.
        Map primaryKeys = primaryKeysPresent;
        Iterator e = sequencesNotPresent.iterator();
        while (e.hasNext()) {
            String sequenceName = (String) e.next();

            String sequence = getCurrentSequenceValue(sequenceName, ds);
            // A sequence that yields no currval expression is skipped, so its key is left out of
            // the result.
            if (sequence == null) continue;

            // With schema "sales" and sequence "orders_seq", this runs "SELECT
            // currval('sales.orders_seq')".
            Object obj = getScalarResult("SELECT " + sequence, dbConnection, dbName, this, req);
            primaryKeys.put(sequenceName, obj);
        }

        return primaryKeys;
    }

    @Override
    public String formatValue(Object value) {
        // A null value throws a NullPointerException.
        return value.toString();
    }

    // escapes the column name, adds an alias if remapped, and prefixes the table name if given
    @Override
    public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {
        // Column "id", remapName "orderId" and table "o" give "o.<escaped id> AS <escaped
        // orderId>"; no alias is added when both names match.
        String output = escapeColumnName(columnName);
        if (remapName != null && !columnName.equals(remapName))
            output += (" AS " + escapeColumnName(remapName));
        if (tableName != null) {
            output = (tableName + "." + output);
        }
        return output;
    }

    // escapes the value and wraps it in single quotes
    @Override
    public String escapeValue(Object value) {
        if (value == null) return null;
        // "O'Brien" becomes "'O''Brien'"; a null value stays null.
        return "'" + escapeValueUnquoted(value.toString(), false) + "'";
    }

    @Override
    public String escapeValueForFilter(Object value, String filterStyle) {
        if (value == null) return null;
        String rtn = "'";
        // For the value "ab", "startsWith" gives "'ab%'" and any other style gives "'%ab%'".
        if (!"startsWith".equals(filterStyle)) rtn += "%";
        return rtn + escapeValueUnquoted(value, true) + "%'";
    }

    // escape single quotes by doubling, and escape backslashes
    @Override
    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        if (value == null) return null;
        // Quotes are doubled first. In filter mode, % and _ are also escaped so that LIKE treats
        // them literally. Backslash handling depends on sql.postgresql.escapeBackslashes and on
        // the filter flag.
        String escaped = globalPerl.substitute("s/'/''/g", value.toString());
        if (config.getBoolean("sql.postgresql.escapeBackslashes", false)) {
            escaped = globalPerl.substitute("s'\\\\'\\\\\\\\'g", escaped);
        }
        if (escapeForFilter) {
            escaped = globalPerl.substitute("s'\\\\'\\\\\\\\\\\\\\\\'go", escaped);
            // need to escape % and _ signs used as wildcards in like queries
            escaped = globalPerl.substitute("s'%'\\%'g", escaped);
            escaped = globalPerl.substitute("s'_'\\_'g", escaped);
        } else {
            escaped = globalPerl.substitute("s'\\\\'\\\\\\\\'go", escaped);
        }
        return escaped;
    }

    // returns a nextval() expression for the column's sequence, qualified by the datasource's schema if any
    @Override
    public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
        String sequenceName = getSequenceName(columnName, ds);
        if (sequenceName == null) return null;

        // Schema "sales" and sequence "orders_seq" give "nextval('sales.orders_seq')"; with a null
        // ds or no schema, the name is unqualified.
        String schema = "";
        if (ds != null) {
            schema = (String) ds.getConfig().get("schema");
            if (schema == null) schema = "";
            else schema += ".";
        }

        return "nextval('" + schema + sequenceName + "')";
    }

    /**
     * Same schema rule as getNextSequenceValue, but builds currval, which PostgreSQL answers with
     * the session's last nextval; that is why it is read just after an insert.
     */
    public String getCurrentSequenceValue(String columnName, SQLDataSource ds) throws Exception {
        String sequenceName = getSequenceName(columnName, ds);
        if (sequenceName == null) return null;

        String schema = "";
        if (ds != null) {
            schema = (String) ds.getConfig().get("schema");
            if (schema == null) schema = "";
            else schema += ".";
        }

        return "currval('" + schema + sequenceName + "')";
    }

    @Override
    protected String getExpressionForSortBy (String column, Map valueMap, DSRequest request) {
        // sort by display values using a CASE expression
        if (valueMap == null || valueMap.size() == 0)
            return column;
        // status with {A: Active, I: Inactive} gives "CASE status WHEN 'A' THEN 'Active' WHEN 'I'
        // THEN 'Inactive' ELSE CAST (status AS TEXT) END", so unmapped values sort by their own
        // text. Non-String keys throw ClassCastException.
        String expr = "CASE " + column;
        Iterator e = valueMap.keySet().iterator();
        while(e.hasNext()) {
            String actualValue = (String)e.next();
            String displayValue = getLocalizedDisplayValue(valueMap.get(actualValue), request);
            displayValue = escapeValue(displayValue);
            expr += (" WHEN " + escapeValue(actualValue) + " THEN " + displayValue);
        }
        expr += " ELSE CAST (" + column + " AS TEXT) END";
        return expr;
    }

    @Override
    public boolean canSetFetchSize() {
        return false;
    }

    @Override
    public boolean castNumbersBeforeLikeCompare() {
        return true;
    }

    // database object names are returned in lower case
    @Override
    public String getNaturalDatabaseObjectName(String objectName) {
        return objectName == null ? null : objectName.toLowerCase();
    }


    @Override
    public boolean aliasRequiredForSubselect() {
        return true;
    }

    @Override
    public boolean shouldParameterizeNullValues() {
        return false;
    }

    @Override
    public String getDummyQuery() {
        return "SELECT 1";
    }

    /*
         Snapshot and restore databases via the db command-line tool.
     */
    
    // snapshot/restore calls are serialized, so only one of them runs at a time.
    @Override
    public void snapshotDB(String catalog, File snapshotFile) throws Exception {
        String snapshotFileName = snapshotFile.getCanonicalPath();
        // With the default command, this runs "db --name=<dbName> snapshot <catalog> <path>"; a
        // nonzero exit throws with the tool's formatted error.
        String cmd = config.getString("sql.dbCommand", "db") + " --name=" + dbName + " snapshot " + catalog + " " + snapshotFileName;
        // Locking on the class serializes snapshots and restores across all PostgresDriver
        // instances in the JVM.
        synchronized (PostgresDriver.class) {
            ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
            int exitValue = iscSystem.exitValue();
            if (exitValue != 0) {
                throw new Exception(iscSystem.getFormattedErrorString());
            }
        }
    }

    @Override
    public void restoreDB(String catalog, File snapshotFile) throws Exception {
        String snapshotFileName = snapshotFile.getCanonicalPath();
        String cmd = config.getString("sql.dbCommand", "db") + " --name=" + dbName + " restore " + catalog + " " + snapshotFileName;
        synchronized (PostgresDriver.class) {
            ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
            // the snapshot file is removed once the restore has run
            snapshotFile.delete();
            // The file is deleted before the exit value is checked, so it is removed whether or
            // not the restore succeeded.
            int exitValue = iscSystem.exitValue();
            if (exitValue != 0) {
                throw new Exception(iscSystem.getFormattedErrorString());
            }
        }

    }

}

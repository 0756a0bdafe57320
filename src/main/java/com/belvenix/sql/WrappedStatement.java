package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInvocationHandler;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.lang.reflect.Method;
import java.sql.Statement;
import java.util.List;

/**
 * Wrap a java.sql.Statement for analysis and custom processing
 */

//>Enterprise

public class WrappedStatement extends ISCInvocationHandler {

    // Class Data
    //
    protected static Logger log = new Logger(WrappedStatement.class.getName());

    // Constructor
    //
    public WrappedStatement(String dbName, String defaultCatalog) {
        this.dbName = dbName;
        this.defaultCatalog = defaultCatalog;
    }

    // called from within Invocation Handler to modify/transform the Object being returned
    public Object invoke(Method method,
                           Object[] args)
              throws Throwable
    {

        Config config = Config.getGlobal();

        // Some methods from 'Statement' are known to _allow_ update operations.  If we detect any of
        // the following methods AND are running in an AutoTest harness, then we take a snapshot of
        // the target database so that it can be restored.
        //
        List updateMethods = DataTools.buildList( new Object[]{ "execute",
                                                                "executeUpdate",
                                                                "executeBatch" } );

        // Snapshots are taken only while autotest is running and only for methods that may modify
        // data. Every other call goes straight to the target.
        if (config.getBoolean("autotest.running", false) && updateMethods.contains(method.getName())) {
            // Locking on the class keeps two statements from snapshotting the same database at
            // once and from both adding it to the shared restore list.
            synchronized (WrappedStatement.class) {
                List restoreDBList = config.getList("autotest.restoreDBList");
                // Several names may refer to the same database, e.g. "Mysql2" and
                // "<name>/defaultDatabase", so canonicalize before proceeding
                String canonicalDBName;
                if ("Mysql2".equals(dbName)) {
                    canonicalDBName = "Mysql";
                } else if (dbName.endsWith("/defaultDatabase")) {
                    // resolve to the configured default database
                    canonicalDBName = config.getString("sql.defaultDatabase");
                } else {
                    canonicalDBName = dbName;
                }
                if (!dbName.equals(canonicalDBName)) {
                    // look for other "surprises"
                    log.warn("Canonicalized dbName: " + dbName + " to: " + canonicalDBName);
                }
                // Entries in the restore list are keyed by name plus catalog when there is a
                // catalog, so each catalog gets its own snapshot.
                String fullDbName = defaultCatalog == null ? canonicalDBName : canonicalDBName + "." + defaultCatalog;
                if (!restoreDBList.contains(fullDbName)) {

                    // DB isn't in the list, take a snapshot so it can be restored:

                    log.warn("In autotest, detected possible update operation: " + method.getName() +
                             " with args:" + args + " current restoreDBList: " + restoreDBList.toString() +
                             ", taking snapshotof: " + fullDbName);

                    SQLDriver.snapshotDB(fullDbName);

                    // The database is added only after its snapshot, so it is snapshotted at most
                    // once per run of the list.
                    restoreDBList.add(fullDbName);
                    config.put("autotest.restoreDBList", restoreDBList);
                }
            }
        }

        return method.invoke(target,args);
    }

    public Statement getUnwrappedStatement() {
    	 return (Statement)target;
    }
    // Instance Data
    //
    String dbName;
    String defaultCatalog;
}
//<Enterprise

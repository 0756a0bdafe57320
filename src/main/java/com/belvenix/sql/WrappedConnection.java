package com.belvenix.sql;

import com.belvenix.base.ISCInvocationHandler;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.List;

/**
 * Wraps a java.sql.Connection for analysis and custom processing
 */
//>Enterprise
public class WrappedConnection extends ISCInvocationHandler {

    // Class Data
    //
    protected static Logger log = new Logger(WrappedConnection.class.getName());

    // Constructor
    //
    public WrappedConnection(String dbName,
                             String defaultCatalog)
    {
        this.dbName = dbName;
        this.defaultCatalog = defaultCatalog;
    }

    // called from within Invocation Handler to modify/transform the Object being returned
    public Object invoke(Method method,
                           Object[] args)
              throws Throwable
    {
        // The real call goes to the target first. Only its return value is changed afterwards.
        Object retVal = method.invoke(target,args);

        // Some methods from 'Connection' are known to return a java.sql.Statement ...
        //
        List statementMethods = DataTools.buildList( new Object[]{ "createStatement",
                                                                   "prepareCall",
                                                                   "prepareStatement" } );

        // ... wrap the returned 'Statement' so its calls can be tracked:
        if (statementMethods.contains(method.getName())) {
            // Statements returned by the connection are wrapped as well, passing on dbName and
            // defaultCatalog, so their update calls can trigger autotest snapshots.
            retVal = new WrappedStatement(dbName, defaultCatalog).wrap(retVal);
        }

        return retVal;
    }

    public Connection getUnwrappedConnection() {
    	// Gives callers the underlying connection when they need driver-specific calls that the
    	// proxy cannot pass through.
    	return (Connection)target;
    }

    // Instance Data
    //
    String dbName;
    String defaultCatalog;
}
//<Enterprise

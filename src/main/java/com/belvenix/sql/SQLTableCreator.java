/*
 * Builds and runs the DDL that creates a relational table from a SQLDataSource's field
 * definitions, adapting column types, defaults, keys, sequences and foreign keys to one of several
 * database dialects. createTable is the entry point. It checks configuration guards and resolves
 * the dialect from config. It then assembles a CREATE TABLE string by calling dsFieldToSQLColumn
 * for each field and sqlForConstraint for the primary key and each "unique" entry. Finally it
 * optionally drops the old table, creates the new one, adds standalone sequences and calls
 * createForeignKeys. The doWork flag decides whether any statement actually runs, and debug only
 * adds logging.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.log.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;

/**
 * All members are static and keep no state beyond the logger; the unqualified config used
 * throughout is not declared here, so it comes from the supertypes.
 */
public class SQLTableCreator extends Base {

    /**
     * Dialects the generator knows; createTable maps the configured type string onto one of these
     * and keeps Generic when no string matches, so every branch below must tolerate Generic.
     */
    enum DatabaseType {Oracle, MySQL, Postgres, SQLServer, DB2, HSQLDB, Firebird, Generic, Informix, Cache};

    private static Logger log = new Logger(SQLTableCreator.class.getName());

    /**
     * Convenience overload that executes the statements without debug logging and with sequence
     * recreation requested.
     */
    public static void createTable(SQLDataSource ds, boolean dropTables)
    throws Exception {
    	createTable(ds, dropTables, false, true);
    }

    /**
     * Same as the five-argument form with recreateSequences set to true.
     */
    public static void createTable(SQLDataSource ds, boolean dropTables, boolean debug, boolean doWork)
    	throws Exception {
    		createTable(ds, dropTables, debug, doWork, true);
    }
    
    /**
     * Runs in this order: production guards, dialect lookup, CREATE TABLE assembly, sequences
     * (Oracle, Postgres, Firebird), optional drop, foreign-key cleanup and create, standalone
     * Oracle sequences, then foreign keys. When doWork is false nothing is executed apart from the
     * connection opened to read the URL, so the call only validates and logs.
     */
    public static void createTable( 
        SQLDataSource ds,           
        boolean dropTables,         
        boolean debug,              
        boolean doWork,              
        boolean recreateSequences)
		throws Exception {           
		
		// The connection is opened only to read the JDBC URL for the guards below; it is released
		// in the finally block even when reading the metadata throws.
		Connection conn = null;
		String dbURL = null;
        try {
            conn = SQLConnectionManager.getConnection(ds.getDriver().getDBName());
            dbURL = conn.getMetaData().getURL();
        } finally {
            SQLConnectionManager.free(conn);
        }
		
		Map dsConfig = ds.getConfig();
		
        // The database name comes from the DataSource's own "dbName" first and falls back to
        // sql.defaultDatabase; with neither set the method refuses to continue.
        String databaseName = (String) dsConfig.get("dbName");
		if (databaseName == null) databaseName = config.getString("sql.defaultDatabase");
		
		if (databaseName == null) {
			throw new Exception("config file for datasource: " + ds.getName() + " does not define a database"+
							" and no default has been specified in the master config file." +
							" Unable to continue");
		}
        // When wwwProduction is set, only the database named "webdemos" may be processed unless
        // allowWWWProductionDSImport overrides it.
        if (config.getBoolean("wwwProduction", false) && !databaseName.equals("webdemos")) {
            if (!config.getBoolean("allowWWWProductionDSImport", false)) {
                throw new Exception("Refusing DataSource import for non-webdemos production table.");
            }
        }
        // Second guard on the actual connection URL: a URL containing "www" but not "-test" is
        // refused unless the same override flag is set, independent of the database name check
        // above.
        if (dbURL != null && dbURL.contains("www") && !dbURL.contains("-test") &&
                !config.getBoolean("allowWWWProductionDSImport", false))
        {
        	throw new Exception("Processing DataSource '" + ds.getName() +"' would alter production www data" +
                    " (JDBC URL: " + dbURL + ") - cowardly refusing to process this DataSource" +
                    " - to  override, set allowWWWProductionDSImport: true in server.properties");
        	
        }
        // A URL containing "wrath" has its own override flag, allowWrathProductionDSImport, so
        // enabling the www override does not lift this check.
        if (dbURL != null && dbURL.contains("wrath") && !config.getBoolean("allowWrathProductionDSImport", false))
        {
        	throw new Exception("Processing DataSource '" + ds.getName() +"' would alter production wrath data" +
                    " (JDBC URL: " + dbURL + ") - cowardly refusing to process this DataSource" +
                    " - to  override, set allowWrathProductionDSImport: true in server.properties");
        	
        }

        // The same possibly quoted name is used in the DROP, the CREATE and the MySQL foreign-key
        // lookup, so all three refer to the same table.
        String tableName = ds.getTable().getNameQuotedIfNecessary(ds);
		
		String tableDrop  = "DROP TABLE " + tableName;
        StringBuffer tableBuild = new StringBuffer();
		
		DatabaseType databaseType = DatabaseType.Generic;
		
		// The key is built from the database name; for a name "app" it reads
		// sql.app.database.type, and a value of "db2iSeries" maps to DB2 just as "db2" does.
		String dbType = config.getString("sql." + databaseName + ".database.type");
		
		if (dbType.equals("oracle")) databaseType = DatabaseType.Oracle;
		else if (dbType.equals("mysql")) databaseType = DatabaseType.MySQL;
		else if (dbType.equals("postgresql")) databaseType = DatabaseType.Postgres;
		else if (dbType.equals("sqlserver")) databaseType = DatabaseType.SQLServer;
		else if (dbType.equals("db2") || dbType.equals("db2iSeries")) databaseType = DatabaseType.DB2;
		else if (dbType.equals("hsqldb")) databaseType = DatabaseType.HSQLDB;
		else if (dbType.equals("cache")) databaseType = DatabaseType.Cache;		
		else if ((dbType.equals("firebirdsql")) || (dbType.equals("firebird"))) databaseType = DatabaseType.Firebird;
		else if (dbType.equals("generic")) databaseType = DatabaseType.Generic;
		else if (dbType.equals("informix")) databaseType = DatabaseType.Informix;
		
		// HSQLDB gets CACHED so the table is created as a CACHED table instead of the default
		// MEMORY kind; for example a table "orders" starts as "CREATE CACHED TABLE orders (".
		tableBuild.append("CREATE " + (databaseType==DatabaseType.HSQLDB?"CACHED ":"") + "TABLE " + tableName + " (");
		
		// gotColumn decides whether a comma is needed before the next column and, after the loop,
		// whether any column was produced at all.
		boolean gotColumn = false;

		// Copying into a LinkedHashSet drops repeated field names while keeping declaration order,
		// so a name listed twice yields one column.
		Set noDups = new LinkedHashSet(ds.getFieldNames());
		for (Iterator fieldIter = noDups.iterator(); fieldIter.hasNext();) {
			String fieldName = (String)fieldIter.next();
			DSField field = ds.getField(fieldName);
			
			// skip fields declared for a different table
			String fieldTable = (String) field.get("tableName");
			// A field with no tableName belongs to this table; only an explicit, different
			// tableName excludes it.
			if (fieldTable != null && !fieldTable.equals(ds.getTable().getName())) continue;
						
			// The column name can differ from the field name; it is escaped at the append below,
			// while the type text comes from dsFieldToSQLColumn.
			String columnName = ds.getColumnName(fieldName);
            String sqlColumn = dsFieldToSQLColumn(ds, fieldName, databaseType);
            // A null result means the field has no physical column here (derived, custom SQL,
            // included, ignored and so on), so it adds nothing and does not set gotColumn.
            if (sqlColumn == null) continue;
			if (gotColumn) tableBuild.append(", ");
			gotColumn = true;
			tableBuild.append(ds.escapeColumnName(columnName) + " " + sqlColumn);

		}

		// If every field was skipped, no CREATE statement is attempted.
		if (!gotColumn) throw new Exception("Empty table definition");
			
		List primaryKeys = ds.getPrimaryKeys();
		if (primaryKeys.size() > 0) {
            // Cache doesn't accept its implicit ID / %ID columns as primary key columns, so drop them
            if (databaseType == DatabaseType.Cache) {
                // Keys are removed through the iterator, which is the only way to delete from the
                // list while walking it; a key without a native name is compared by its field
                // name.
                Iterator keyIter = primaryKeys.iterator();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    DSField dsField = ds.getField(key);
                    String nativeName = dsField.getNativeName();
                    if (nativeName == null) nativeName = key;
                    if (nativeName.equals("ID") || nativeName.equals("%ID")) keyIter.remove();
                }
            }

			// The size is checked again because the Cache removal may have emptied the list, in
			// which case no PRIMARY KEY clause is written. The constraint gets the default name
			// from indexNameForTable.
			if (primaryKeys.size() > 0)
				tableBuild.append(", " + sqlForConstraint(ds, primaryKeys, "PRIMARY KEY", databaseType));
		}
	    
	    // The "unique" config maps a constraint ID to a map with optional "type" (default UNIQUE)
	    // and "fields"; the ID becomes the constraint name. For example {"uq_email": {fields:
	    // ["email"]}} appends ", CONSTRAINT uq_email UNIQUE (email)", with names passed through
	    // escapeColumnName.
	    Map constraints = (Map)dsConfig.get("unique");
	    
	    if (constraints != null) {
	    	for (Iterator constraintIter = constraints.keySet().iterator(); constraintIter.hasNext();) {
	    		String constraintID = (String)constraintIter.next();
	    		Map constraint = (Map)constraints.get(constraintID);
	    		
	    		String constraintType = (String)constraint.get("type");
	    		if (constraintType == null) constraintType = "UNIQUE";
	    		
	    		List constraintFields = (List)constraint.get("fields");
	    		
	    		String sqlConstraint = sqlForConstraint(ds, constraintFields, constraintType, constraintID, databaseType);
	    		tableBuild.append(", " + sqlConstraint);
	    	}
	    }

	    // Closes the column and constraint list; the MySQL engine clause must come after this
	    // parenthesis.
	    tableBuild.append(")");
        
        // for mysql, possibly specify InnoDB engine
        if (databaseType == DatabaseType.MySQL) {
            // The global setting sql.mysql.alwaysUseInnoDB defaults to false when absent.
            boolean innoDB = config.getBoolean("sql.mysql.alwaysUseInnoDB", false);
            // InnoDB is used when it is configured globally or when this DataSource sets
            // supportTransactions to true.
            innoDB = innoDB || ("true".equals(String.valueOf(dsConfig.get("supportTransactions"))));

            if (innoDB) {
                tableBuild.append(" ENGINE=InnoDB");
            }
        }
	    
	    // for Oracle, Postgres and Firebird, build any sequences 
        if (databaseType == DatabaseType.Oracle || databaseType == DatabaseType.Postgres || 
                databaseType == DatabaseType.Firebird){
        	// Sequences are handled before the table drop and create; with doWork false
        	// buildSequences only logs the statements it would run.
        	buildSequences(ds, dropTables, doWork, debug, databaseType);								
        }        
        	
        // The rebuild message is logged only when debug and dropTables are both set, whether or
        // not doWork is.
        if (debug && dropTables) log.info("rebuilding table: " + tableName);
        // The old table is dropped only when statements are executed and dropping was asked for;
        // otherwise the CREATE below simply runs against whatever exists.
        if (doWork && dropTables) {
            try {
                // Dialect suffixes let the drop go through despite dependent objects: Oracle uses
                // CASCADE CONSTRAINTS, HSQLDB and Postgres use CASCADE, and the rest drop plainly.
                if (databaseType == DatabaseType.Oracle) {
                    tableDrop += " CASCADE CONSTRAINTS";
                }
                if (databaseType == DatabaseType.HSQLDB || databaseType == DatabaseType.Postgres) {
                    tableDrop += " CASCADE";
                }
                if (debug) log.debug("issuing table drop command: " + tableDrop);
                // Referencing constraints are relaxed before the drop: MySQL turns off foreign key
                // checks for the session, and SQL Server disables constraints on every table with
                // sp_msforeachtable.
                if (databaseType == DatabaseType.MySQL) {
                    ds.executeNativeUpdate("SET foreign_key_checks = 0", null);
                } else if (databaseType == DatabaseType.SQLServer) {
                    ds.executeNativeUpdate("EXEC sp_msforeachtable \"ALTER TABLE ? NOCHECK CONSTRAINT all\"");
                }
                // If this DROP throws an SQLException, the sequence drops below are skipped and
                // the catch swallows it, so a missing table is not an error.
                ds.executeNativeUpdate(tableDrop, null);
                log.warn("DROP TABLE COMPLETE");
                // drop standalone sequences declared in the DataSource
                if (databaseType == DatabaseType.Oracle || databaseType == DatabaseType.Postgres) {
                    // The outer test admits Postgres, but only the Oracle branch actually drops
                    // sequences listed in the "sequences" config.
                    Map sequences = (Map) dsConfig.get("sequences");
                    if (databaseType == DatabaseType.Oracle) {
                        if (sequences != null) {
                            Iterator sequenceIter = sequences.keySet().iterator();
                            while (sequenceIter.hasNext()) {
                                String sequenceName = (String) sequenceIter.next();
                                String sequenceDelete = "DROP SEQUENCE " + ds.escapeColumnName(sequenceName);
                                if (debug) log.error("dropping sequence via: " + sequenceDelete);
                                ds.executeNativeUpdate(sequenceDelete, null);
                            }
                        }
                    }
                }
                
            } catch (SQLException ex) {
                // we'll assume this is ORA-00942, table/view does not exist
                // normal if this is a first-time creation action
            }
            // Runs after the try/catch, so MySQL foreign key checks are turned back on even when
            // the drop failed with an SQLException.
            if (databaseType == DatabaseType.MySQL) ds.executeNativeUpdate("SET foreign_key_checks = 1", null);
        }
            
        if (debug) log.debug("issuing table create command: " + tableBuild);

        if(doWork) {
        	// Tracks constraint names already dropped, because a constraint spanning several
        	// columns appears once per column in KEY_COLUMN_USAGE.
        	Map droppedFKs = new HashMap();
        	if (databaseType == DatabaseType.MySQL) {
                // drop foreign keys in other tables that reference this table
                List fks = ds.executeNativeQuery("SELECT table_name, constraint_name " + 
                                        "FROM   information_schema.KEY_COLUMN_USAGE " +
                                        "WHERE  referenced_table_name = '" + tableName + "'");
                // Each referencing constraint is removed from its own table before this table is
                // recreated; they are not re-added here except through createForeignKeys for this
                // DataSource's own keys.
                for (int i = 0; i < fks.size(); i++) {
                  Map record = (Map)fks.get(i);
                  if (droppedFKs.get(record.get("CONSTRAINT_NAME")) == null) {
                      droppedFKs.put(record.get("CONSTRAINT_NAME"), true);
                      try {
                          // A failure to drop one remote key is logged and ignored so the table
                          // creation still proceeds.
                          ds.executeNativeUpdate("ALTER TABLE " + record.get("TABLE_NAME") + " DROP FOREIGN KEY " + record.get("CONSTRAINT_NAME"));
                      } catch (Exception ex) {
                          log.warn("Exception while dropping remote foreign keys - ignoring", ex);
                      }
                  }
                }
            }
            // The full CREATE TABLE statement runs here; an exception from it propagates, skipping
            // sequences and foreign keys.
            ds.executeNativeUpdate(tableBuild.toString(), null);
        }

        // create standalone sequences declared in the DataSource
        Map sequences = (Map)dsConfig.get("sequences");
        // Standalone sequences are created for Oracle only, and only when doWork is true.
        if (doWork && databaseType == DatabaseType.Oracle) {
            // Each entry maps a sequence name to a definition whose startWith and incrementBy
            // default to 1. Values are parsed from their string form, so 1000 and "1000" both
            // work, while a non-integer value throws. For example {"ORDER_SEQ": {startWith: 1000}}
            // runs "CREATE SEQUENCE ORDER_SEQ START WITH 1000 INCREMENT BY 1", with the name
            // escaped.
            if (sequences != null) {
                Iterator sequenceIter = sequences.keySet().iterator();
                while (sequenceIter.hasNext()) {
                    String sequenceName = (String) sequenceIter.next();
                    Map sequenceDef = (Map) sequences.get(sequenceName);
                    Integer startWith = new Integer(1);
                    if (sequenceDef.get("startWith") != null) {
                        startWith = Integer.valueOf(sequenceDef.get("startWith").toString());
                    }
                    Integer incrementBy = new Integer(1);
                    if (sequenceDef.get("incrementBy") != null) {
                        incrementBy = Integer.valueOf(sequenceDef.get("incrementBy").toString());
                    }
                    String sequenceCreate = "CREATE SEQUENCE " + ds.escapeColumnName(sequenceName) + 
                        " START WITH " + startWith + " INCREMENT BY " + incrementBy;
                    if (debug) log.debug("creating standalone sequence via: " + sequenceCreate);
                    ds.executeNativeUpdate(sequenceCreate, null);
                }
            }
        }

		// construct all necessary relationships
        if (doWork && "true".equals(String.valueOf(dsConfig.get("createForeignKeys")))) {
            // String.valueOf makes both a Boolean true and the string "true" enable this, while a
            // missing key becomes "null" and does not.
            createForeignKeys(ds, databaseType);
        }
	}

    /**
     * Returns the SQL type text for one field's column (type, default, not null) or null when the
     * field has no column. After the early exits, the field type picks one of five branches: whole
     * numbers, decimals, date/time kinds, binary kinds, and everything else as text. createTable
     * prefixes the escaped column name to the result.
     */
    public static String dsFieldToSQLColumn(SQLDataSource ds, String fieldName,
                                              DatabaseType databaseType) {
    	
		DSField field = ds.getField(fieldName);

		// if field is derived or inapplicable or ignored return null
		if (field.isDerived())
			return null;

        // A purely inherited field gets no column when the DataSource's inheritance mode is NONE.
        if (ds.isPureInherited(field) && DataSource.DSInheritanceMode.NONE.equals(ds.getInheritanceMode()))
            return null;

        // Fields with custom SQL, a custom select expression or an includeFrom value are computed
        // elsewhere, so no column is created for them.
        if (field.getBoolean("customSQL")) return null;

        if (field.get("customSelectExpression") != null) return null;

        if (field.get("includeFrom") != null) return null;
		
		// An inapplicable or ignored field falls through to the final return null.
		if (!field.isInapplicable() && !field.ignore()) {
            // default to text if the type is not set
            String type = field.getType();
            if (type == null || "".equals(type)) type = "text";
			// The title is fetched but the returned value is not kept.
			field.getTitle();
			// A length of -1 marks an unset length; the text branch later turns it into 255.
			long length = -1;
            boolean boolInt = false;

			if (field.getLength() != null) length = field.getLength();	

            // A boolean's sqlStorageStrategy picks its storage. "number" or "integer" gives an
            // integer column flagged by boolInt. A strategy starting with "singleChar" gives a
            // one-character text column. Any other or no strategy leaves the type as boolean,
            // which the text branch widens to at least 6 characters.
            if (type.equals("boolean")) {
                String sqlType = field.getProperty("sqlStorageStrategy");

                if (sqlType != null) {
                    if (sqlType.equals("number") || sqlType.equals("integer")) {
                        type = "integer";
                        boolInt = true;
                    } else if (sqlType.startsWith("singleChar")) {
                        // don't handle multiple here...
                        type = "text";
                        length = 1;
                    }
                }
            }

            String result = "";
						
			// Whole-number types land here; decimal types are excluded so they reach the next
			// branch.
			if (SQLDataSource.typeIsNumeric(type) && !SQLDataSource.typeIsDecimal(type)) {

                // A multiple-valued field with a storage strategy or multipleStorage is stored as
                // text. Its length is used when positive, otherwise 255; a non-text strategy is
                // only logged and adds no type.
                if (field.isMultiple() && (field.getProperty("sqlStorageStrategy") != null ||
                    field.getMultipleStorage() != null)) 
                {    
	                String sqlType = field.getProperty("sqlStorageStrategy");
		        	if (sqlType == null) sqlType = "text";

                    if ("text".equals(sqlType)) {
                    	if (length > 0) result += "varchar(" + length + ")";
                    	else result += "varchar(255)";
                    } else {
	                    log.warn("sqlStorage specified for multiple field " + fieldName + 
                            " however is not 'text', but " + sqlType + " which is unhandled." +
                            "Ignoring");
                    }

                } else {

			        // A boolean stored as a number takes Cache's "number" or "integer" for every
			        // other dialect. Informix has no base type here and gets its type in the
			        // branches below.
			        if (boolInt) {
                        result += (databaseType == DatabaseType.Cache ? "number" : "integer");
                    } else if (databaseType == DatabaseType.Oracle) result += "integer";
                    else if (databaseType == DatabaseType.Cache) result += "number";
			        else if (databaseType == DatabaseType.MySQL) result += "integer";
			        else if (databaseType == DatabaseType.Postgres) result += "bigint";
			        else if (databaseType == DatabaseType.SQLServer) result += "bigint";
			        else if (databaseType == DatabaseType.Firebird) result += "bigint";
			        else if (databaseType == DatabaseType.Generic) result += "bigint";
			        else if (databaseType == DatabaseType.DB2) result += "bigint";
			        else if (databaseType == DatabaseType.HSQLDB) result += "integer";
			
                if ("sequence".equals(type) || ("integer".equals(type) && field.isAutoGenerated())) {
                    if (databaseType == DatabaseType.MySQL) result += " auto_increment";
                    else if (databaseType == DatabaseType.Oracle || 
                            databaseType == DatabaseType.Postgres || 
                            databaseType == DatabaseType.Firebird) result += " default 0";
                    else if (databaseType == DatabaseType.SQLServer) result += " identity (1, 1)";
                    else if (databaseType == DatabaseType.DB2) result += " GENERATED BY DEFAULT AS IDENTITY (START WITH 1, INCREMENT BY 1, CACHE 20)";
                    else if (databaseType == DatabaseType.HSQLDB) result += " GENERATED BY DEFAULT AS IDENTITY(START WITH 1, INCREMENT BY 1)";
                    else if (databaseType == DatabaseType.Informix) result += "serial8";
                } else {
                    // Informix receives its 8-byte integer type here, since the base-type ladder
                    // above skipped it.
                    if (databaseType == DatabaseType.Informix && !boolInt) {
                        result += "int8";
                    }

                    // Non-key numeric columns get an explicit "default null"; key columns get
                    // none.
                    if (!field.isPrimaryKey()) {
                        result += " default null";
                    }
                }

                }

            } else if (SQLDataSource.typeIsDecimal(type)) {

                // Same multiple-value text storage rule as for whole numbers: varchar of the
                // length when positive, else varchar(255).
                if (field.isMultiple() && (field.getProperty("sqlStorageStrategy") != null ||
                    field.getMultipleStorage() != null)) 
                {    
	                String sqlType = field.getProperty("sqlStorageStrategy");
		        	if (sqlType == null) sqlType = "text";

                    if ("text".equals(sqlType)) {
                    	if (length > 0) result += "varchar(" + length + ")";
                    	else result += "varchar(255)";
                    } else {
	                    log.warn("sqlStorage specified for multiple field " + fieldName + 
                            " however is not 'text', but " + sqlType + " which is unhandled." +
                            "Ignoring");
                    }
                } else if (databaseType == DatabaseType.MySQL || databaseType == DatabaseType.DB2 ||
                        databaseType == DatabaseType.HSQLDB || databaseType == DatabaseType.Cache)
                {
                    // Decimals use a double type with a 0.0 default; Postgres spells it "double
                    // precision", and Oracle, SQL Server, Firebird, Generic and Informix use
                    // "float".
                    result += "double default 0.0";
                } else if (databaseType == DatabaseType.Postgres)
                {
					result += "double precision default 0.0";
                } else if (databaseType == DatabaseType.Oracle ||
                	databaseType == DatabaseType.SQLServer || databaseType == DatabaseType.Firebird || 
                	databaseType == DatabaseType.Generic || databaseType == DatabaseType.Informix) 
                {
                    result += "float default 0.0";
                }

            } else if (type.equals("date") || type.equals("datetime") || type.equals("time") || 
                       type.equals("modifierTimestamp") || type.equals("creatorTimestamp")) 
            {

                // Set when a storage strategy or config decided the column type, so the dialect
                // fallback at the end of this branch is skipped.
                boolean overridden = false;


                if (type.equals("date")) {

                    // For plain dates a null strategy first looks at multiple storage and then at
                    // configured defaultDateType values. Other strategies are "nativeDate",
                    // "number"/"integer", "text", or any other string, which is used verbatim as
                    // the type.
                    String sqlType = field.getProperty("sqlStorageStrategy");

                    if (sqlType == null) {

		        		// The debug line shows both multipleStorage lookups because the decision
		        		// below uses getMultipleStorage together with isMultiple.
		        		log.debug("field " + field.getName() + " is date, sqlType is null, multipleStorage= " + field.getMultipleStorage() + "/" +field.getProperty("multipleStorage") );

                        // Multiple dates stored as a delimited string become varchar of the field
                        // length when positive, otherwise varchar(256).
                        if (field.getMultipleStorage() != null && field.isMultiple()) {
                            result += "varchar(";
                            if (field.getLength() != null && field.getLength() > 0) {
                                result += (field.getLength());
                            } else {
                                result += "256";
                            }
                            result += ")";
                            overridden = true;

                        } else {

                            // "sql.<dbName>.defaultDateType" is looked up first
            			    String defaultDateType = config.getString("sql." + ds.getDriver().getDBName() + ".defaultDateType");
                
                        	// fall back to the per-database-type setting, eg sql.mysql.defaultDateType
                    		if (defaultDateType == null) defaultDateType = config.getString("sql." + ds.getDriver().getDBType() + ".defaultDateType");
        					// With a driver database name "main" and type "mysql", the keys tried
        					// are sql.main.defaultDateType and then sql.mysql.defaultDateType;
        					// when neither is set, the dialect fallback decides.
        					if (defaultDateType != null) {
    
            				    result += defaultDateType;
                                overridden = true;
    
    					    }

                        }

                    } else if (sqlType.equals("nativeDate")) {
                        // "nativeDate" forces the database's own date type regardless of dialect.
                        result += "date";
                        overridden = true;

                    } else if (sqlType.equals("number") || sqlType.equals("integer")) {
                        // Dates stored as numbers use the dialect's large integer type: Oracle and
                        // Cache "number", MySQL and HSQLDB "integer", Informix "int8", the rest
                        // "bigint".
                        if (databaseType == DatabaseType.Oracle || databaseType == DatabaseType.Cache) {
                            result += "number";
                        } else if (databaseType == DatabaseType.MySQL) {
                            result += "integer";
                        } else if (databaseType == DatabaseType.Postgres) {
                            result += "bigint";
                        } else if (databaseType == DatabaseType.SQLServer || databaseType == DatabaseType.Firebird
                        		|| databaseType == DatabaseType.Generic) {
                            result += "bigint";
                        } else if (databaseType == DatabaseType.DB2) {
                            result += "bigint";
                        } else if (databaseType == DatabaseType.HSQLDB) {
                            result += "integer";
                        } else if (databaseType == DatabaseType.Informix) {
                            result += "int8";
                        }
                        overridden = true;

                    } else if (sqlType.equals("text")) {

                       // The text width is the length of sqlDateFormat when given, e.g.
                       // "yyyy-MM-dd" gives varchar(10). Otherwise a multiple field with a
                       // non-zero length uses that length, and anything else gets 10.
                       result += "varchar(";							  
                       String format = field.getProperty("sqlDateFormat");
                       if (format == null) {
                           if (field.isMultiple() && field.getLength() != null && field.getLength() != 0) {
                               result += field.getLength();
                           } else result += "10";
                       } else {
                           result += format.length();
                       }
                       result += ")";
				       overridden = true;

                    } else {
                        // An unrecognised strategy string is written verbatim as the column type.
                        result += sqlType;
                        overridden = true;
                    }

                }

                if (type.equals("datetime") || type.equals("modifierTimestamp") ||
                     type.equals("creatorTimestamp")) 
                {
                	// The timestamp kinds are normalised to "datetime" so the fallback below
                	// treats all three the same way.
                	type = "datetime";
                	
                    String sqlType = field.getProperty("sqlStorageStrategy");

                    if (sqlType != null) {

                        // Datetimes stored as numbers use a 64-bit type: Oracle and Cache
                        // "number", Informix "int8", every other dialect "bigint".
                        if (sqlType.equals("number") || sqlType.equals("integer")) {
                            if (databaseType == DatabaseType.Oracle || databaseType == DatabaseType.Cache) {
                                result += "number";
                            } else if (databaseType == DatabaseType.MySQL) {
                                result += "bigint";
                            } else if (databaseType == DatabaseType.Postgres) {
                                result += "bigint";
                            } else if (databaseType == DatabaseType.SQLServer) {
                                result += "bigint";
                            } else if (databaseType == DatabaseType.DB2) {
                                result += "bigint";
                            } else if (databaseType == DatabaseType.HSQLDB) {
                                result += "bigint";
                            } else if (databaseType == DatabaseType.Firebird) {
                                result += "bigint";
                            } else if (databaseType == DatabaseType.Generic) {
                           	 	result += "bigint";
                            } else if (databaseType == DatabaseType.Informix) {
                                result += "int8";
                            }
                            overridden = true;
                        } else if (sqlType.equals("text")) {
                            // The default width 23 fits a pattern such as "yyyy-MM-dd
                            // HH:mm:ss.SSS", which is 23 characters; a sqlDateFormat value sets
                            // the width from its own length instead.
                            result += "varchar(";							  
                            String format = field.getProperty("sqlDateFormat");
                            if (format == null) {
                                if (field.isMultiple() && field.getLength() != null && field.getLength() != 0) {
                                    result += field.getLength();
                                } else result += "23";
                            } else {
                                result += format.length();
                            }
                            result += ")";
                            overridden = true;
                        }

                    } else if (field.getMultipleStorage() != null && field.isMultiple()) {
                        result += "varchar(";
                        if (field.getLength() != null && field.getLength() > 0) {
                            result += (field.getLength());
                        } else {
                            result += "256";
                        }
                        result += ")";
                        overridden = true;
                    }

                }

                // Only multiple-valued times are overridden: a strategy string is used verbatim,
                // otherwise varchar of the length or 256. Single times use the fallback.
                if (type.equals("time") && field.isMultiple()) {

                    String sqlType = field.getProperty("sqlStorageStrategy");
                    if (sqlType != null) {
                        result += sqlType;
                        overridden = true;
                    } else {
                        sqlType = "text";
                        result += "varchar(";
                        if (field.getLength() != null && field.getLength() > 0) {
                            result += (field.getLength());
                        } else {
                            result += "256";
                        }
                        result += ")";
                        overridden = true;
                    }

                }

                // Fallback by dialect. MySQL uses the type name itself, adding (3) for millisecond
                // datetimes. HSQLDB uses the name except for time. SQL Server uses datetime, or
                // datetime2(3) for milliseconds. Oracle uses date except for datetime. Every
                // remaining dialect except Informix, including HSQLDB time and Oracle datetime,
                // uses timestamp. For example a Postgres datetime storing milliseconds becomes
                // "timestamp(3)".
                if (!overridden) {
                    if (databaseType == DatabaseType.MySQL) {
                        result += type;
 			    	    if ("datetime".equals(type) && field.shouldStoreMilliseconds() &&
                            ds.getDriver().supportsMilliseconds())
                        {
 				    		result += "(3)";
 				    	}
                    } else if (databaseType == DatabaseType.HSQLDB && !"time".equals(type)) {
                        result += type;
                    } else if (databaseType == DatabaseType.SQLServer) {
                        result += "datetime";
                        if ("datetime".equals(type) && field.shouldStoreMilliseconds() &&
                            ds.getDriver().supportsMilliseconds())
                        {
                            result += "2(3)";
                        }
                    } else if (databaseType == DatabaseType.Oracle && !"datetime".equals(type)) {
                        result += "date";
                    } else if ((databaseType == DatabaseType.HSQLDB) || (databaseType == DatabaseType.Postgres)
                    	|| databaseType == DatabaseType.DB2 || databaseType == DatabaseType.Cache ||
                    	databaseType == DatabaseType.Firebird || databaseType == DatabaseType.Generic ||
                    	databaseType == DatabaseType.Oracle) {
                        result += "timestamp";

 			   			    if ("datetime".equals(type) && field.shouldStoreMilliseconds() &&
                                ds.getDriver().supportsMilliseconds() &&
                                (databaseType == DatabaseType.Postgres || databaseType == DatabaseType.Oracle))
                            {
 			    			    // Only Postgres and Oracle get the (3) precision here; the other
 			    			    // dialects in this group use a plain timestamp.
 			    			    result += "(3)";
 			    		    }
                    } else if (databaseType == DatabaseType.Informix) {
                        // Informix spells the range explicitly: YEAR to FRACTION(3) when
                        // milliseconds are stored, otherwise YEAR to SECOND.
                        result += "datetime YEAR to ";
                        if ("datetime".equals(type) && field.shouldStoreMilliseconds() &&
                            ds.getDriver().supportsMilliseconds()) result += "FRACTION(3)";
                        else result += "SECOND";
                    }
                }

            } else if (type.equals("binary") || type.equals("blob") || type.equals("imageFile")) {
                // Binary kinds map to each dialect's large-object type. Generic reads
                // sql.generic.binary.type from config.
                if (databaseType == DatabaseType.MySQL) {
                    result += "longblob";
                } else if (databaseType == DatabaseType.Postgres) {
                    result += "bytea";
                } else if (databaseType == DatabaseType.Oracle || databaseType == DatabaseType.DB2) {
                    result += "blob";
                } else if (databaseType == DatabaseType.Cache) {
                    result += "binary";
                } else if (databaseType == DatabaseType.HSQLDB) {
                    result += "blob(1G)";
                } else if (databaseType == DatabaseType.SQLServer) {
                    result += "image";
                } else if (databaseType == DatabaseType.Firebird) {
                    result += "BLOB";
                } else if (databaseType == DatabaseType.Generic) {
					result += config.getString("sql.generic.binary.type");
                } else if (databaseType == DatabaseType.Informix) {
                    result += "blob";
                }
            } else {

                // Booleans without a numeric strategy are stored as text at least 6 characters
                // wide; an unset length of -1 becomes 6, giving varchar(6) on most dialects.
                if (type.equals("boolean")) {
                    type = "text";
                    if (length < 6) length = 6;
                }

                // Creator and modifier fields are stored as text like ordinary strings.
                if (type.equals("creator") || type.equals("modifier")) type = "text";

                // any type other than text or string is mapped to text
                if (!type.equals("text") && !type.equals("string")) {
                    log.warn("Unrecognized type: '" + type + 
                                "' in datasource: " + ds.getName() + " mapping to type text.");
                    type = "text";
                }
                // An unset length becomes 255 here, so every dialect below sees a positive width.
                if (length == -1) length = 255;

                if (databaseType == DatabaseType.MySQL) {
                    
                	// MySQL picks a type by size: up to 255 varchar, then text up to 65535,
                	// mediumtext up to 16777215, longtext up to 4294967295. For example a length
                	// of 300 becomes "text".
                	if (length <= 255) result += "varchar(" + length + ")";
                	else if (length <= 65535) result += "text";
                	else if (length <= 16777215) result += "mediumtext";
                	else if (length <= 4294967295l) result += "longtext";

                } else if (databaseType == DatabaseType.Oracle || databaseType == DatabaseType.DB2) {
                                        
                    // varchar up to 4000 characters, clob beyond that
                    if (length <= 4000 && !type.equals("clob")) {
                        // Oracle and DB2 take varchar up to 4000 characters and clob beyond that.
                        result += "varchar(" + length + ")";
                    } else {
                        result += "clob";
                    }

                } else if (databaseType == DatabaseType.Postgres) {
                	// Postgres uses varchar up to 4000 and unbounded text beyond; SQL Server's
                	// limit for varchar is 8000.
                	if (length <= 4000) result += "varchar(" + length + ")";
                	else result += "text";
                                    
                } else if (databaseType == DatabaseType.SQLServer) {
                	if (length <= 8000) result += "varchar(" + length + ")";
                	else result += "text";
                                    
                } else if (databaseType == DatabaseType.HSQLDB) {                   
                    // HSQLDB always uses its case-insensitive varchar, whatever the length.
                    result += "varchar_ignorecase(" + length + ")";
                    
                } else if (databaseType == DatabaseType.Firebird) {
					// Firebird keeps varchar up to 32767 and switches to a text BLOB beyond that.
					if (length <= 32767) {
						result += "varchar(" + length + ")";
					} else {
                    	result += "BLOB SUB_TYPE 1";
					}
                } else if (databaseType == DatabaseType.Informix) {
					// Informix uses varchar up to 255, lvarchar below 32739, and text from there
					// on.
					if (length <= 255) {
						result += "varchar(" + length + ")";
					} else if (length < 32739) {
                    	result += "lvarchar(" + length + ")";
					} else {
                    	result += "text";
					}
                } else {
                    result += "varchar(" + length + ")";
                }
				// Key and required text columns get an empty-string default. Cache writes it with
				// double quotes, and MySQL skips it for lengths over 255, since those became text
				// types above.
				if (field.isPrimaryKey() || field.isRequired()) {
					if (databaseType == DatabaseType.Cache) {
						result += " default \"\"";
                    } else if (databaseType != DatabaseType.MySQL || length <= 255) {
                    	result += " default ''";
                    }
                }
            }
            // The grouping means not null is added to key columns on MySQL and DB2, or to any
            // column whose defineSQLColumnAsNotNull is set. A Postgres key without that flag gets
            // no not null from this method.
            if (field.isPrimaryKey() && (databaseType == DatabaseType.MySQL || 
                databaseType == DatabaseType.DB2) || field.getBoolean("defineSQLColumnAsNotNull"))
            {
                result += " not null";
            }
            return result;

        }

        // Reached only for inapplicable or ignored fields.
        return null;
    }
    
	/**
	 * Uses the default name from indexNameForTable, so a primary key constraint on table "orders"
	 * is named "orders_UI".
	 */
	private static String sqlForConstraint(SQLDataSource ds, List fieldNames, 
								String constraintType, DatabaseType databaseType) {
		
		return sqlForConstraint(ds, fieldNames, constraintType, null, databaseType);
	}
	
	/**
	 * Produces "CONSTRAINT name TYPE (cols)" for most dialects and "TYPE (cols) CONSTRAINT name"
	 * for Informix. Column names carrying a table prefix keep only the part after the last dot, so
	 * "orders.id" becomes "id". For example fields ["id"] on "orders" yield "CONSTRAINT orders_UI
	 * PRIMARY KEY (id)", with names escaped.
	 */
	private static String sqlForConstraint(SQLDataSource ds, List fieldNames, 
								String constraintType, String constraintName, DatabaseType databaseType) {
								
		if (constraintName == null) constraintName = indexNameForTable(ds.getTable().getName(), databaseType);
		
		log.debug("Creating constraint of type " + constraintType + " on fields " + fieldNames);
		 
		String constraint;
        if (databaseType != DatabaseType.Informix) {
		    constraint = "CONSTRAINT " + ds.escapeColumnName(constraintName) + " " + constraintType + " (";
        } else {
            constraint = constraintType + " (";
        }
		// Commas are added only between columns, never after the last one.
		for (Iterator fieldIter = fieldNames.iterator(); fieldIter.hasNext();) {
			String fieldName = (String)fieldIter.next();
			String columnName = ds.getColumnName(fieldName);
			if (columnName.contains(".")) columnName = columnName.substring(columnName.lastIndexOf(".") +1);
			constraint += ds.escapeColumnName(columnName);
			if (fieldIter.hasNext()) constraint += ", ";
		}
		constraint += ")";
        if (databaseType == DatabaseType.Informix) {
            constraint += " CONSTRAINT " + ds.escapeColumnName(constraintName);
        }
		return constraint;
	}
	
	/**
	 * Creates one sequence for each column in the table's sequences map, named by
	 * SQLDriver.getSequenceName. Oracle and DB2 add "INCREMENT BY 1 START WITH 1", Postgres adds
	 * "INCREMENT 1 START 1", and Firebird gets the bare statement.
	 */
	private static void buildSequences(SQLDataSource ds, boolean dropTables, boolean doWork, 
                                        boolean debug, DatabaseType databaseType) throws Exception {
        
        Map sequences = ds.getTable().getSequences();
							
        for (Iterator sequenceIter = sequences.keySet().iterator(); sequenceIter.hasNext();) {
            String columnName = (String)sequenceIter.next();
            String sequenceName = SQLDriver.getSequenceName(columnName, sequences, ds.getTable().getName(), 
                                                            ds.getDriver());
            String sequenceCreate = "CREATE SEQUENCE " + sequenceName;
            if (databaseType == DatabaseType.Oracle || databaseType ==  DatabaseType.DB2) {
                sequenceCreate += " INCREMENT BY 1 START WITH 1";
            }
            if (databaseType == DatabaseType.Postgres) {
                sequenceCreate += " INCREMENT 1 START 1";
            }
            if (debug) log.debug("creating sequence named: " +	sequenceName + " for column: " + columnName);
            if (doWork) {
                try {
                    // When creation fails and dropTables is set, the sequence is dropped and
                    // created again. If that also fails, the original exception is rethrown.
                    // Without dropTables the failure is swallowed and any existing sequence stays
                    // as it is.
                    ds.executeNativeUpdate(sequenceCreate, null);
                } catch (SQLException se) {
                    if (dropTables) {
                        // we'll assume the sequence is already present
                        try {
                            if (debug) log.debug("sequence exists, destroying and re-creating...");
                            ds.executeNativeUpdate("DROP SEQUENCE " + sequenceName, null);
                            ds.executeNativeUpdate(sequenceCreate, null);
                        } catch (SQLException se2) {
                            log.debug("unable create sequence: " + sequenceName);
                            throw se;
                        }
                    }
                }
            } else {
                // With doWork false the statement is only logged, so a dry run shows each sequence
                // it would create.
                log.debug("create command: " + sequenceCreate);	
            }
        }
        
	}

    /**
     * Groups fields by the DataSource named in their "Target.field" foreignKey declaration. The
     * LinkedMap keeps targets in first-seen order. Each target then gets one composite FOREIGN KEY
     * constraint, preceded on MySQL by an index over the same columns.
     */
    private static void createForeignKeys(SQLDataSource ds, DatabaseType databaseType) throws Exception {

        Map fks = new LinkedMap();
        for (Iterator fieldIter = ds.getFieldNames().iterator(); fieldIter.hasNext();) {
            DSField field = ds.getField((String)fieldIter.next());
            String fkDec = field.getForeignKey();

            if (fkDec == null) continue;

            // Only a declaration with exactly one dot is used; "field" alone or "a.b.c" is skipped
            // silently.
            String[] fkElems = fkDec.split("\\.");
            if (fkElems.length != 2) continue;

            if (!fks.containsKey(fkElems[0])) fks.put(fkElems[0], new ArrayList());
            List keyFields = (List) fks.get(fkElems[0]);

            Map keyField =  new HashMap();
            keyField.put("from", field.getName());
            keyField.put("to", fkElems[1]);
            keyFields.add(keyField);

        }

        // Returns before touching foreign key checks when no field declares a key.
        if (fks.keySet().size() == 0) return;

        if (databaseType == DatabaseType.MySQL) {
            // MySQL foreign key checks are turned off so constraints can be added even when
            // existing rows would not yet satisfy them; they are turned back on after the loop.
            ds.executeNativeUpdate("SET foreign_key_checks = 0");
        }

        // Table names here come from the raw "tableName" config or the DataSource ID, not the
        // quoted name used for the CREATE statement.
        String tableName = (String) ds.getConfig().get("tableName");
        if (tableName == null) tableName = ds.getID();
        for (Iterator dsIter = fks.keySet().iterator(); dsIter.hasNext();) {
            String dsName = (String)dsIter.next();
            DataSource work = DataSourceManager.get(dsName);
            // Targets that are not SQL-backed cannot be referenced by a database constraint and
            // are skipped.
            if (!(work instanceof SQLDataSource)) continue;
            SQLDataSource related = (SQLDataSource) work;
            String relatedTableName = (String) related.getConfig().get("tableName");
            if (relatedTableName == null) relatedTableName = related.getID();

            List keyFields = (List)fks.get(dsName);
            String fromList = "", toList = "";
            String firstField = null;
            for (Iterator keyIter = keyFields.iterator(); keyIter.hasNext();) {
                Map keyField = (Map)keyIter.next();
                String from = (String) keyField.get("from");
                String to = (String) keyField.get("to");
                
                // Field names are translated to native column names through each DataSource's
                // ds2NativeFieldMap and trimmed after the last dot, as in sqlForConstraint.
                from = (String)ds.ds2NativeFieldMap().get(from);
				if (from.contains(".")) from = from.substring(from.lastIndexOf(".") +1);
				
                to = (String)related.ds2NativeFieldMap().get(to);
				if (to.contains(".")) to = to.substring(to.lastIndexOf(".") +1);
                                
                if (firstField == null) firstField = from;

                from = ds.escapeColumnName(from);
                to = related.escapeColumnName(to);

                // Both lists grow in step, so the nth referencing column pairs with the nth
                // referenced column.
                if (!"".equals(fromList)) {
                    fromList += ", ";
                    toList += ", ";
                }
                fromList += from;
                toList += to;
            }

            // The names depend only on the two table names. For tables "orders" and "customers"
            // the hex hash of "orderscustomers" gives FK_<hex> and, on MySQL, IX_<hex>, the same
            // on every run.
            String hashCode = Integer.toHexString((tableName + relatedTableName).hashCode());

            if (databaseType == DatabaseType.MySQL) {
                String sql = "ALTER TABLE " + tableName + " ADD INDEX ";
                // MySQL needs an index name here, so give it an arbitrary one
                sql += "IX_" + hashCode;
                sql += " (" + fromList + ")";
                ds.executeNativeUpdate(sql);
            }
            

            // All columns pointing at one target share one constraint, e.g. "ALTER TABLE orders
            // ADD CONSTRAINT FK_<hex> FOREIGN KEY (cust_id) REFERENCES customers (id)".
            String sql = "ALTER TABLE " + tableName + " ADD CONSTRAINT ";
            // Informix takes the constraint name after the definition instead
            if (databaseType != DatabaseType.Informix) {
                sql += "FK_" + hashCode;
            }
            sql += " FOREIGN KEY (" + fromList + ")";
            sql += " REFERENCES " + relatedTableName + " (" + toList + ")";
            if (databaseType == DatabaseType.Informix) {
                sql += " CONSTRAINT FK_" + hashCode;
            }
            ds.executeNativeUpdate(sql);
        }

        if (databaseType == DatabaseType.MySQL) {
            ds.executeNativeUpdate("SET foreign_key_checks = 1");
        }
        
    }

    /**
     * Builds the default constraint name by appending "_UI" to the table name.
     */
    private static String indexNameForTable(String tableName, DatabaseType databaseType) {
        if (databaseType == DatabaseType.DB2) {
            // keep the name within 18 chars once _UI is appended
            if (tableName.length() > 15) {
                // For example "customer_accounts" (17 characters) becomes "customer_accoun_UI",
                // which is 18 characters.
                tableName = tableName.substring(0, 15);
            }
        }
        return tableName + "_UI";
    }
}

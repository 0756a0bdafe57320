package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.ISCSystem;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Database support in {@link SQLDataSource} is abstracted away with drivers
 * like this.
 */

public class MysqlDriver extends SQLDriver {

private static Logger log = new Logger(MysqlDriver.class.getName());

    /**
     * Get an instance of the driver, specifying a db.  The driver will get 
     * database-specific info like primary keys from the table info provided, so you
     * don't need to execute queries against catalog tables to get it.
     */
    public static SQLDriver instance (String dbName, SQLTable table) throws Exception {
		return new MysqlDriver(dbName, table);
    }

    /**
     * Get an instance of the driver, querying the underlying datasource
     * for primary key information.
     */
    public static SQLDriver instance (String dbName) throws Exception {
		return new MysqlDriver (dbName);
    }

	/**
     * Instance constructor
     * @param dbName databaseName.
	 * @param table table info, which otherwise we'd have to retrieve from the db.
     * @throws Exception on any problems
     */
    public MysqlDriver (String dbName, SQLTable table) throws Exception {
        super (dbName, table);
		// init does nothing here; both constructors call it after the superclass is set up.
		init (dbName);
    }    

    public void init (String dbName) throws Exception {
	}

	/**
     * Instance constructor.  Gets table info from the DB.
     * @param dbName databaseName.
     * @throws Exception on any problems
     */
    public MysqlDriver (String dbName) throws Exception {
        super (dbName, null);
		init (dbName);
    }

	@Override
	public String openQuote() {
		return "`";
	}

	@Override
	public String closeQuote() {
		return "`";
	}
	
	// MySQL doesn't support millisceonds (only seconds) until 5.6
	private static Map<String, Boolean> _supportsMilliseconds = new ConcurrentHashMap<String, Boolean>();
	
	/**
	 * Caches the answer per dbName in a shared static map; once an entry is stored, that database
	 * is never queried again for the life of the class.
	 */
	private static boolean _supportsMilliseconds(String dbName) {
		if (!_supportsMilliseconds.containsKey(dbName)) {
			try {
			    SQLMetaData md = new SQLMetaData(dbName);
			    String version = md.getMetaData().getDatabaseProductVersion();
			    log.debug("MySQL version is '" + version + "'");
                boolean result = false;
			    // MySQL's normal version strings are like "5.7.1-2-Serenity"
			    // MariaDB's normal version strings are like "5.5.47-MariaDB"
			    String[] versionParts = version.split("\\.");
			    // Major and minor come from the leading dotted parts of the full string, e.g.
			    // "5.5.47-MariaDB" gives 5 and 5, so this is true.
			    if (version.contains("MariaDB")) {
			        version = version.substring(version.indexOf("-") + 1);
			    	int major = Integer.parseInt(versionParts[0]); 
			        int minor = Integer.parseInt(versionParts[1]);
			        
			        // MariaDB implemented support for fractional seconds in 5.3
			        result = major >= 6 || (major == 5 && minor >= 3);
			    } else if (versionParts.length >= 2) {
			    	// 5.6 or higher
			    	int major = Integer.parseInt(versionParts[0]);
			        int minor = Integer.parseInt(versionParts[1]);
			        // "5.7.1-2-Serenity" gives 5 and 7, so this is true; "5.5.40" gives false. A
			        // version with no dot leaves the result false.
			        result = major >= 6 || (major == 5 && minor >= 6);
			    }
			    _supportsMilliseconds.put(dbName, result);
			} catch (Exception e) {
				// Log the message, but assume no support
				log.info("supportsMilliseconds on db: " + dbName + " threw exception: " + e.toString());
				// Any failure, such as no connection or a non-numeric version part, is cached as
				// false, so it is not retried.
				_supportsMilliseconds.put(dbName, false);
			}
		}
		return _supportsMilliseconds.get(dbName);
	}
	
	@Override
	public boolean supportsMilliseconds() {
		return _supportsMilliseconds(dbName);
	}

	@Override
	public boolean supportsFieldComparison(String columnType, String otherColumnType) {
		if (columnType != null && otherColumnType != null) {
			if (columnType.equals(otherColumnType)) return true;
		    boolean isText = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "text"),
		        isInteger = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "integer"),
		        isFloat = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "float");
		    boolean isTextOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "text"),
		    	isIntegerOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "integer"),
		        isFloatOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "float");
			// Any mix of text, integer and float types is accepted as comparable. Null types and
			// other pairs are left to the superclass.
			if ((isText || isInteger || isFloat) && (isTextOther || isIntegerOther || isFloatOther)) {
			    return true;
			}			
		}		
		return super.supportsFieldComparison(columnType, otherColumnType);
	}
	
    /**
     * supportsSQLLimit: are we sure that we can implement limit(offset, amount) without doing very bad things?
     *	If yes, return true.
     */
	@Override
	public boolean supportsSQLLimit() {
		return true;
	}

    /**
     * limitQuery: against a query with a known "order by", (re-)tailor it for 
     *	simple pagination
     */
	@Override
	public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
		// MySQL's "LIMIT offset, count" form, appended after the whole query: startRow 20 and
		// batchSize 10 give "LIMIT 20, 10", which is rows 21 to 30.
		return query + " LIMIT " + startRow + ", " + batchSize;
	}

    /**
     * fetchLastRow implements an approach, or approaches, to retrieving last inserted row(s) 
     *	after an insert(, insert, insert...) statement.
     * @param 	primaryKeysPresent pks we've got, which may not include all primary keys in the table
     * @param 	sequencesNotPresent primary key columns not included in primaryKeysPresent, whose values are 
     * 			generated by an underlying database sequence(s)
     *	@param	ds SQLDataSource to query against
     * @param 	req handy to have this to track down the dbconnection in the ds.
     * @return	the primary keys, including the last generated auto_increment value if one was missing.
     */
	@Override
	public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) 
		throws Exception {
		log.debug("fetchLastRow data - primaryKeysPresent: " + primaryKeysPresent.toString() + "sequencesNotPresent: " + sequencesNotPresent.toString());
		// if there are more than one sequences not present, then we are forced to bail, since we don't know
		// the identity of the rows inserted
		if (sequencesNotPresent.size() > 1) {
			throw new Exception ("mysql can't handle more than one auto_increment primary_key");
		}
		
        // sanity check for dbConnection existence
        if (dbConnection == null && req == null) {
			throw new Exception ("no connection exists for last row fetch");
		}

		// This is the caller's map, filled in place and returned as the same object.
		Map primaryKeys = primaryKeysPresent;
		if (!sequencesNotPresent.isEmpty()) {
			// since we have a seq that we know is incrementing
			String sequenceName = (String)sequencesNotPresent.get(0);
			// LAST_INSERT_ID() is tracked per connection, so it has to run on the connection that
			// did the insert.
			Object obj = this.getScalarResult("SELECT LAST_INSERT_ID()", dbConnection, dbName, this, req).toString();
			Long sequenceValue = new Long (obj.toString());
			primaryKeys.put(sequenceName, sequenceValue);
		}
		return primaryKeys;
	}

    /**
     * Does this driver more-or-less support REPLACE, ie a single SQL statement which executes as 
     * an UPDATE if an existing row is matched, and an INSERT if it doesn't.  default is false.
     */
	@Override
	public boolean supportsNativeReplace() {
		return true;
	}
	
	/**
	 * Take a column name in a datasource and convert it to an SQL expression: the escaped
	 * column name, optionally qualified by the table name.
	 * <p>Also allows the column to be renamed in the resultant rowset, via "AS" when
	 * remapName differs from columnName.
	 */
	@Override
	public String sqlOutTransform(String columnName, String remapName, String tableName) 	throws Exception {
		String output = escapeColumnName(columnName);
		if (tableName != null) {
			output = tableName + "." + output;
		}
		if (remapName != null && !columnName.equals(remapName)) {
			output += " AS " + remapName;
		}
		return output;
	}

	@Override
	public String escapeValue(Object value) {
		// objects everywhere, so we'll just give nulls a free pass
		if (value == null) return null;		
		return "'" + escapeValueUnquoted(value, false) + "'";
	}

	public String escapeValueForFilter(Object value) {
		return escapeValueForFilter(value, null);
	}

	@Override
	public String escapeValueForFilter(Object value, String filterStyle) {
		// objects everywhere, so we'll just give nulls a free pass
		if (value == null) return null;		
		if (filterStyle == null) filterStyle = "substring";
		String rtn = "'";
		// A null style means substring, so "ab" becomes '%ab%'; "startsWith" gives 'ab%'. The
		// trailing % is always added.
		if (!"startsWith".equals(filterStyle)) {
			rtn += "%";
		}
		return rtn + escapeValueUnquoted(value, true) + "%'";
	}
	
	@Override
	public String escapeValueUnquoted(Object value, boolean escapeForFilter) {	
		// objects everywhere, so we'll just give nulls a free pass
		if (value == null) return null;	
		// Doubles single quotes first, so "O'Brien" becomes "O''Brien" inside the quoted literal.
		String escaped = globalPerl.substitute ("s/'/''/go", value.toString());
		if (!escapeForFilter) {
			// A plain literal needs each backslash doubled once, because MySQL string literals
			// treat a backslash as an escape.
			escaped = globalPerl.substitute ("s'\\\\'\\\\\\\\'go", escaped);
		} else {
			// Filter values go through two levels of escaping, the literal and then LIKE, so each
			// backslash becomes four. This must run before the next two steps, or the backslashes
			// they add would be multiplied too.
			escaped = globalPerl.substitute ("s'\\\\'\\\\\\\\\\\\\\\\'go", escaped);
			// Escapes LIKE wildcards so that % and _ in the value match literally.
			escaped = globalPerl.substitute ("s'%'\\%'g", escaped);
			escaped = globalPerl.substitute ("s'_'\\_'g", escaped);
		}
		return escaped;	
	}

	/**
	 * A handy place to do any transformations on values that might be wise
	 * before using them as a primary key, like sql- or btree-friendly truncations,
	 * or padding, or prefixes.
	 */
	@Override
	public String formatValue(Object value) {
		if (value == null) return null;
		if (value instanceof java.util.Date) {
			return utcDateTimeFormatter.format((Date)value);
		}
		return value.toString();		
	}

    /**
     * Allows getting the next value for a sequence column (or "autoindex field").
     * @param columnName the column to get a next value for
     * @param ds the SQLDataSource to operate on.
     * @return always the SQL literal "null", so that MySQL generates the auto_increment value.
     */
	@Override
	public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
		// Inserting NULL into an auto_increment column makes MySQL generate the next value.
		return "null";
	}

    /**
     * Returns a string that will order values by the display value, rather than the actual value.
     * Returns the column itself if there is no valueMap.
     */
    @Override
    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
		// MySQL does not support ordering a valueMap by the displayValue, so return an 
		// expression that we can order by here
		if (valueMap == null || valueMap.size() == 0) return column;
		// For {"1": "One"} this builds CASE col WHEN '1' THEN 'One' ELSE col END. Keys must be
		// Strings for the cast below.
		String expr = "CASE " + column;
		Iterator e = valueMap.keySet().iterator();
		while (e.hasNext()) {			
			String actualValue = (String)e.next();
			String displayValue = getLocalizedDisplayValue(valueMap.get(actualValue), request);
			displayValue = escapeValue(displayValue);
			expr += " WHEN " + "'" + escapeValueUnquoted(String.valueOf(actualValue), false) + "' THEN " + displayValue;
		} 
		expr += " ELSE " + column + " END";
        return expr;
    }

	@Override
	public String getURLParameterString () {
		// Only sets a server time zone when UTC datetimes are enabled; otherwise the connection
		// URL gets no extra parameter.
		return useUTCDateTimes ? "serverTimezone=UTC" : null;
	}
	
	@Override
	public void addDriverProperties (Map properties) {
		if (useUTCDateTimes) properties.put("serverTimezone", "UTC");
	}

	@Override
	public Timestamp adjustTimestamp (Timestamp timestamp) {
		// Shifts by the JVM default zone's offset at that instant, e.g. at UTC+2, 10:00 becomes
		// 12:00.
		long millis = timestamp.getTime();
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset (millis);
		return new Timestamp (millis + offset);
	}
	
	@Override
	public int caseInsensitiveStrategy() {
		return NO_CONVERSION;
	}
	
	@Override
	public String caseSensitiveEqualsPredicate() {
		// BINARY makes the comparison byte-wise, so it is case-sensitive.
		return " LIKE BINARY ";
	}
	
	@Override
	public String caseSensitiveNotEqualPredicate() {
		return " NOT LIKE BINARY ";
	}

	@Override
	public String getNaturalDatabaseObjectName (String objectName) {
		return objectName;
	}
	
    @Override
    public String sqlConcat (String... strings) {
    	if (strings == null || strings.length == 0) return "";
    	// A single argument is returned bare, with no CONCAT wrapper.
    	if (strings.length == 1) return strings[0];
    	StringBuffer sql = new StringBuffer ("CONCAT(");
    	for (String s : strings) {
    		// A separator goes before every item after the first; the buffer has grown past
    		// "CONCAT(" only once something has been appended.
    		if (sql.length() > "CONCAT(".length()) sql.append(", ");
    		sql.append (s);
    	}
    	sql.append (")");
    	return sql.toString();        
    }
    
    @Override
    public boolean aliasRequiredForSubselect() {
    	return true;
    }

    @Override
    public boolean tableExists (String tableName, String schema) throws Exception {
    	return (new SQLMetaData (dbConnection)).tableExists (tableName, null, schema);
    }

    /**
     * Returns a query that will be quick and painless, and guaranteed to return a single row, eg "select 1 from dual".
     */
    @Override
    public String getDummyQuery() {
    	return "SELECT 1 FROM dual";
    }

	// only a single auto_increment column is supported
	public int maxAllowedSequenceColumns() {
		return 1;
	}

    @Override
    public void snapshotDB(String catalog, File snapshotFile) throws Exception {
    	String snapshotFileName = snapshotFile.getCanonicalPath();
    	String cmd = config.getString("sql.dbCommand", "db") + " --name=" + dbName + " snapshot " + catalog + " " + snapshotFileName;
    	// The lock is class-wide, so snapshot and restore commands from every driver instance run
    	// one at a time.
    	synchronized(MysqlDriver.class) {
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
    	synchronized(MysqlDriver.class) {
			ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
			// The snapshot file is deleted before the exit code is checked, so it is removed even
			// when the restore fails.
			snapshotFile.delete();
			int exitValue = iscSystem.exitValue();
			if (exitValue != 0) {
				throw new Exception(iscSystem.getFormattedErrorString());
			}
		}
    }

}

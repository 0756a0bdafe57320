package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.Relation;
import com.belvenix.datasource.StreamingResponseIterator;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.util.LocaleMessage;

import org.apache.oro.text.perl.Perl5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.map.LinkedMap;

/** Superclass for objects (one per database) that generate and issue SQL queries.
 * <p>
 * The SQLDriver class hides as many differences in syntax and functionality between different database products
 * as possible.
 * <p>
 * Minor differences in data representation across platforms also require database-specific functions for
 * formatting field values in the right format for the target platform - see
 * {@link com.belvenix.sql.SQLDriver#escapeValue escapeValue()}, and
 * {@link com.belvenix.sql.SQLDriver#formatValue formatValue()}.
 */

public abstract class SQLDriver extends Base {
private static Logger log = new Logger(SQLDriver.class.getName());
protected static Perl5Util globalPerl = new Perl5Util();

/** Identifies the database this SQLDriver instance operates on.
 */
protected String dbName = null;

/** Identifies the database table this SQLDriver instance operates on.
 */
protected SQLTable table = null;

/** DB connection used for an entire generated operation (add, remove, update, generated fetch).
 *
 */
public Connection dbConnection = null;

/** whether to quote column names in SQL statements generated for this datasource's 
 * database
*/
protected boolean quoteColumnNames;
/** whether to use the column labels rather than the column names in
 * metadata
*/
protected boolean useColumnLabelInMetadata;

protected boolean useUTCDateTimes;

protected SQLDataSource.SequenceMode lastSequenceMode;

/** Values returned by {@link #caseInsensitiveStrategy()}. */
public static final int NO_CONVERSION = 0;
public static final int TO_LOWERCASE = 1;
public static final int TO_UPPERCASE = 2;

/** Sequence mode for the last operation through this driver object.  For more info,
 * see
 * {@link com.belvenix.sql.SQLDataSource#getSequenceMode() SQLDataSource.getSequenceMode()}.
	 * @return last sequence mode
 */
public SQLDataSource.SequenceMode getLastSequenceMode() { return lastSequenceMode; }

/** For SQLDriver-internal use only.
	 * @param mode mode used
 */
public void setLastSequenceMode(SQLDataSource.SequenceMode mode) { lastSequenceMode = mode; }


private final static Map EMPTY_REMAP = new HashMap();

/** Map of well-known database types (e.g. "oracle", "sqlserver") to their SQLDriver
 * implementation classes (e.g. "com.belvenix.sql.OracleDriver", "com.belvenix.sql.SQLServerDriver").
 */
public static DataTypeMap iscImplementerForType = new DataTypeMap(new LinkedHashMap());

/** Map of SQLDriver implementation classes to their database type names (e.g. "oracle", "sqlserver").
 */
public static DataTypeMap iscTypeForImplementer = new DataTypeMap();

static {
    iscImplementerForType.put("oracle", "com.belvenix.sql.OracleDriver");
    iscImplementerForType.put("cloudsql", "com.belvenix.sql.MysqlDriver");
    iscImplementerForType.put("mysql", "com.belvenix.sql.MysqlDriver");
    iscImplementerForType.put("postgresql", "com.belvenix.sql.PostgresDriver");
    iscImplementerForType.put("sqlserver", "com.belvenix.sql.SQLServerDriver");
    iscImplementerForType.put("db2", "com.belvenix.sql.DB2Driver");
    iscImplementerForType.put("db2iSeries", "com.belvenix.sql.DB2iSeriesDriver");
    iscImplementerForType.put("hsqldb", "com.belvenix.sql.HSQLDBDriver");
    iscImplementerForType.put("generic", "com.belvenix.sql.GenericDriver");
    iscImplementerForType.put("cache", "com.belvenix.sql.CacheDriver");
    iscImplementerForType.put("firebird", "com.belvenix.sql.FirebirdDriver");
    iscImplementerForType.put("firebirdsql", "com.belvenix.sql.FirebirdDriver");
    // This second put under "generic" replaces the GenericDriver entry above.
    iscImplementerForType.put("generic", "com.belvenix.sql.GenericSQLDriver");
    iscImplementerForType.put("informix", "com.belvenix.sql.InformixDriver");
    iscImplementerForType.put("::hibernate::", "com.belvenix.sql.HibernateDriver");
    
    // Only the first type for each class is stored, so "mysql" does not replace "cloudsql" as the
    // name for MysqlDriver.
    for (Iterator i = iscImplementerForType.keySet().iterator(); i.hasNext();) {
        String impType = (String)i.next();
        String impClass = iscImplementerForType.getString(impType);
        if (iscTypeForImplementer.get(impClass) == null) iscTypeForImplementer.put(impClass, impType);
    }
}
  
  /**
   * @return generated keys discovered during the most recent execution
   * of {@link #saveGeneratedKeys}.
   */
  public Map getJdbcPKs() { return jdbcPKs; }
  protected void initDateFormatters() {
    
      String dateTimeFormat = config.getString("sql."+getDBType(dbName) + ".defaultDateTimeFormat");
      if (dateTimeFormat == null) {
          dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
      }
      String dateTimeMsFormat = config.getString("sql."+getDBType(dbName) + ".defaultDateTimeFormatWithMilliseconds");
      if (dateTimeMsFormat == null) {
          dateTimeMsFormat = "yyyy-MM-dd HH:mm:ss.SSS";
      }
      
      String dateFormat = config.getString("sql."+getDBType(dbName) + ".defaultDateFormat");
      if (dateFormat == null) {
          dateFormat = "yyyy-MM-dd";
      }
          
      String timeFormat = config.getString("sql."+getDBType(dbName) + ".defaultTimeFormat");
      if (timeFormat == null) timeFormat = dateTimeFormat;

      utcDateTimeFormatter = new SimpleDateFormat(dateTimeFormat);
      utcDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      localDateTimeFormatter = new SimpleDateFormat(dateTimeFormat);

      utcDateTimeMsFormatter = new SimpleDateFormat(dateTimeMsFormat);
      utcDateTimeMsFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      localDateTimeMsFormatter = new SimpleDateFormat(dateTimeMsFormat);
      
      logicalDateFormatter = new SimpleDateFormat(dateFormat);
      logicalTimeFormatter = new SimpleDateFormat(timeFormat);
  }
  
  protected SimpleDateFormat logicalDateFormatter;
  protected SimpleDateFormat logicalTimeFormatter;
  
  protected SimpleDateFormat utcDateTimeFormatter;
  protected SimpleDateFormat localDateTimeFormatter;
  protected SimpleDateFormat utcDateTimeMsFormatter;
  protected SimpleDateFormat localDateTimeMsFormatter;
  
  protected SimpleDateFormat getLocalDateTimeFormatter() { return localDateTimeFormatter; }
  protected SimpleDateFormat getUTCDateTimeFormatter() { return utcDateTimeFormatter;  }
  
  protected SimpleDateFormat getLocalDateTimeMsFormatter() { return localDateTimeMsFormatter; }
  protected SimpleDateFormat getUTCDateTimeMsFormatter() { return utcDateTimeMsFormatter;  }
  
  protected SimpleDateFormat getLogicalDateFormatter() { return logicalDateFormatter; }
  protected SimpleDateFormat getLogicalTimeFormatter() { return logicalTimeFormatter; }

/** The character that starts a quoted column name.  Usually "&#34;" (a double quote), but may be
 * some other database-specific character or string.
 * <p>
 * This method must be overridden only for non-standard quoting syntaxes.
 * For the standard syntax, you can use the quoteColumnNames
 * property to generically switch on column-name quoting.
	 * @return open-quote string
 */

public String openQuote() { return "\""; }

/** The character that ends a quoted column name.  Usually "&#34;" (a double quote), but may be
 * some other database-specific character or string.
 * <p>
 * This method must be overridden only for non-standard quoting syntaxes.
 * For the standard syntax, you can use the quoteColumnNames
 * property to generically switch on column-name quoting.
	 * @return close-quote string
 */
public String closeQuote() { return "\""; }

/** Separator between a schema name and a table name.
	 * @return separator string
 */
public String getQualifiedSchemaSeparator() { return "."; }
   
protected boolean useDistinctForGroupBy = true;

/** Returns true if the database supports limiting the number of rows returned by a query.
	 * @return boolean if supports sql limit
 */
public boolean supportsSQLLimit() {
  return false;
}

/** Returns true if the database requires an ORDER BY clause when limiting the rows returned by a query.
 */
public boolean limitRequiresSQLOrderClause() {
  return false;
}

/** Takes a base query SQL string and adds SQL that
 * limits the output to 'length' records starting at 'start'.
	 * @param query SQL query
	 * @param start First record to include
	 * @param length Maximum rows to include
	 * @param outputColumns the output columns
	 * @param req the DS Request (DSRequest) being operated on
	 * @return resulting SQL
	 * @throws Exception thrown on error
 */
public String limitQuery(String query, long start, long length, List outputColumns, DSRequest req) throws Exception {
  return limitQuery(query, start, length, outputColumns);
}

/** Takes a base query SQL string and adds SQL that
 * limits the output to 'length' records starting at 'start'.
	 * @param query SQL query
	 * @param start First record to include
	 * @param length Maximum rows to include
	 * @param outputColumns the output columns
	 * @return resulting SQL
	 * @throws Exception thrown on error
 */
public String limitQuery(String query, long start, long length, List outputColumns) throws Exception {
  return limitQuery(query, start, length, outputColumns, null, null, null);
}

/** Takes a base query SQL string and adds SQL that
 * limits the output to 'length' records starting at 'start'.
 * @param query Base SQL query
 * @param start First record to include
 * @param length Maximum rows to include
 * @param outputColumns the output columns
 * @param orderClause Order clause if already generated, or null otherwise
 * @param req the DS Request (DSRequest) being operated on
 * @param dataSources List of DataSources that participate in the fetch.
	 * @return final SQL
	 * @throws Exception on error
 */
public String limitQuery(String query, long start, long length, List outputColumns,
                         String orderClause, DSRequest req, List dataSources) throws Exception {
  return limitQuery(query, start, length, outputColumns, orderClause, req, dataSources, null);
}

/** Takes a base query SQL string and adds SQL that
 * limits the output to 'length' records starting at 'start'.  The default implementation
 * throws an exception.
 * @param query Base SQL query
 * @param start First record to include
 * @param length Maximum rows to include
 * @param outputColumns the output columns
 * @param orderClause Order clause if already generated, or null otherwise
 * @param req the DS Request (DSRequest) being operated on
 * @param dataSources List of DataSources that participate in the fetch.
 * @param context Context information - special SQL snippets for the select (joins,
 *            etc if applicable).
	 * @return final SQL
	 * @throws Exception on error
 */
public String limitQuery(String query, long start, long length, List outputColumns,
                         String orderClause, DSRequest req, List dataSources, Map context) throws Exception {
  throw new Exception("limitQuery not supported by '" + getDBType() +
                      "'.  Implementation: " + getClass().getCanonicalName());
}

/** Takes data for a row count SQL SELECT query and builds a complete SELECT COUNT(*) FROM ... query.
	 * @param select SQL select
	 * @param tables SQL tables
	 * @param ansiJoin SQL ANSI join statements
	 * @param where SQL where clause
	 * @param joinWhere SQL join where clause
	 * @param group SQL group by clause
	 * @param groupWhere SQL where clause for group by
	 * @param context Context map
	 * @return final SQL
 */
public String getRowCountQueryString(String select, String tables, String ansiJoin, String where, String joinWhere,
    String group, String groupWhere, Map context) {

  // The local copy lets a groupWhere clause switch off DISTINCT for this query only, leaving the
  // useDistinctForGroupBy field untouched for later calls.
  boolean useDistinct = useDistinctForGroupBy;
  // The "$default..." strings are unfilled placeholders, so a group equal to either one means no
  // custom GROUP BY was supplied; group, groupWhere and where must be non-null or equals() throws.
  boolean hasGroup = !group.equals("$defaultGroupClause") && !group.equals("$defaultGroupWithAliasClause");
  boolean hasCustomGroup = hasGroup;
  // Without a custom group, a summary request still counts groups rather than raw rows, so
  // hasGroup is taken from the request.
  if (!hasGroup && context != null && context.containsKey("dsRequest")) {
  	DSRequest req = (DSRequest)context.get("dsRequest"); 
		hasGroup = req.isSummary();
  }

  boolean hasGroupWhere = !groupWhere.equals("$defaultGroupWhereClause");

  // if we have a groupWhere clause for this select, we can't use distinct
  if (hasGroupWhere) useDistinct = false;

  String qry = "SELECT COUNT(*) FROM ";

  // With grouping, the count is taken over a subselect, e.g. SELECT COUNT(*) FROM (SELECT distinct
  // a, b FROM t) work, so each group counts once.
  if (hasGroup)
    if (!hasCustomGroup && useDistinct)
      qry += "(SELECT distinct " + group + " FROM ";
    else
      qry += "(SELECT " + select + " FROM ";
  qry += tables;

  // emittedJoinClause set to true if query construction code emitted the
  // ansiJoinClause - this will prevent us goofing up subsequent WHERE or AND keywords
  boolean emittedJoinClause = false;
  // context is dereferenced here whenever ansiJoin equals its placeholder, so callers must pass a
  // non-null context.
  if (!"$defaultAnsiJoinClause".equals(ansiJoin) || context.get("defaultAnsiJoinClause") != null) {  // process defaultAnsiJoinClause
    qry += ansiJoin;                                    // else, it's a join clause
    emittedJoinClause = true;
  }


  // emittedWhere set true if query construction code emitted the 'WHERE' keyword
  boolean emittedWhere = false;
  // A where placeholder is still emitted when the context holds a default where clause that is not
  // the always-true clause.
  if (!where.equals("$defaultWhereClause") || context.get("defaultWhereClause") != null && !SQLWhereClause.isDefaultPositiveClause(context.get("defaultWhereClause"))) {
    qry += " WHERE " + where;
    emittedWhere = true;
  }

  // The join-where condition is skipped once an ANSI join was emitted, because that join already
  // carries the join condition.
  if (!emittedJoinClause && (!"$defaultJoinWhereClause".equals(joinWhere) || context.get("defaultJoinWhereClause") != null && !"".equals(context.get("defaultJoinWhereClause")))) {  // process defaultJoinWhereClause
    if (!emittedWhere) {
      qry += " WHERE " + joinWhere;
    } else {
      qry += " AND " + joinWhere;
    }
  }

  if (hasGroup) {
    if (!hasCustomGroup && useDistinct) {
      // The DISTINCT form needs no GROUP BY; the subselect only has to be closed and aliased,
      // since a derived table needs a name.
      qry += " ) work";
    } else {
      qry += " GROUP BY " + group + ") work";

			// the groupWhere clause is applied to the wrapping outer SELECT
      if (hasGroupWhere) {
        qry += " WHERE " + groupWhere;
      }
    }
  }

  return qry;
}


/** Returns the native database object name (table, view name etc) for the given "simple" name, with
 * any case conversion needed by the DB.
	 * @param name database object name
	 * @return native name
 */
public abstract String getNaturalDatabaseObjectName(String name);

/** Returns true if the database is capable of doing a native replace of string, false if not.
	 * @return boolean if supports native string replacement
 */
public abstract boolean supportsNativeReplace();

/** Takes data for an ORDER BY clause, a map of possible remappings, and a map of value maps, and
 * returns an ORDER BY clause to be appended to a query string.
	 * @param order sort order
	 * @param remapTable sql remaps
	 * @param valueMaps valueMaps by column name
	 * @return final SQL
 */
public String sortBy(Object order, Map remapTable, Map valueMaps) {
  if (order == null) return "";

  List orderList;
  if (order instanceof String)
    orderList = DataTools.makeList(order);
  else
    orderList = (List)order;

  // An empty list gives an empty string rather than a bare " ORDER BY ", which would be invalid
  // SQL.
  if (orderList.size() == 0) return "";
  if (remapTable == null) remapTable = EMPTY_REMAP;

  String clause = " ORDER BY ";
  for (Iterator i = orderList.iterator(); i.hasNext();) {
    String column = (String)i.next();
    boolean descending = false;

    // A leading "-" marks descending order, e.g. "-name" becomes name DESC; it is stripped before
    // the remap and value-map lookups, so those maps are keyed by the bare name.
    if (column.startsWith("-")) {
      column = column.substring(1);
      descending = true;
    }

    // valueMaps must be non-null even when empty, because it is read for every column.
    Map valueMap = (Map)valueMaps.get(column);
    String remapped = (String)remapTable.get(column);

    if (remapped != null) column = remapped;
    column = escapeColumnName(column);

    clause += getExpressionForSortBy(column, valueMap, null)
           +  (descending ? " DESC" : "");

    if (i.hasNext())
      clause += ", ";
  }

  return clause;
}
  
  protected abstract String getExpressionForSortBy(String column, Map valueMap, DSRequest request);
  
  /**
   * A blank or whitespace-only sqlFunction is ignored; otherwise the sort expression is wrapped,
   * e.g. UPPER(expr).
   */
  protected String getExpressionForSortBy(String column, Map valueMap, String sqlFunction, DSRequest request) {
    String expr = getExpressionForSortBy(column, valueMap, request);
    if (sqlFunction != null && !"".equals(sqlFunction.trim())) {
      expr = sqlFunction + "(" + expr + ")";
    }
    return expr;
  }
  
  /** Convert valueMap display value to something that can be directly included into a CASE statement WHEN clause. Can be a 
   * localized String. */
  protected String getLocalizedDisplayValue(Object displayValue, DSRequest request) {
    if (displayValue instanceof LocaleMessage) {
      Locale locale;
      // A request without context only leads to a warning; the default locale is used below.
      if(request != null && request.context == null) {
        log.warn("Passed a DSRequest with no context, so we cannot discover the client locale." +
        "  Using the server default locale");
      }

      locale = (request != null ? (request.context != null ? request.context.getLocale() :
        Locale.getDefault()) : Locale.getDefault());
        
      return ((LocaleMessage)displayValue).getMessage(locale);
    } else {
      return displayValue == null ? null : displayValue.toString();
    }
  }

/** Returns the primary keys of the last inserted record(s).
	 * @param data record data
	 * @param joinTables list of join tables
	 * @param dataSource data source to operate on
	 * @param request request context
	 * @return last primary key map
	 * @throws Exception thrown on lookup errors
 */
public abstract Map fetchLastPrimaryKeys(Map data, List joinTables, SQLDataSource dataSource, DSRequest request ) throws Exception;

/** Returns an escape clause to append to SQL; empty by default.
	 * @return escape clause
 */
public String escapeClause() { return ""; }

/** Return a quoted, escaped version of the passed value.
 * <p/> Example: 'O''Connor' 
	 * @param value Value to escape
	 * @return Escaped version
 */
public abstract String escapeValue(Object value);

/** Return a quoted, escaped version of the passed value.
	 * @param value Value to escape
	 * @param filterStyle the style of the filter (eg, "iContains").
	 * @return Escaped version
 */
public abstract String escapeValueForFilter(Object value, String filterStyle);

/** Returns a string representation of a value that is suitable for use in SQL.
	 * @param value the value to format.
	 * @return  the value as a string suitable for use in SQL
 */
public abstract String formatValue(Object value);

/** Return an escaped but unquoted version of a value.
	 * @param value Value to escape
	 * @param translateBools whether booleans should be translated
	 * @return Escaped version
 */
public abstract String escapeValueUnquoted(Object value, boolean translateBools);


/** Given a field and a java.lang.Object, return an SQL string for a literal
 * which can be applied to an IN() expression in the WHERE clause.  If the value
 * is, say, a Date, then database-specific date literal syntax will be applied.
	 * @param value Value from SQL
	 * @param field Destination field
	 * @param dataSource the data source the field belongs to
	 * @return Resulting SQL
 */
public String sqlInTransform(Object value, DSField field, SQLDataSource dataSource) {
  return sqlInTransform(value, field, dataSource, true);
}

/** Given a field and a java.lang.Object, return an SQL string for a literal
 * which can be applied to an IN() expression in the WHERE clause.  If the value
 * is, say, a Date, then database-specific date literal syntax will be applied.
	 * @param object Value from SQL
	 * @param field Destination field
	 * @param dataSource the data source the field belongs to
	 * @param addLiteralPrefix whether a literal prefix should be added; not used by this
	 * implementation
	 * @return Resulting SQL
 */
public String sqlInTransform(Object object, DSField field, SQLDataSource dataSource,
                             boolean addLiteralPrefix) {
  boolean isFloatingPointField = false;
  boolean isIntegerField = false;
  boolean isSequenceField = false;
  boolean isBoolField = false;
  boolean isTimeField = false;
  boolean isDateField = false;
  boolean isDateTimeField = false;

  if (field != null) {
    try {isFloatingPointField = dataSource.simpleTypeInheritsFrom(field.getType(), "float");
    } catch (Exception e) {}
    try {isIntegerField = dataSource.simpleTypeInheritsFrom(field.getType(), "integer");
    } catch (Exception e) {}
    try {isSequenceField = dataSource.simpleTypeInheritsFrom(field.getType(), "sequence");
    } catch (Exception e) {}
    try {isBoolField = dataSource.simpleTypeInheritsFrom(field.getType(), "boolean");
    } catch (Exception e) {}
    try {isTimeField = dataSource.simpleTypeInheritsFrom(field.getType(), "time");
    } catch (Exception e) {}
    try {isDateField = dataSource.simpleTypeInheritsFrom(field.getType(), "date");
    } catch (Exception e) {}
    try {isDateTimeField = dataSource.simpleTypeInheritsFrom(field.getType(), "datetime");
    } catch (Exception e) {}
  }

  // A GregorianCalendar is turned into a Date first so that the Date branch below handles it.
  if (object instanceof GregorianCalendar) {
    object = ((GregorianCalendar) object).getTime();
  }

  if (object instanceof Date) {

  	if (field != null) {
      // dates stored as numbers or text are formatted with the field's sqlDateFormat
      String storageStrategy = (String)field.get("sqlStorageStrategy");
      // Dates kept as numbers or text are written in the field's own format and never as native
      // date literals.
      if ("number".equals(storageStrategy) || "integer".equals(storageStrategy) || "text".equals(storageStrategy)) {
        String format = (String)field.get("sqlDateFormat");

        // "yyyyMMdd" is the fallback format, so a date is written as a quoted string such as
        // '20240131'.
        if (format == null) format = "yyyyMMdd";
        if ("epoch".equalsIgnoreCase(format)) {
          // "epoch" means whole seconds, e.g. 1700000000123 ms is written as 1700000000; "epochms"
          // keeps the milliseconds.
          return Long.toString(((Date)object).getTime() / 1000);
        }
        if ("epochms".equalsIgnoreCase(format)) {
          return Long.toString(((Date)object).getTime() );
        }
        SimpleDateFormat df = new SimpleDateFormat(format);
        return escapeValue(df.format(object));
      } else if (isDateTimeField) {
        long millis = ((Date) object).getTime();
        return escapeValue(formatTimestamp(millis, true, dataSource, field));
      } else if (isTimeField) {
        return escapeValue(formatTime(((Date)object).getTime()));
      } else if (isDateField) {
        return escapeValue(formatDate(((Date)object).getTime()));
      }
    }
    
    // Assume unadorned Date objects are datetimes.

    long millis = ((Date) object).getTime();
    return escapeValue(formatTimestamp(millis, true, dataSource, field));

  } else if (isBoolField) {
  	// field is never null here, because isBoolField can only be true when a field was given.
  	String storageStrategy = (String)field.get("sqlStorageStrategy");
    if ("number".equals(storageStrategy) || "integer".equals(storageStrategy)) {
      // Only Boolean.TRUE maps to 1; any other value, including the string "true", maps to 0.
      return object.equals(Boolean.TRUE) ? "1" : "0";
    } else if (storageStrategy != null && storageStrategy.indexOf("singleChar") == 0) {
      // A null result means no true/false values were known, so control falls through to generic
      // escaping.
      String val = convertSingleCharValue(storageStrategy, object, field);
      // got back a valid converted value
      if (val != null) return val;
    }
  } else if (isFloatingPointField || isIntegerField || isSequenceField) {

    // Number values are emitted bare, with no quotes; strings are parsed first so that only valid
    // numbers reach the SQL unquoted.
    if (object instanceof Number) return object.toString();
    try {
      if (isFloatingPointField) {
        return new Double(object.toString()).toString();
      } else if (isIntegerField) {
        return new Long(object.toString()).toString();
      }
    } catch (NumberFormatException e) {}
  } 

    // else, object isn't a simple type or its string representation
    // wasn't valid -- at any rate, escape it so that at least our SQL
    // statement is syntactically valid.

  return escapeValue(object);
}

/** Convert a string field comparison value (rvalue) into a SQL string literal, adding
 * wildcards as required by the operator.
    *	@param value Value to format
	 * @param operator the operator used when comparing with this value (eg, "iContains").
    *	@return the formatted value
 */
public String sqlStringComparisonRValue(String value, String operator)
{
    StringBuffer sql = new StringBuffer();
	sql.append("'");

	// The fragments match several operators at once: "tains" covers contains and iContains,
	// "ndsWith" covers endsWith and iEndsWith, and "rtsWith" covers startsWith variants.
	if (operator.contains("ndsWith") || operator.contains("tains")) {
		sql.append("%");
	}
	// For containsPattern the outer wildcards are stripped, e.g. "%ab%" becomes "ab", because '%'
	// is added on both sides anyway.
	if (operator.equals("containsPattern")) {
		if (value.startsWith("%")) {
			value = value.substring(1);
		}

		if (value.endsWith("%")) {
			value = value.substring(0, value.length()-1);
		}
	}
	// value goes in as given, with no quote escaping, so callers must pass it already escaped.
	sql.append(value);

	if (operator.contains("rtsWith") || operator.contains("tains")) {
		sql.append("%");
	}
	sql.append("'");

	return sql.toString();
}

/** Depending how case insensitive matching is done on a database, values
 *  may be mapped to upper/lowercase before constructing an SQL query.
	 * @param object Object to transform
	 * @param field value field
	 * @param dataSource SQLDataSource to operate on
	 * @param operator filter operator
	 * @return SQL query
 */
public String sqlFilterTransform(Object object, DSField field, SQLDataSource dataSource, String operator) {
	// object must be non-null, because toString() is called on it straight away.
	String compare = object.toString();
  if (caseInsensitiveStrategy() == TO_LOWERCASE) {
    compare = compare.toLowerCase();
  } else if (caseInsensitiveStrategy() == TO_LOWERCASE) {
    compare = compare.toLowerCase();
  } else if (caseInsensitiveStrategy() == TO_UPPERCASE)
    compare = compare.toUpperCase();
  
  return escapeValueForFilter(compare, operator);
}

/** Given a time in milliseconds, format it in the preferred format for the datasource
 *  as a datetime, either in UTC or in the local time zone.  If the field wants to store
 *  milliseconds and the database engine supports this then it will add milliseconds too.
	 * @param timeMillis timestamp, milliseconds
	 * @param convertToUTC boolean if should convert to UTC
	 * @param ds data source
	 * @param field field
	 * @return formatted timestamp
 */
protected String formatTimestamp(long timeMillis, boolean convertToUTC,
                                 SQLDataSource ds,
                                 DSField field) {
  // Local time is used when UTC is not asked for, or when the data source turns UTC datetimes off.
  if (!convertToUTC || ds != null && !ds.shouldUseUTCDateTimes()) {
    // Milliseconds are written only when both the field asks for them and the database supports
    // them.
    if (field != null && field.shouldStoreMilliseconds() && supportsMilliseconds()) {
      return getLocalDateTimeMsFormatter().format(new Timestamp(timeMillis));
    } else {
      return getLocalDateTimeFormatter().format(new Timestamp(timeMillis));    
    }
  } else {
    if (field != null && field.shouldStoreMilliseconds() && supportsMilliseconds()) {
      return getUTCDateTimeMsFormatter().format(new Timestamp(timeMillis));
    } else {
      return getUTCDateTimeFormatter().format(new Timestamp(timeMillis));
    }
  }
}

/**
 * @param timeMillis date, as millis
 * @return formatted date
 */
protected String formatDate(long timeMillis) {

  return getLogicalDateFormatter().format(new Timestamp(timeMillis));
}

/**
 * @param timeMillis time, as millis
 * @return formatted time
 */
protected String formatTime(long timeMillis) {
  return getLogicalTimeFormatter().format(new Timestamp(timeMillis));
}

/**
 * The singleChar10, YN and TF strategies replace any sqlTrueValue and sqlFalseValue configured on
 * the field; other strategies use those configured values.
 */
protected String convertSingleCharValue(String storageStrategy, Object object, DSField dsField){
	//Check if we have specified a valid quasi-boolean DB value
	String trueVal = dsField.getProperty("sqlTrueValue"), falseVal = dsField.getProperty("sqlFalseValue");
	// assign the value dependent upon the single char field type
	if ("singleChar10".equals(storageStrategy)) {
		trueVal = "1";
		falseVal = "0";
	} else if ("singleCharYN".equals(storageStrategy)) {
		trueVal = "Y";
		falseVal = "N";
	} else if ("singleCharTF".equals(storageStrategy)) {
		trueVal = "T";
		falseVal = "F";
 	}
	// if we have values for either, return the quoted value
	if(trueVal != null || falseVal != null){
		// When only one of the two values is known, the other side is written as an unquoted SQL
		// null.
		return Boolean.TRUE.equals(DataTools.asBoolean(object)) ? 
			(trueVal == null ? "null" : "'"+trueVal+"'") : (falseVal == null ? "null" : "'"+falseVal+"'");
	}
	// if we got nothing, return null
	return null;
}


/** Take the given column name and return an SQL string that formats it for output.
 * @param columnName column name to transform
 * @param remappedColumnName the remapped column name if any, null otherwise
 * @return output
 * @throws Exception on output transform error
 */
public String sqlOutTransform(String columnName, String remappedColumnName) throws Exception {
  return sqlOutTransform(columnName, remappedColumnName, null);
}

/** @return output */
public String sqlOutTransform(String columnName) throws Exception {
  return sqlOutTransform(columnName, null, null);
}

/** Take the given column name and return an SQL string that formats it appropriately
 *  for this database.
 *
 * @param columnName column name
 * @param remappedColumnName the name the column should be returned as, if any
 * @param tableName table name
 * @return resulting SQL
 * @throws Exception on error
 */
public abstract String sqlOutTransform(String columnName, String remappedColumnName,
                                       String tableName) throws Exception;

/** Same as {@link #sqlOutTransform(String, String)} but will include the function name
 * @param columnName column name
 * @param remappedColumnName the name the column should be returned as, if any
 * @param tableName table name
 * @param functionName function name
 * @return resulting SQL
 * @throws Exception on error
 */
public String sqlOutTransform(String columnName, String remappedColumnName,
                                       String tableName, String functionName) throws Exception{
  return sqlOutTransform(columnName, remappedColumnName, tableName, functionName, null);
}
 
/** Same as {@link #sqlOutTransform(String, String, String, String)} but also takes function parameters
 * @param columnName Name of column the function applies to
 * @param remappedColumnName Name that fetched column should be mapped to 
 * @param tableName Name of the table containing the column
 * @param functionName Name of the function to be used
 * @param functionParams Map of function parameters; not used by this implementation
 * @return resulting SQL
 * @throws Exception on error
 */
public String sqlOutTransform(String columnName, String remappedColumnName, String tableName, String functionName, Map functionParams) throws Exception {
  String result = escapeColumnName(columnName);
  if (tableName != null) result = tableName + "." + result;
  // With a function the alias is added even when it matches the column name, because otherwise the
  // result column would be named after the expression.
  if (functionName != null && !"".equals(functionName)) {
    result = functionName + "(" + result + ")";
    if (remappedColumnName != null) result += " AS " + escapeColumnName(remappedColumnName);
  }
  else if (remappedColumnName != null && !remappedColumnName.equals(columnName)) {
    result += " AS " + escapeColumnName(remappedColumnName);
  }
  
  return result;
}

/** Returns the maximum number of values allowed in an IN list.  The default returns 0.
	 * @return max set size. 
 */
public int getMaximumSetSize() {
  return 0;
}

/** Get the next available sequence value.
	 * @param columnName column name
	 * @param dataSource the SQLDataSource to operate on
	 * @return next sequence value
	 * @throws Exception on lookup error
 */
public abstract String getNextSequenceValue(String columnName, SQLDataSource dataSource)
    throws Exception;

/** Given a List of Map-representations of database rows, verify that the list has only
 * one row and return that row.  Otherwise, throw an exception.
	 * @param results List of rows
	 * @return the only row of the results
	 * @throws Exception on null, no or multiple rows
 */
public Map forceSingleRow(List results) throws Exception {
  if (results == null) throw new Exception("forceSingleRow() got null value");
  if (results.size() == 0 || results.size() > 1) {
    throw new Exception("forceSingleRow() got " + results.size() + " results");
  }

  return (Map)results.get(0);
}


/** 
 * @return whether the database is configured as having broken cursor APIs
 */
public boolean hasBrokenCursorAPIs() {
  return config.getBoolean("sql." + dbName + ".database.brokenCursorAPIs", false);
} 

/** Depending how case insensitive matching is done on a database, values
 *  may be mapped to upper/lowercase before constructing an SQL query.
 */
public int caseInsensitiveStrategy() {
  return TO_LOWERCASE;
}

/** Returns the equals operator for case sensitive comparisons.
 * Defaults to the normal equal <code>=</code> operator.
 */
public String caseSensitiveEqualsPredicate() { return "="; }
public String caseSensitiveNotEqualPredicate() { return "<>"; }

/** Return the sequence name for a particular column/field in the table 
 *  that this object represents.
 * @param fieldName field name
 * @return sequence name
 * @throws Exception if the name can't be created
 */
protected String getSequenceName(String fieldName) throws Exception {
  return getSequenceName(fieldName, table.getSequences(), table.getName(), this);
}

/** Return the sequence name for a particular column/field in a dataSource.  The
 * method uses the sequences map supplied by the datasource and the table name off
 * this SQLDriver. 
 * @param fieldName field name
 * @param dataSource data source
 * @return sequence name
 * @throws Exception if the name can't be created
 */
protected String getSequenceName(String fieldName, SQLDataSource dataSource) throws Exception {
  return getSequenceName(fieldName, dataSource.getSequences(), table.getName(), this);
}

/** Given a map of sequences, a fieldName to look for, and a table name
 * to uniquify the returned sequence name, return the sequence name.
 *
 * @param fieldName field name
 * @param sequences sequences
 * @param tableName table name
 * @param driver database driver
 */
public static String getSequenceName(String fieldName, Map sequences, String tableName, SQLDriver driver) throws Exception {
  if (fieldName == null || sequences == null || tableName == null) {
    return null;
  }

  String seqName = (String) sequences.get(fieldName);
  int leftOverLength;
  String columnName = fieldName;

  // no sequence information, just return null
  if (seqName == null) return null;

  // "__default" builds tableName_columnName, wrapped in the configured prefix and suffix.
  if (seqName.equals("__default")) {
    // combine field and table name
    seqName = tableName + "_" + columnName;
    leftOverLength = columnName.length() + 1;

    // if the driver exists, wrap the name with the configured prefix/suffix
    if (driver != null) {
      String pref = driver.sequencePrefix();
      String suff = driver.sequenceSuffix();
      seqName = pref + seqName + suff;

      leftOverLength += pref.length() + suff.length();

      int seqNameLength    = seqName.length();
      int maxSeqNameLength = driver.maxSequenceNameLength();

      // truncate the table name if the sequence name is too long
      if (maxSeqNameLength >= 0 && seqNameLength > maxSeqNameLength) {

          // If the column part with the prefix, suffix and "_" is already too long, no table part
          // can fit, so this throws.
          if(leftOverLength > maxSeqNameLength){
            throw new Exception("can't create a unique sequence name for column name: '" 
              + columnName + "' - unable to continue");
          } else {
           String tblNameStub =
             tableName.substring(0, maxSeqNameLength - leftOverLength);

          seqName = pref + tblNameStub + "_" + columnName + suff; 
        }
      }
    }
  }
  return seqName;
} 

/** Prefix string for any generated sequences.
 * @return prefix string for sequence names
 */
public String sequencePrefix() {
  String dbType = config.getString("sql." + dbName + ".database.type");
  return config.getString("sql." + dbType + ".sequence.name.prefix", "");
}

/** Suffix string for any generated sequences.
 * @return suffix string for sequence names
 */
public String sequenceSuffix() {
  String dbType = config.getString("sql." + dbName + ".database.type");
  return config.getString("sql." + dbType + ".sequence.name.suffix", "");
}

/** Maximum sequence name length, including prefix and suffix.  If a generated
 * sequence name is longer, the table name part is truncated.
 *
 * @return maximum sequence name length or -1
 */
public int maxSequenceNameLength() {
  String dbType = config.getString("sql." + dbName + ".database.type");
  return config.getInt("sql." + dbType + ".sequence.name.maxLength", -1);
}

protected Map jdbcPKs = new HashMap();

/*
* Discover the primary keys generated upon an add operation via
* Statement.getGeneratedKeys().  Where a ROWID is returned instead, the record is
* re-fetched by ROWID to find the sequence values.
*
* @param inputStatement The Statement that was run for the operation.
* @param req The dsRequest that caused the Statement to be run.
*/
public void saveGeneratedKeys(Statement inputStatement, DSRequest req) throws Exception {

  ResultSet generatedKeys = null;

  // The keys are cleared first so that any early return leaves an empty map and never the previous
  // insert's keys.
  jdbcPKs.clear();

  if (getLastSequenceMode() != SQLDataSource.SequenceMode.JDBC_DRIVER) {
    log.debug("SequenceMode is not JDBC_DRIVER, skipping search for generated values");
    return;
  }

  // The check uses the statement's own connection, because that is where the generated keys were
  // produced.
  if (!supportsGetGeneratedKeys(inputStatement.getConnection())) {
    log.warn("SequenceMode is JDBC_DRIVER but the driver is not GENERATED_KEYS capable");
    return;
  }

  if (! (req.getDataSource() instanceof SQLDataSource)) return;
  SQLDataSource ds = (SQLDataSource)req.getDataSource();
  List dsPrimaryKeys = ds.getPrimaryKeys();
  List fieldNames = ds.getFieldNames();

  // If there are no sequence or autoGenerated PK fields, skip the getGeneratedKeys call.
  boolean didFindMeaningfulPK = false;
  for (Iterator fields = fieldNames.iterator(); fields.hasNext();) {
    String fieldName = (String) fields.next();
    DSField field = ds.getField(fieldName);
    if (field == null) continue;
    if ("sequence".equals(field.getType()) ||
        (dsPrimaryKeys.contains(fieldName) &&  field.getBoolean("autoGenerated", false))) {
      didFindMeaningfulPK = true;
      break;
    }
  }
  if (!didFindMeaningfulPK) {
    String message = "DataSource " + ds.getName() + " has no sequence fields and no primaryKeys" +
                     " where 'autoGenerated' is true.  Skipping search for generated values";
    log.debug(message);
    return;
  }

  Map sequenceColumns = new LinkedMap();
  List sequenceFieldNames = new ArrayList();
  List sequenceTargets = new ArrayList();
  int seqFound = 0;

  for (Iterator fields = dsPrimaryKeys.iterator(); fields.hasNext();) {
    DSField pk = ds.getField((String) fields.next());
    if ("sequence".equals(pk.getType()) ||
        (pk.getBoolean("autoGenerated", false))) {
      // The keys are lower-cased so that result-set column names can be matched regardless of
      // case; the values keep the real column names.
      sequenceColumns.put(ds.getColumnName(pk.getName()).toLowerCase(),
          ds.getColumnName(pk.getName()));
      sequenceTargets.add(ds.getColumnName(pk.getName()));
      sequenceFieldNames.add(pk.getName());
      seqFound++;
    }
  }

  if (seqFound > maxAllowedSequenceColumns()) {
    log.warn("DataSource " + ds.getName() + " can have a maximum of " + maxAllowedSequenceColumns() +
             " sequence fields, but it actually has " + seqFound + ": " + sequenceFieldNames +
             ". Cannot continue.");
    return;
  }

  log.debug("Found " + seqFound + " sequence(s)/autoGenerated PK field(s): " + sequenceFieldNames);

  generatedKeys = inputStatement.getGeneratedKeys();

  if (generatedKeys == null)
    return;

  if (seqFound == 1) {
    if (generatedKeys.next()) {
      Object keyValue = generatedKeys.getObject(1);
      if (keyValue != null) {
        // Some drivers return a ROWID rather than the key, so the row is fetched again by ROWID to
        // read the real sequence values.
        boolean isROWIDObj = keyValue instanceof RowId;
        if (!isROWIDObj) {
          String rowIDClassName = keyValue.getClass().getName();
          // The class is matched by name, which detects this ROWID type without linking to the
          // vendor driver.
          isROWIDObj = "oracle.sql.ROWID".equals(rowIDClassName);
        }

        if (isROWIDObj) {
          jdbcPKs = fetchSequenceValues(sequenceFieldNames, req, generatedKeys.getString(1));
          jdbcPKs = mapColumnsToFields(jdbcPKs, ds);
          log.debug("Discovered zero or one generated key via JDBC: " + jdbcPKs);
          req.setAttribute("_jdbcGeneratedKeys", true);

        } else {
          // Remains ambiguous as to which "column" this is - check insert statement?
          long longValue = generatedKeys.getLong(1);
          // With exactly one sequence column, the single returned value is assigned to that
          // column.
          jdbcPKs.put(sequenceTargets.get(0), longValue);
          jdbcPKs = mapColumnsToFields(jdbcPKs, ds);
          log.debug("Discovered zero or one generated key via JDBC: " + jdbcPKs);
          req.setAttribute("_jdbcGeneratedKeys", true);
        }

        req.setAttribute("_jdbcGeneratedKeys", true);
      } else {
        log.warn("getGeneratedKeys: there was a row in the metadata resultset, but it contained a null value for the generated key");
      }
    } else {

        log.debug("No rows in metadata resultset - driver thinks there were no generated values!");

    }
  } else {

    if (generatedKeys.next()) {

      ResultSetMetaData keysMeta = generatedKeys.getMetaData();
      Map generatedValues = new HashMap();
      for (int i = 0; i < keysMeta.getColumnCount(); i++) {
        Object val = generatedKeys.getObject(i + 1);
        if (val == null) continue;

          boolean isROWIDObj = val instanceof RowId;
          if (!isROWIDObj) {
            String rowIDClassName = val.getClass().getName();
            isROWIDObj = "oracle.sql.ROWID".equals(rowIDClassName);
          }

        // A ROWID in any column triggers a refetch that supplies all sequence values, so the loop
        // stops there.
        if (isROWIDObj) {
          generatedValues = fetchSequenceValues(sequenceFieldNames, req, generatedKeys.getString(i+1));
          break;
        }

        // The column name is lower-cased before its null check, so a driver that returns a null
        // name would throw here.
        String colName = keysMeta.getColumnName(i+1).toLowerCase();

        if (colName == null || !sequenceColumns.containsKey(colName))
          continue;

        generatedValues.put(sequenceColumns.get(colName), generatedKeys.getLong(i + 1));
      }

      generatedValues = mapColumnsToFields(generatedValues, ds);

      log.debug("Discovered zero or more generated key(s) via JDBC: " + generatedValues);
      jdbcPKs = generatedValues;

      req.setAttribute("_jdbcGeneratedKeys", true);

    } else {
      log.debug("No rows in metadata resultset - driver thinks there were no generated values!");

    }
  }

  try {
    generatedKeys.close();
  } catch (Exception e) {
  }

}

/**
 * Columns missing from native2DSFieldMap end up under a null key.
 */
private Map mapColumnsToFields(Map in, SQLDataSource ds) {
  Map out = new LinkedHashMap();
  for (Iterator i = in.keySet().iterator(); i.hasNext();) {
    String colName = (String) i.next();
    out.put(ds.native2DSFieldMap().get(colName), in.get(colName));
  }
  return out;
}

/** Maximum number of sequence fields for which generated keys are discovered.
 */
private int maxAllowedSequenceColumns() { return Integer.MAX_VALUE; }

private Map fetchSequenceValues(List sequenceFieldNames, DSRequest req, String rowID)
    throws Exception {
  DSRequest seqFetchReq = new DSRequest(req.getDataSourceName(), "fetch");

  // carry over client context, additional outputs and attributes of the original request
  seqFetchReq.inheritClientContext(req);
  // Copying the attributes lets the refetch run with the same request settings as the insert.
  seqFetchReq.setParameter("additionalOutputs", req.getParameter("additionalOutputs"));
  for (Iterator i = req.getAttributeNames(); i.hasNext(); ) {
    String name = (String) i.next();
    seqFetchReq.setAttribute(name, req.getAttribute(name));
  }
  seqFetchReq.setPrimaryDSRequest(req);
  req.addSubRequest(seqFetchReq);

  Map recordFields = null;
  Map sequenceValues = new LinkedMap();

  Connection db = null;
  Statement stmt = null;
  ResultSet rs = null;
  boolean free = false;

  try {

    String fetchSQL = SQLDataSource.getSQLClause(SQLClauseType.All, seqFetchReq);
    // The always-true placeholder WHERE is replaced with a ROWID lookup; any SQL after that
    // placeholder is dropped. If the placeholder is missing, the SQL runs unfiltered.
    int whereIndex = fetchSQL.indexOf("WHERE ('1'='1')");
    if (whereIndex != -1) {
      fetchSQL = fetchSQL.substring(0, whereIndex) + "WHERE ROWID = '" + rowID + "'";
    }

    DSTransaction tx = req.getDsTransaction();
    // Inside a transaction the refetch reuses that transaction's connection, so it can see the row
    // that has not been committed yet.
    if (tx != null) {
      db = (Connection) tx.getAttribute(req.getDataSource().getTransactionObjectKey(true));
    }
    if (db == null) {
      db = ((SQLDataSource) req.getDataSource()).getConnection();
      free = true;
    }

    stmt = db.createStatement();
    log.debug("Executing ROWID query: " + fetchSQL);
    rs = stmt.executeQuery(fetchSQL);
    List results = SQLTransform.toListOfMaps(rs);
    log.debug("ROWID query returned " + results.size() + " rows");
    // Zero or several rows mean the ROWID did not identify a single record, so an empty map is
    // returned.
    if (results.size() != 1) {
      log.warn("ROWID query should return a single row, abandoning");
      return sequenceValues;
    }

    recordFields = (Map) results.get(0);
    if (recordFields == null) return sequenceValues;

    for (int i = 0; i < sequenceFieldNames.size(); i++) {
      String field = (String) sequenceFieldNames.get(i);
      Object fieldVal = recordFields.get(field);
      // Values are also looked up by upper- and lower-case names, because drivers differ in the
      // case of the column names they return.
      if (fieldVal == null) fieldVal = recordFields.get(field.toUpperCase());
      if (fieldVal == null) fieldVal = recordFields.get(field.toLowerCase());

      if (fieldVal != null) {
        log.debug("Setting sequence value for field " + field + " to " + fieldVal);
        sequenceValues.put(((SQLDataSource) req.getDataSource()).getColumnName(field), fieldVal);
      } else {
        log.debug("No value for sequence field " + field + " found in record: " + recordFields);
      }
    }
  } finally {
    try { if (rs != null) rs.close(); } catch (Exception e) { }
    try { if (stmt != null) stmt.close(); } catch (Exception e) { }
    // Only a connection taken from the pool here is freed; a transaction's connection belongs to
    // the transaction.
    if (free && db != null) SQLConnectionManager.free(db);
  }

  return sequenceValues;

}

/** Frees the connection and resets the last sequence mode.
 */
public void clearState() {
  freeConnection();
  lastSequenceMode = null;
}

/** Returns whether values for this field may be assigned inline
	 * @param field field to check
	 * @return boolean if inline value allowed
 */
public boolean fieldAssignableInline(DSField field){
  String fieldType = field.getType();
	return !field.isBinary() && !"blob".equals(fieldType) && !"clob".equals(fieldType);
}

/** Returns whether this field can be searched
	 * @param field field to check
	 * @return boolean if searchable
 */
public boolean fieldIsSearchable(DSField field){
  String fieldType = field.getType();
	return !field.isBinary() && !"blob".equals(fieldType) && !"clob".equals(fieldType);
}

/** Escape a column name if quoteColumnNames = true. */
public String escapeColumnName(Object columnName) {
  return escapeColumnName(columnName, false);
}

/** Escape a column name if quoteColumnNames = true.
	 * @param columnName column name
	 * @param forceQuoteColumnName quote the column name even if quoting is not switched on
	 * @return escaped column name
 */
public String escapeColumnName(Object columnName, boolean forceQuoteColumnName) {
  if (columnName == null) return null;

  // not quoting: return the name unchanged
  if ( !forceQuoteColumnName && !quoteColumnNames && (table == null || !table.isQuoteColumnNames())) {
    return columnName.toString();
  }
  else {
    // double any embedded quote characters
    String encodedColumnName = globalPerl.substitute("s'\"'\"\"'g", columnName.toString());
    return openQuote() + encodedColumnName + closeQuote();
  }
}

/** Returns extra URL parameters as a string; null by default.
	 * @return URL parameter string
 */
public String getURLParameterString() { return null; }

/** Subclasses for database servers may override this method with
 * connection properties that need to be appended to the connection URL.
 *
 * @return URL parameters appended to connection string
 */
public String getURLParameters() { return ""; }


/** Set connection properties needed by a driver.  Does nothing by default.
	 * @param db DB connection
 */
public void setConnectionProperties(Connection db) {
}

public void addDriverProperties(Map driverProperties) {
}
                                                                                
                                                                                
/** Hook for driver-specific code to fix up a timestamp.  Default implementation
 * in this class is a no-op.
 */
public Timestamp adjustTimestamp(Timestamp ts){
  return ts;
}

/** Hook for driver-specific code to prepend literal declarations as needed.
 * The base implementation just returns the empty string (no prefix).
 */
public String getLiteralPrefix(DSField f, BasicDataSource ds) { return ""; }

/**
 * Hook for driver-specific conversion of temporal objects read from a ResultSet.
 * @param temporalObject the java.sql.Timestamp, Date/Time object to convert
 * @param rs the ResultSet object
 * @param index the column index of the column for the java.sql.Timestamp, Date/Time object
 * @return the converted object (by default the same object passed in).
 * @throws SQLException may be thrown
 */
public Object modifyTemporalObject(Object temporalObject, ResultSet rs, int index)
        throws SQLException {
  return temporalObject;
}

/** Create a PreparedStatement, requesting generated keys if the sequence mode
 * is JDBC_DRIVER and the driver supports it.
	 * @param con DB connection
	 * @param sql SQL to execute
	 * @param mode Sequence mode in effect for this statement
	 * @return prepared statement instance
	 * @throws SQLException on error
 */
protected PreparedStatement getPreparedStatement(Connection con, String sql, SQLDataSource.SequenceMode mode)
  throws SQLException {

  if (mode == SQLDataSource.SequenceMode.JDBC_DRIVER) {
    // Generated keys are requested only when the driver reports support for them, since some
    // drivers reject that flag.
    if (supportsGetGeneratedKeys(con))
      return con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    else
      return con.prepareStatement(sql);
  } else
    return con.prepareStatement(sql);
}

/** Issues a query and transforms the results, typically into a List of Maps or JavaBeans.
	 * @param  query SQL query to execute
	 * @param  conn Connection to use.
	 * @param  dbName Name of SQL database (as used with getConnection)
	 * @param  sqlDriver SQLDriver instance to use. If non-null, connections
	 * established within this method are saved to this object.
	 * @param  dataSources List of DataSources used to determine data typing.
	 * @param  req DSRequest for this query
	 * @param  resp DSResponse for this query
	 * @return A List of Maps that correspond to output rows.
	 * @throws Exception on query execution error
 */
protected static List getTransformedResults(String query, Connection conn, String dbName, SQLDriver sqlDriver, List dataSources, DSRequest req, DSResponse resp)
  throws Exception
{
  return getTransformedResults(query, conn, dbName, sqlDriver, dataSources, null, req, resp);
}


/** Calls getTransformedResults on the default database.
	 * @param query SQL query string
	 * @param req DSRequest being operated on
	 * @return list of resulting SQL rows
	 * @throws Exception on error
 */
public static List getTransformedResults(String query, DSRequest req) throws Exception {
  return getTransformedResults(query, null, req);
}

/** Calls &quot;main&quot; getTransformedResults with default conn, sqlDriver,
 * and dataSources.
	 * @param query SQL query string
	 * @param dbName SQL dbName string
	 * @param req DSRequest
	 * @return List of Maps
	 * @throws Exception on error
 */
public static List getTransformedResults(String query, String dbName, DSRequest req)
  throws Exception
{
  return getTransformedResults(query, null, dbName, null, req);
}
    
/** Calls getTransformedResults with no dataSources or response.
	 * @param query SQL query string
	 * @param conn the connection object
	 * @param dbName database
	 * @param sqlDriver SQL driver
	 * @param req request
	 * @return List of results
	 * @throws Exception on error
 */
protected static List getTransformedResults(String query, Connection conn, String dbName, SQLDriver sqlDriver, DSRequest req)
  throws Exception {

  return getTransformedResults(query, conn, dbName, sqlDriver, null, req, null);
}


protected static List getTransformedResults(String query, Connection conn, String dbName,
                                         SQLDriver sqlDriver, List dataSources, Map opConfig,
                                         DSRequest req, DSResponse outerResponse) throws Exception {
  boolean transactional = false;

  // pull the connection off the transaction, if there is one
  if (req != null) req.recordTimingData(TIMING_LOG_UNPAGED_FETCH, DSRequest.TimingLogType.START);

  if (req != null) req.recordTimingData(TIMING_LOG_GET_CONNECTION, DSRequest.TimingLogType.START);
  if (req != null && req.getDsTransaction() != null) {
    SQLDataSource ds = (SQLDataSource)req.getDataSource();
    Connection txConn = ds.getTransactionalConnection(req);
    if (txConn != null) {
      conn = txConn;
      transactional = true;
    }
  }
  
  boolean free = false; 
  if (!transactional) {
    if (dbName == null) 
      dbName = config.getString("sql.defaultDatabase");

    if (conn == null) {
      if (sqlDriver != null && sqlDriver.dbConnection != null) {
        conn = sqlDriver.dbConnection;
        free = false;
      }

      // the getConnection call may throw an exception - let propagate
      if (conn == null) {
        conn = SQLConnectionManager.getConnection(dbName);
        free = true;
      }
        
      // A connection cached on the driver becomes the driver's to free, so free is reset and this
      // method does not release it.
      if (sqlDriver != null && sqlDriver.dbConnection == null) {
        sqlDriver.dbConnection = conn;
        free = false;
      }
    } else {
      if (sqlDriver != null) {
        // A different connection passed in replaces the driver's cached one, and the old one is
        // returned to the pool first.
        if (sqlDriver.dbConnection != null && sqlDriver.dbConnection != conn)
          SQLConnectionManager.free(sqlDriver.dbConnection);
        sqlDriver.dbConnection = conn;
      }
    }
  }
  if (req != null) req.recordTimingData(TIMING_LOG_GET_CONNECTION, DSRequest.TimingLogType.END);
    
  Statement statement = null;

  // run query
  ResultSet resultSet = null;

  boolean shouldStream = (req != null) && req.shouldStreamResults();
  int fetchSize = req == null ? 0 : (int) req.getBatchSize();
  try {
    
    // SQL for fileSourceDataSources is only logged if sql.log.fileSourceDataSources.queries is set
    if(req == null || !"fileSourceDataSources".equals(req.getDataSourceName()) ||
          config.getBoolean("sql.log.fileSourceDataSources.queries", true))
        log.info("Executing SQL query on '"+dbName+"' using connection '"+conn.hashCode()+"'", query);
        
    statement = sqlDriver == null ? 
        conn.createStatement() :
        sqlDriver.createFetchStatement(conn, shouldStream, fetchSize);

    if (req != null) req.recordTimingData(TIMING_LOG_QUERY, DSRequest.TimingLogType.START);
    resultSet = statement.executeQuery(query);
    if (req != null) req.recordTimingData(TIMING_LOG_QUERY, DSRequest.TimingLogType.END);

    // When streaming, the result set stays open and is handed to the response, and the caller gets
    // null instead of a list.
    if (shouldStream) {
      log.debug("Streaming the response");
      outerResponse.setData(new StreamingResponseIterator(outerResponse));
      Map sContext = new HashMap();
      sContext.put("resultSet", resultSet);
      sContext.put("brokenCursorAPIs", SQLTransform.hasBrokenCursorAPIs(sqlDriver));
      sContext.put("dataSources", dataSources);
      sContext.put("opConfig", opConfig);
      sContext.put("dsRequest", req);
      outerResponse.setStreamingContext(sContext);

      outerResponse.setStartRow(req.getStartRow());
      // The start row is also used as the end row because no rows have been read yet; next() here
      // records whether any row exists.
      outerResponse.setEndRow(req.getStartRow());
      outerResponse._setHasNextRecord(resultSet.next());
      return null;
    }

    if (req != null) req.recordTimingData(TIMING_LOG_SQLTRANSFORM, DSRequest.TimingLogType.START);
    List retList = SQLTransform.toListOfMapsOrBeans(resultSet, SQLTransform.hasBrokenCursorAPIs(dbName),
                                                      dataSources, opConfig, req);
    if (req != null) req.recordTimingData(TIMING_LOG_SQLTRANSFORM, DSRequest.TimingLogType.END);
        
    return retList;
  } catch (SQLException se) {

    // retry only outside a transaction
    if (!transactional) {
      if (config.getBoolean("sql.log.fileSourceDataSources.queries", true))
        log.info("Execute of select: " + query + " on db: " + dbName + " threw exception: " + se.toString() +
                    " - assuming stale connection and retrying query.");
      
      // force the pool manager to forget about the stale connection
      SQLConnectionManager.free(conn, true);
      conn = SQLConnectionManager.getNewConnection(dbName);
      if (sqlDriver != null) {
        sqlDriver.dbConnection = conn;
      }

      statement = sqlDriver == null ? 
        conn.createStatement() : 
        sqlDriver.createFetchStatement(conn, shouldStream, fetchSize);
          
      resultSet = statement.executeQuery(query);

      List retList = SQLTransform.toListOfMapsOrBeans(resultSet, SQLTransform.hasBrokenCursorAPIs(dbName),
                                                      dataSources, opConfig);
        
      return retList;
    }
    throw se;
  } finally {
    if (!shouldStream) {
      // close resources unless streaming, in which case
      // cleanup is handled elsewhere 
      try {resultSet.close();} catch (Exception ce) {}
      try {statement.close();} catch (Exception ce) {}
      if (free) SQLConnectionManager.free(conn);
      if (req != null) req.recordTimingData(TIMING_LOG_UNPAGED_FETCH, DSRequest.TimingLogType.END);
    }
  }
}

/** Return a single result from the query */
public static Object getScalarResult(String query, DSRequest req) throws Exception {
    return getScalarResult(query, null, req);
}

/** Return a single result from the query
	 * @param query SQL string
	 * @param dbName DB name
	 * @param req DSRequest
	 * @return result
	 * @throws Exception on error
 */
public static Object getScalarResult(String query, String dbName, DSRequest req) throws Exception {
  return getScalarResult(query, null, dbName, null, req);
}

/** Return a single result from the query
 * @param query SQL string
 * @param conn connection object
 * @param dbName DB name
 * @param sqlDriver SQL driver object
 * @param req DSRequest
 * @return resulting object, or null if there are no rows
 * @throws Exception on error
 */
public static Object getScalarResult(String query, Connection conn, String dbName, SQLDriver sqlDriver, DSRequest req)
throws Exception {
  List resultList = getTransformedResults(query, conn, dbName, sqlDriver, req);
  if (resultList == null || resultList.size() == 0) return null;

  Map map = (Map) resultList.get(0);
  return map.get(DataTools.getSingle(map));
}


/** Perform a statement that should not return any result records.
 *
 * @param query SQL string
	 * @param req DSRequest object
	 * @return rows updated
	 * @throws Exception on update error
 */
public static int update(String query, DSRequest req) throws Exception {
  return update(query,null, req);
}

/** Perform a statement that should not return any result records.
	 * @param query SQL string
	 * @param req DSRequest object
	 * @param dbName DB name
	 * @return rows updated
	 * @throws Exception on update error
 */
public static int update(String query, String dbName, DSRequest req) throws Exception {
  return update(query, null, dbName, req);
}

public static int update(String query, List data, String dbName, DSRequest req) throws Exception {
	return update(query, data, null, dbName, null, req);
}

protected static int update(String query, List data, Connection conn, String dbName, SQLDriver sqlDriver, DSRequest req)
    throws Exception {
  boolean transactional = false;

  if (dbName == null)
    dbName = config.getString("sql.defaultDatabase");
  
  // use the transaction's connection, if there is one
  DSTransaction dsTransaction = null;
  if (req != null && (dsTransaction=req.getDsTransaction()) != null) {
    SQLDataSource ds = (SQLDataSource)req.getDataSource();
    Connection txConn = ds.getTransactionalConnection(req);
    if (txConn != null) {
      conn = txConn;
      transactional = true;
      
    }
  } else {
    log.info("DSRequest has no DSTransaction set, when testing if we should join a transaction - transaction will not be joined");
  }

  // conn wasn't joined to a transaction
  if (!transactional) {
    if (conn == null) {
      if (sqlDriver != null && sqlDriver.dbConnection != null)
        conn = sqlDriver.dbConnection;
      
      // if there's still no connection then get a new conn from connection pool
      if (conn == null)
        conn = SQLConnectionManager.getConnection(dbName);
      if (sqlDriver != null)
        sqlDriver.dbConnection = conn;
    } else {
      if (sqlDriver != null) {
        if (sqlDriver.dbConnection != null && sqlDriver.dbConnection != conn)
          SQLConnectionManager.free(sqlDriver.dbConnection);
        sqlDriver.dbConnection = conn;
      }
    }
  }
  
  // SQL for fileSourceDataSources is only logged if sql.log.fileSourceDataSources.queries is set
  if (req == null || !"fileSourceDataSources".equals(req.getDataSourceName()) ||
          config.getBoolean("sql.log.fileSourceDataSources.queries", true))
      log.info("Executing SQL query on '"+dbName+"' using connection '"+conn.hashCode()+"'", query);

    try {
      return doUpdate(query, data, conn, req, sqlDriver);
    } catch (SQLException se) {
      if (!transactional) {
          if (config.getBoolean("sql.log.fileSourceDataSources.queries", true))
              log.info("Execute of update: "+query+" on db: "+dbName+" threw exception: "+se.toString()+" - assuming " +
                  "stale connection and retrying update.");

        // force the pool manager to forget about the stale connection
        SQLConnectionManager.free(conn, true);
        conn = SQLConnectionManager.getNewConnection(dbName);
        if (sqlDriver != null)
          sqlDriver.dbConnection = conn;
        
        return doUpdate(query, data, conn, req, sqlDriver);
      }
      log.debug("FAILED to execute SQL update in '"+dbName+"' using connection'"+conn.hashCode()+"'");
      throw se;
    }
    finally {
      // only free connections that we got or created ourselves
      if (!transactional && sqlDriver == null)
        SQLConnectionManager.free(conn);
    }		
}

/** @param query SQL string
 *  @param data List of input values
 *  @param conn Connection to use.
 *  @return rows updated
 */
public static int doUpdate(String query, List data, Connection conn, DSRequest req) throws SQLException {
  return doUpdate(query,data,conn, req, null);
}

/** For statements that we expect to generate no result records, issue the
 * statement, binding stream, character, null and other parameters.
	 * @param query SQL statement
	 * @param data List of parameter values
	 * @param conn connection object
	 * @param req request
	 * @param sqlDriver SQL driver
	 * @return rows updated
	 * @throws SQLException on update error
 */
public static int doUpdate(String query, List data, Connection conn, DSRequest req,
                           SQLDriver sqlDriver)
throws SQLException {		

  try {
    // Without a driver (the static update overloads) there is no sequence mode: the statement is
    // prepared plainly and nulls are bound.
    if (sqlDriver == null) {
    } else if (req != null) 
      sqlDriver.setLastSequenceMode(((SQLDataSource) req.getDataSource()).getSequenceMode());
    else
      sqlDriver.setLastSequenceMode(SQLDataSource.SequenceMode.NONE);
  } catch (Exception e) {
      throw new SQLException("Exception getting sequenceMode: " + e.getMessage());
  }

  PreparedStatement query_ps = sqlDriver == null ? conn.prepareStatement(query) :
      sqlDriver.getPreparedStatement(conn, query, sqlDriver.getLastSequenceMode());
  try {
      // set Parameterized values.
      if (data != null) {
        int pos = 1;
        for (Iterator i = data.iterator(); i.hasNext();) {
          Object nxt = i.next();

          if (nxt instanceof InputStream) {
            InputStream is = (InputStream)nxt;
            try {
              // The setBinaryStream(int, InputStream) variant is looked up by reflection; if that
              // fails, the stream is buffered so that available() gives its full length.
              Method setBinaryStream = Reflection.findMethod("java.sql.PreparedStatement",
                                                             "setBinaryStream", new Class[] {
                                                                     int.class, java.lang.Class.forName("java.io.InputStream")});
              setBinaryStream.invoke(query_ps, new Object[] {new Integer(pos), is});
            } catch (Exception e) {
              if (!(nxt instanceof ByteArrayInputStream)) {
                is = new ByteArrayInputStream(IOUtil.toByteArray(is));
              }
              query_ps.setBinaryStream(pos, is, is.available());
            }
          } else if (nxt instanceof StringBuffer) {
            StringBuffer strBuff = (StringBuffer)nxt;
            query_ps.setCharacterStream(pos, new StringReader(strBuff.toString()),
                                        strBuff.length());
          } else if (nxt == null && (sqlDriver == null || sqlDriver.shouldParameterizeNullValues())) {
            query_ps.setString(pos, null);
          } else if (nxt != null) {
            query_ps.setObject(pos, nxt);
          }
          pos++;
        }
      }
      return query_ps.executeUpdate();
  } catch (IOException e) {
    log.warn("Exception thrown whilst processing InputStream", e);
    throw new SQLException("Exception thrown whilst processing InputStream: " + e, e);
  } finally {
    // ignore these exceptions - don't want to cause a statement failure when an error
    // here does not prevent the save from taking place

    try {
      // Generated keys are read before the statement is closed, because getGeneratedKeys needs the
      // open statement.
      if (sqlDriver != null && req != null && DataSource.isAdd(req.getOperationType()))
        sqlDriver.saveGeneratedKeys(query_ps, req);
    } catch (Exception e) {log.warn("Exception thrown during saveGeneratedKeys()", e);}

    if (query_ps != null) 
      try { query_ps.close(); } catch (Exception e) { }
  } 
}

public boolean shouldParameterizeNullValues() {
    return true;
}

/** Execute the statement using this driver's connection
	 * @param query SQL string
	 * @return boolean
	 * @throws Exception thrown on execute error
 */
public boolean execute(String query) throws Exception {
  return execute(query, dbConnection, dbName, this);
}

/** Execute a SQL statement, retrying once on a new connection on failure.
	 * @param statement SQL string
	 * @param conn connection object
	 * @param dbName DB name
	 * @param sqlDriver SQL driver
	 * @return boolean
	 * @throws Exception thrown on execute error
 */
public static boolean execute(String statement, Connection conn, String dbName, SQLDriver sqlDriver) throws Exception {
  if (dbName == null) 
    dbName = config.getString("sql.defaultDatabase");

  boolean free = conn == null && sqlDriver == null;
  if (conn == null) {
    conn = SQLConnectionManager.getConnection(dbName);
    if (sqlDriver != null) sqlDriver.dbConnection = conn;
  }
  
  // execute sql statement
  Statement s = null;
  try {
    log.info("Executing SQL on '"+dbName+"'", statement);
    s = conn.createStatement();
    return s.execute(statement);
  } catch (SQLException se) {
    log.info("Execute of sql: "+statement+" on db: "+dbName+" threw exception: "+se.toString()+" - assuming " +
                "stale connection and retrying update.");
    // force the pool manager to forget about the stale connection
    SQLConnectionManager.free(conn, true);
    // The statement is retried once on a fresh connection, whether or not the failure was really a
    // stale connection.
    conn = SQLConnectionManager.getNewConnection(dbName);
    if (sqlDriver != null) sqlDriver.dbConnection = conn;
    free = sqlDriver == null;
    s = conn.createStatement();
    return s.execute(statement);
  }
  finally {
    try { s.close(); } catch (Exception se) { }
    
    // only free connections that we got or created ourselves
    if (free) SQLConnectionManager.free(conn);
  }
}

public int executeUpdate(String query, DSRequest req) throws Exception {
	return update(query, null, dbConnection, dbName, this, req);
}

public int executeUpdate(String query, List data, DSRequest req) throws Exception {
	return update(query, data, dbConnection, dbName, this, req);
}

/** Calls getTransformedResults using this driver's connection.
 * @param query SQL query
 * @param req DSRequest object
 * @return list of Row records
 * @throws Exception on executeQuery failure
 */
public List executeQuery(String query, DSRequest req) throws Exception {
  return executeQuery(query,(List) null, (Map) null, req, null);
}

  public List executeQuery(String query, List dataSources, DSRequest req) throws Exception {
  return executeQuery(query, dataSources, (Map)null, req, null);
  }

  public List executeQuery(String query, List dataSources, DSRequest req, DSResponse resp)
  throws Exception {
  return executeQuery(query, dataSources, (Map)null, req, resp);
  }
  
/** Calls getTransformedResults using this driver's connection.
	 * @param query SQL query
	 * @param dataSources List of DataSource objects
	 * @param opConfig operation configuration
	 * @param req DSRequest
	 * @param resp DSResponse
	 * @return List of results
	 * @throws Exception on error
 */
public List executeQuery(String query, List dataSources, Map opConfig, DSRequest req, DSResponse resp)
  throws Exception
{
  return getTransformedResults(query, dbConnection, dbName, this, dataSources, opConfig, req, resp);
}

public Object executeScalar(String query, DSRequest req) throws Exception {
	return getScalarResult(query, dbConnection, dbName, this, req);
}

/** Returns this driver's database connection to the pool, if it is open.
 */
public synchronized void freeConnection() {
  try {
    if (dbConnection != null) {
      // Locking the connection keeps two threads from freeing the same connection twice.
      synchronized (dbConnection) {
        if (!dbConnection.isClosed()) {
          log.debug("Freeing SQLDriver dbConnection " + dbConnection.hashCode() + 
              " for SQLDriver instance " + this.hashCode());
          SQLConnectionManager.free(dbConnection);
        }
      }
    }
  } catch (Exception ce) {
    log.warn("Exception freeing the SQLDriver dbConnection", ce);
    return;
  } finally {dbConnection = null;}
}

@Override
public void finalize() throws Throwable {
  freeConnection();
}

/** Returns this driver's connection, creating one if necessary.
	 * @return DB connection
	 * @throws SQLException on failure to get connection
 */
public Connection getOrCreateConnection() throws SQLException {
  if (dbConnection == null) dbConnection = SQLConnectionManager.getConnection(dbName);
  return dbConnection;
}

/** Returns this driver's current connection, which may be null
	 * @return DB connection
 */
public Connection getConnection() { return dbConnection; }

private static final String TIMING_LOG_UNPAGED_FETCH = "Unpaged fetch";
private static final String TIMING_LOG_GET_CONNECTION = "get connection";
private static final String TIMING_LOG_QUERY = "query";
private static final String TIMING_LOG_SQLTRANSFORM = "SQLTransform";


public SQLDriver(String dbName) throws Exception {
  this(dbName, (SQLTable)null);
}

/** Initializes the driver from the configuration of the given database.
 */
public SQLDriver(String dbName, SQLTable table) throws Exception {
  super();

  this.dbName = dbName;
  this.table = table;
  
  quoteColumnNames = 
    config.getBoolean("sql." + config.getString("sql." + dbName + ".database.type") 
      + ".quoteColumnNames", false);
  
  useColumnLabelInMetadata = 
    config.getBoolean("sql." + config.getString("sql." + dbName + ".database.type") 
      + ".useColumnLabelInMetadata", false);

  useUTCDateTimes = config.getBoolean("sql."+dbName+".useUTCDateTimes", false);
  initDateFormatters();
}

public String getDBName() { return dbName; }

/** Returns the type of this database (e.g. "mysql", "oracle")
 */
public String getDBType() {
	return getDBType(dbName);
}

/** Returns whether to use column labels for metadata column names
 */
public boolean useColumnLabelInMetadata() {
	return useColumnLabelInMetadata;
}

/** Returns the type of the given database (e.g. "mysql", "oracle")
	 * @param name DB name
	 * @return DB type
 */
public static String getDBType(String name) {
  return config.getString("sql." + name + ".database.type");
}

/** @return the SQLTable from the constructor
 */ 
public SQLTable getTable() { return table; }

/** Factory method that operates on 'defaultDatabase'
	 * @return SQLDriver
	 * @throws Exception thrown on driver construction error
 */
public static SQLDriver instance() throws Exception {
  return instance(Config.getGlobal().getString("sql.defaultDatabase"));
}

/** Factory method for a database and table
	 * @param dbName DB name
	 * @param table table 
	 * @return SQLDriver
	 * @throws Exception on instantiation error
 */
public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
  return (SQLDriver) 
    Reflection.invokeStaticMethod(implementerClassForDB(dbName), "instance", dbName, table);
}

public static SQLDriver instance(String dbName) throws Exception {
  return (SQLDriver) 
    Reflection.invokeStaticMethod(implementerClassForDB(dbName), "instance", dbName);
}

/** Generates an SQLDriver instance for a known database type
	 * @param dbName DB name
	 * @param dbType DB type
	 * @return SQLDriver
 *
 */
public static SQLDriver instance(String dbName, String dbType) throws Exception {
  return (SQLDriver)
    Reflection.invokeStaticMethod(implementerClassForDBType(dbType), "instance", dbName);
}

/** Generates an SQLDriver instance for a known database type
 * @param dbName DB name
 * @param dbType DB type
 * @param table table 
 * @return SQLDriver
 */
public static SQLDriver instance(String dbName, String dbType, SQLTable table)
        throws Exception {
  return (SQLDriver)
          Reflection.invokeStaticMethod(implementerClassForDBType(dbType), "instance",
                                        dbName, table);
}

/*-----------------------------------------------------------------------------
 METHOD: implementerClassForDB
 DOES:   Return the name of the implementation class to use for this database.
 PARAMS: dbName--db name
 RETURN: string -- name of class implementing DB
-----------------------------------------------------------------------------*/
protected static String implementerClassForDB(String dbName) throws Exception{

  // look in the properties file for the database type for the indicated database
  String type = null;

  if ("::hibernate::".equals(dbName))
	  type = "::hibernate::";
  else
	  type = config.getString("sql." + dbName + ".database.type");

  // no type configured: get and free a connection, then look again
  if (type == null) {
    // Getting a connection can load the database's configuration, so the type is looked up again
    // afterwards.
    SQLConnectionManager.free(SQLConnectionManager.getConnection(dbName));
    type = config.getString("sql." + dbName + ".database.type");
  }

  // get the implementing class of the database
  String implementer = iscImplementerForType.getString(type);

  if (implementer == null)
    throw new Exception("Unable to find implementer for database: " + dbName + " - declared to be type: " + type);

  return implementer;
}

protected static String implementerClassForDBType(String dbType) throws Exception {
  String implementer = iscImplementerForType.getString(dbType);
  
  if (implementer == null)
    throw new Exception("Unable to find implementer for database type: " + dbType);
  
  return implementer;
}

public String getType() {
    // The reverse map keeps the first type listed for each class, so MysqlDriver maps back to
    // "cloudsql".
    return iscTypeForImplementer.getString(getClass().getName());
}
public static String getType(String dbName) throws Exception {
  return iscTypeForImplementer.getString(implementerClassForDB(dbName));
}

// prefix of the files used for storing db snapshots
private static String snapshotFileNamePrefix;

static {
  snapshotFileNamePrefix = IOUtil.threadSafeTmpFileName("/tmp/db_snapshot_sql");
}

public static String getSnapshotFileName(String dbName, String catalog) throws Exception {
  return snapshotFileNamePrefix + "." + dbName + "." + catalog;
}

/** Dump the named catalog into a file for later restoration
	 * @param dbString DB name and catalog separated by ".", or just the catalog
	 * @throws Exception thrown on snapshot error
 */
public static void snapshotDB(String dbString) throws Exception {
  String dbName = dbString;
  String catalog = dbString;
  if (dbString.contains(".")) {
    List parts = DataTools.simpleSplit(dbString, ".");
    dbName = (String) parts.get(0);
    catalog = (String) parts.get(1);
  } else {
    dbName = config.getString("sql.defaultDatabase");    
  }
  String fileName = getSnapshotFileName(dbName, catalog);
  File f = new File(fileName);
  // if the application terminates, delete the snapshot if we made one.
  f.deleteOnExit();

  instance(dbName).snapshotDB(catalog, new File(fileName));
}

/**  Restore the named catalog from its snapshot
	 * @param dbString DB name and catalog separated by ".", or just the catalog
	 * @throws Exception thrown on restore error
 */
public static void restoreDB(String dbString) throws Exception {
  String dbName = dbString;
  String catalog = dbString;
  if (dbString.contains(".")) {
    List parts = DataTools.simpleSplit(dbString, ".");
    dbName = (String) parts.get(0);
    catalog = (String) parts.get(1);
  } else {
    dbName = config.getString("sql.defaultDatabase");    
  }
  String fileName = getSnapshotFileName(dbName, catalog);
  instance(dbName).restoreDB(catalog, new File(fileName));
}

/** Implementation for a database snapshot.  Not supported by default.
	 * @param catalog the catalog to snapshot to a file
	 * @param snapshotFile where to save the snapshot
  * @throws Exception thrown on snapshot error
 */
public void snapshotDB(String catalog, File snapshotFile) throws Exception {
  throw new Exception("snaphotDB not currently supported by " + this.getClass().getName());
}

/** Implementation for a database restore.  Not supported by default.
	 * @param catalog catalog to restore
	 * @param snapshotFile the snapshot to restore to the catalog
  * @throws Exception thrown on restore error
 */
public void restoreDB(String catalog, File snapshotFile) throws Exception {
  throw new Exception("restoreDB not currently supported by " + this.getClass().getName());
}
		
/** Whether the database supports storing milliseconds in datetimes.
 */
public boolean supportsMilliseconds() {
  return true;
}

/** Is DB capable of comparing two fields of the listed SQL types?
 * @param localType local data type
 * @param targetType target data type
 * @return true if both types are the same
 */
public boolean supportsFieldComparison(String localType, String targetType) {
  if (localType == null || !localType.equals(targetType)) return false;
  return true;
}

public boolean tableExists(String tableName) throws Exception {
	return tableExists(tableName, null);
}

public boolean tableExists(String tableName, String schema) throws Exception {
  SQLMetaData metaSrc = new SQLMetaData(getOrCreateConnection());
  tableName = getNaturalDatabaseObjectName(tableName);
  schema = getNaturalDatabaseObjectName(schema);
  return metaSrc.tableExists(tableName, schema);
}

abstract public String getDummyQuery();

/**
 * Determines the default schema, if none is given, by running the dummy query
 * and reading the schema from the result set metadata.
 */
protected String deriveDefaultSchema(String schema) throws Exception {

  Connection conn = null;
  Statement stmt = null;
  ResultSet rs = null;
  
  try {
    if (schema == null){

        String dummyQuery = getDummyQuery();

        conn = getOrCreateConnection();
        stmt = conn.createStatement();
        rs = stmt.executeQuery(dummyQuery);
        ResultSetMetaData rsmd = rs.getMetaData();
        schema = rsmd.getSchemaName(1);
    }
  } finally {
    if (stmt != null) stmt.close();
    if (rs != null) rs.close();
  }
  return schema;
}

public boolean canQueryTable(String tableName, String schema) throws Exception {
  String sql =  "SELECT * FROM ";
  if (schema != null && !schema.equals(""))
    sql += schema + getQualifiedSchemaSeparator(); 
  // '0'='1' is never true, so the query only checks that the table can be queried and returns no
  // rows.
  sql += tableName + " WHERE '0'='1'";
 
  Connection conn = getOrCreateConnection();
  Statement stmt = conn.createStatement();
  ResultSet rs = null;
 
  log.debug("Checking for table existence with query: " + sql);

  try {
    rs = stmt.executeQuery(sql);
  } catch (Exception e){
    // we got an exception doing the query - assume table does not exist
    log.debug("Test query failed, assuming table does not exist.  Error was: " +
      e.getMessage());
    return false;
  } finally {
    if (stmt != null) stmt.close();
    if (rs != null) rs.close();
  }
  log.debug("Test query succeeded");
  return true;
}

/**
 * Creates a Statement for fetching.  When streaming, a forward-only, read-only statement
 * is created, falling back to a plain statement if the driver rejects those flags.
 * 
 * @param db
 *            Connection to bind the SQL statement to.
 * @param streaming
 *            Whether this Statement should be used for streaming results.
 * @param batchSize
 *            fetch size to set when not streaming, if greater than 0
 * @return the statement
 * @throws SQLException
 *             on error.
 */
public Statement createFetchStatement(Connection db, boolean streaming, long batchSize) throws SQLException {
  Statement result = null;
  
  try {
    if (streaming) {
      
      result = db.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      // The streaming fetch size comes from configuration and defaults to 1.
      if (canSetFetchSize() && shouldSetFetchSizeForStreaming()) result.setFetchSize(config.getInt("sql." +
              config.getString("sql." + dbName + ".database.type") + ".streaming.fetchSize", 1));
    } else {
    
      result = db.createStatement();
      if (canSetFetchSize() && batchSize > 0) {
          result.setFetchSize((int) batchSize);
      }
    }
  } catch (SQLException e) {
    // some drivers reject the flags above, so back off
    if (streaming) {
      log.warn("Unable to create statement with flags:" + " ResultSet.TYPE_FORWARD_ONLY, " 
        + "ResultSet.CONCUR_READ_ONLY.  Backing off to createStatement().");
      
      result = db.createStatement();
    } else throw e;
  }

  return result;
}

/** Creates a scroll-insensitive, read-only Statement, falling back to a plain statement
 * if the driver rejects those flags.
 * 
 * @param db Connection to bind the SQL statement to.
 * @param batchSize fetch size to set, if greater than 0
 * @return the statement
 * @throws SQLException on error.
 */
public Statement createScrollableFetchStatement(Connection db, long batchSize)
        throws SQLException {
  Statement result = null;

  try {

      result = db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      if (canSetFetchSize() && batchSize > 0) {
          result.setFetchSize((int) batchSize);
      }

  } catch (SQLException e) {
      // some drivers reject the flags above, so back off
      log.warn("Unable to create statement with flags:" + " ResultSet.TYPE_SCROLL_INSENSITIVE, "
              + "ResultSet.CONCUR_READ_ONLY.  Backing off to createStatement()");

      result = db.createStatement();
  }

  return result;
}

/**
 * Whether we should set the fetch size when in streaming mode.
    * @return boolean if should set
 */

public boolean shouldSetFetchSizeForStreaming() {
    return true;
}

/** Indicates whether Statement.setFetchSize should be issued.
	 * @return boolean if should set
 */
public boolean canSetFetchSize() {
  return true;
}

/**
 * Hook for drivers that want to transform field values.
	 * @param f field to transform
	 * @param obj object to transform
	 * @return transformed object
 */
public Object transformFieldValue(DSField f, Object obj) {
  return obj;
}

/** If returns true then the field should be mapped to sql.Date.  If false, to sql.Timestamp.
 * If the field has a "sqlStorageStrategy" property, returns whether it is "nativeDate";
 * otherwise uses the database's defaultDateType setting.
 */
public boolean shouldUseSQLDateType(DSField f) {
  String storageStrategy = null;
  if (f != null) storageStrategy = f.getProperty("sqlStorageStrategy");
  
  if (f == null || storageStrategy == null) {
    String defaultDateType = Config.getGlobal().getString("sql."+getDBName() + ".defaultDateType");
    if (defaultDateType != null) return defaultDateType.trim().toLowerCase().equals("date");
    else return false;
  } else {
    return storageStrategy.equals("nativeDate");
  }
}

protected static boolean supportsGetGeneratedKeys(Connection conn) throws SQLException {
  Method support = null;
  try {
    support = DatabaseMetaData.class.getMethod("supportsGetGeneratedKeys", (Class[]) null);
  } catch (NoSuchMethodException e) {}
  if (support == null) return false;

  // older drivers may not implement the method
  try {
    // AbstractMethodError comes from drivers built against an older JDBC interface that lacks this
    // method.
    return conn.getMetaData().supportsGetGeneratedKeys();
  } catch (AbstractMethodError ame) {
    return false;
  }
}

/**
 * @param inputStream input stream
 * @return the stream, read fully into memory if readBinaryDataImmediately is set
 * @throws Exception thrown on processing error
 */
public InputStream handleInputStream(InputStream inputStream) throws Exception {
  if (config.getBoolean("sql." + getDBType() + ".readBinaryDataImmediately", false)) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    IOUtil.copyStreams(inputStream, baos);
    return new ByteArrayInputStream(baos.toByteArray());
  } else {
    return inputStream;
  }
}

/**
 * @param reader reader
 * @return the reader, read fully into memory if readBinaryDataImmediately is set
 */
public Reader handleCharacterStream(Reader reader) throws Exception {
  if (config.getBoolean("sql." + getDBType() + ".readBinaryDataImmediately", false)) {
    return new StringReader(IOUtil.readerToString(reader));
  } else return reader;
}    

/** Returns the driver name from the given config.
	 * @param config config object
	 * @return driver name
 
 */
public String getDriverNameForURL(Config config) {
  return config.getString("driverName");
}

/** Forms a join clause.  Outer joins are not supported by default and fall back to an inner join.
	 * @param escapedTo table
	 * @param escapedFrom column
	 * @param relation relation
	 * @return SQL Join clause
 */
public String generateJoinClause(String escapedTo, String escapedFrom, Relation relation) {
  if (relation.getJoinType() == 1) {
    log.warn("The relation between "+relation.getFromDataSource().getID()+" and "+relation.getToDataSource().getID()+" is defined " +
                "as an outer join, but outer joins are not yet supported on this database product ("+getDBType()+")  " +
                "Falling back to a regular inner join.");
  }
  return escapedFrom + " = " + escapedTo;
}

/** Whether numbers must be cast before a LIKE comparison.  Defaults to false.
 *
 	 * @return boolean
 */
public boolean castNumbersBeforeLikeCompare() {
  return false;
}

/** Concatenates the given SQL expressions with the || operator.
	 * @param strings SQL expressions
	 * @return concatenation expression, or an empty string if none are given
 */
public String sqlConcat(String... strings) {
  if (strings == null || strings.length == 0) return "";
  if (strings.length == 1) return strings[0];

  StringBuffer sql = new StringBuffer();
  for (String s : strings) {
    if (sql.length() > 0) sql.append(" || ");
    sql.append(s);
  }
  return sql.toString();
}

public boolean aliasRequiredForSubselect() {
  return false;
}

public boolean aliasForbiddenForSubselect() {
  return false;
}

}

package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.Relation;
import com.belvenix.log.Logger;
import com.belvenix.velocity.Velocity;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// SQLServerDriver is the SQLDriver implementation for Microsoft SQL Server

public class SQLServerDriver extends SQLDriver {

	// Logger
	private static Logger log = new Logger(SQLServerDriver.class.getName());

	// constructors and instance(s)
	public SQLServerDriver(String dbName, SQLTable table) throws Exception {
		super(dbName, table);
		init(dbName);
	}
	public SQLServerDriver(String dbName) throws Exception {
		super(dbName, null);
		init(dbName);
	}
	public static SQLDriver instance(String dbName, SQLTable table) throws Exception { 
		return new SQLServerDriver(dbName, table); 
	}
	public static SQLDriver instance(String dbName) throws Exception {
		return new SQLServerDriver(dbName); 
	}

	public void init(String dbName) throws Exception {
	}

	////////////////////////////////
	//
	// Functional questions
	//
	////////////////////////////////

	// does SQLServer have a replace statement?
	public boolean supportsNativeReplace() {
		return false;
	}

	private static Map<String, Boolean> _supportsMilliseconds = new ConcurrentHashMap<String, Boolean>();
	private static boolean _supportsMilliseconds(String dbName) { 
		// The map is shared by every instance; two threads may both probe the version before
		// either stores it.
		if (!_supportsMilliseconds.containsKey(dbName)) { 
			try {
				// Versions 10 and up report millisecond support. The result is cached per dbName
				// for the life of the class, so a server upgrade is not seen until restart.
				_supportsMilliseconds.put(dbName, (_getVersion(dbName) >= 10.0f));
			} catch (Exception e) {
				log.info("supportsMilliseconds on db: " + dbName + " threw exception: " + e.toString());
				// A failed version lookup is cached as false and never retried for this dbName.
				_supportsMilliseconds.put(dbName, false);
			}
		}
		return _supportsMilliseconds.get(dbName);
	}

	// do we support millisecond granularity on datetime fields?
	public boolean supportsMilliseconds() {
		return _supportsMilliseconds(dbName);
	}

	// x.y.z
	private static float _getVersion(String dbName) throws Exception {
		SQLMetaData md = new SQLMetaData(dbName);
		String version = md.getMetaData().getDatabaseProductVersion();
		log.debug("SQL Server version is '" + version + "'");
		// Microsoft version strings look like '8.00.2050'
		// Drivers may prefix it with text, e.g. 'Microsoft SQL Server  8.00.2151'
		// ...so find the first period and remove it, and everything to the right, 
		// and also remove everything up to and including the last space.
		if (version.indexOf(".") > 0) {
			// The first period and everything after it are dropped, so '8.00.2050' becomes '8'.
			version = version.substring(0, version.indexOf("."));
		}
		if (version.lastIndexOf(" ") > 0) {
			// Any leading text up to the last space is dropped, so 'Microsoft SQL Server  8'
			// becomes '8'.
			version = version.substring(version.lastIndexOf(" ") + 1);
		}
		// A string with no digits left throws NumberFormatException here, and the callers cache
		// that as false.
		return Float.parseFloat(version);
	}

	public boolean supportsFieldComparison(String columnType, String otherColumnType) {
		if (columnType == null || otherColumnType == null) return super.supportsFieldComparison(columnType, otherColumnType);

		if (columnType.equals(otherColumnType)) return true;

		// numbers are OK
		boolean isInteger = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "integer"),
				isFloat = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "float"),
				isIntegerOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "integer"),
				isFloatOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "float");

		// Any integer or float type may be compared with any other integer or float type, so
		// integer against float also returns true.
		if ((isInteger || isFloat)
				&& (isIntegerOther || isFloatOther))
		{
			return true;
		}

		return super.supportsFieldComparison(columnType, otherColumnType); 
	}

	// does SQLServer support the SQL "LIMIT" clause?
	private static Map<String, Boolean> _supportsSQLLimit = new ConcurrentHashMap<String, Boolean>();
	private static boolean _supportsSQLLimit(String dbName) { 
		if (!_supportsSQLLimit.containsKey(dbName)) { 
			try {
				// Versions 9 and up support the ROW_NUMBER paging used by limitQuery. The result
				// is cached per dbName just like the millisecond check.
				_supportsSQLLimit.put(dbName, (_getVersion(dbName) >= 9.0f));
			} catch (Exception e) {
				log.info("supportsSQLLimit on db: " + dbName + " threw exception: " + e.toString());
				_supportsSQLLimit.put(dbName, false);
			}
		}
		return _supportsSQLLimit.get(dbName);
	}

	public boolean supportsSQLLimit() {
		return _supportsSQLLimit(dbName);
	}

	// does the SQL "LIMIT" clause require a SQL order clause?
	public boolean limitRequiresSQLOrderClause() {
		return true;
	}

	// generate a query that fetches only a subset of results
   public String limitQuery(String query, long startRow, long batchSize, List outputColumns, 
                            String computedOrderClause, DSRequest req,
                            List dataSources, Map context) throws Exception {
      String convertedOrderClause = null;

      // The computed order clause may be the keyword $defaultOrderClause, in which case we have to
      // build our own ORDER BY clause for ROW_NUMBER.

      if (!"$defaultOrderClause".equals(computedOrderClause)) {
         convertedOrderClause = computedOrderClause;
      } else {

         SQLOrderClause orderClause = new SQLOrderClause(req, dataSources, true, true);

         // We need to know what to sort by, and for that we need a SQLOrderClause instance configured
         // with any custom value fields from the operation binding.

         DataSource ds = (DataSource) dataSources.get(0);
         if (ds instanceof SQLDataSource) {
            // Any value translation fields?
            Map opBinding = ds.getOperationBinding(req);
            List customValueFields = SQLDataSource.getCustomValueFields(opBinding);

            if (customValueFields == null) customValueFields = SQLDataSource.getCustomFields(opBinding);

			   // set the value fields onto the order clause
            orderClause.setCustomValueFields(customValueFields); 
         }

         String firstFieldName=null;
         List pkList = ds.getPrimaryKeys();

         // ROW_NUMBER needs an ORDER BY. When the request has no sortBy, the primary keys are
         // used. If there are none, the first field name is used. A dataSource with no fields adds
         // a null sort entry.
         if ((req.getSortBy()==null || (req.getSortBy()!=null && req.getSortBy().length()==0))) {
            // Paging requires an order clause and if we get here then we don't have one.  Use the primary
            // keys if there are any, otherwise the first field of the dataSource.

            if (pkList.isEmpty() == false) {
					log.debug("Using PK as default sorter: "+orderClause);
					orderClause.setSortBy(pkList);
				} else {
					Iterator i = ds.getFieldNames().iterator();
					if (i.hasNext()) {
							firstFieldName = (String) i.next();
					}
					log.debug("Using first field as default sorter: "+firstFieldName);
					List sortBy = new ArrayList();
					sortBy.add(firstFieldName);
					orderClause.setSortBy(sortBy);
				}
			}

			convertedOrderClause = orderClause.getSQLString();
		}

		// Lastly, if for any reason we were not able
		// to generate a computed order clause ($defaultOrderClause) then
		// just use the original $computedOrderClause:
		if (convertedOrderClause == null ||
			convertedOrderClause.equals("")) {
				convertedOrderClause = computedOrderClause;
		}
		
		
		// Run the order clause through Velocity here, so that any velocity
		// tokens are resolved before it is embedded in the ROW_NUMBER
		// subselect.  If the order clause has no velocity tokens, this
		// is a no-op.
		convertedOrderClause = Velocity.evaluateAsString(convertedOrderClause, context);

		// Start by just capturing the top 100% of rows:
		query = "SELECT TOP 100 PERCENT "+query.substring("SELECT".length());
		
		// Then apply row_number function via a subselect to limit based on rowID:
		query = "SELECT * FROM "+
			"(SELECT *, ROW_NUMBER() OVER (ORDER BY "+convertedOrderClause+") AS rowID FROM ("+query+") x) y "+
			"WHERE y.rowID BETWEEN "+(startRow+1)+" AND "+(startRow+batchSize);
		return query;
	}
    /**
     * Splits an order clause on commas that are not inside quoted identifiers. When the open and
     * close quote are the same character, each quote toggles the quoted state. An empty input
     * returns one empty token.
     */
    private List tokenizeOrderClause(String input) {
        List result = new ArrayList();
        char chars[] = input.toCharArray();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        boolean toggleQuotes = openQuote().equals(closeQuote());
        for (int i=0;i<chars.length;i++) {
            char current = chars[i];
            if (current == openQuote().charAt(0)) {
                if (toggleQuotes) inQuotes = !inQuotes;
                else inQuotes = true;
            } else if (current == closeQuote().charAt(0)) {
                inQuotes = false;
            }
            if ((current == ',') && !inQuotes) {
                result.add(sb.toString());
                sb = new StringBuffer();
            } else {
                sb.append(current);
            }
        }
        result.add(sb.toString());
        return result;
    }

	// from the current table of the specified dbConnection, obtain the primary key of the row that was
	// just inserted.  Called as a post-processing step after doing an insert on tables with sequence
	// fields.
    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception {
		if (dbConnection == null && req == null) throw new Exception("no connection exists for last row fetch");

		Map primaryKeys = primaryKeysPresent;

		// Only one generated key can be read back, so more than one missing sequence is rejected
		// before any query runs.
		if (sequencesNotPresent.size() > 1) throw new Exception("SQLServer supports only one IDENTITY column");

		boolean useGlobalIdentity = config.getBoolean("sql."+dbName+".useGlobalIdentity", false);

		// SCOPE_IDENTITY() ignores identities generated by triggers in other scopes. The global
		// option returns the session's last identity from any scope.
		String ident = useGlobalIdentity ? "@@IDENTITY" : "SCOPE_IDENTITY()";  // Last "IDENTITY" value generated ("SCOPE_IDENTITY" limits it to the current scope)

		Object obj = getScalarResult("SELECT "+ident, dbConnection, dbName, this, req);

		if (obj==null) {
			log.warn("Attempt to obtain generated keys using "+ident+" returned null.  This is a known bug in more "+
				"recent SQL Server JDBC drivers.  Please use sequenceMode 'jdbcDriver' to avoid this error.");
		} else {
			Long sequenceValue = new Long(obj.toString());
			// The key is stored in primaryKeysPresent itself, so the caller's map is changed.
			primaryKeys.put(sequencesNotPresent.get(0), sequenceValue);
		}

		return primaryKeys;
	}

	////////////////////////////////
	//
	// String operations
	//
	////////////////////////////////

	public String formatValue(Object value) {
		// The value is emitted as is, without quotes or escaping.
		return value.toString();
	}

	public String sqlInTransform(Object value, DSField field, SQLDataSource ds, boolean addLiteralPrefix) {
		String transformed = super.sqlInTransform(value, field, ds, addLiteralPrefix);
		if (addLiteralPrefix) {
			return getLiteralPrefix(field, ds) + transformed;
		} else {
			return transformed;
		}
	}

	// SQLServer does case insensitive comparisons by default, so just lowercase the incoming value
	public String sqlFilterTransform(Object value, DSField field, SQLDataSource ds, String filterStyle) {
		// The value is lowercased because of the case-insensitive comparison. A null value throws
		// here.
		String transformed = escapeValueForFilter(value.toString().toLowerCase(), filterStyle);
		return getLiteralPrefix(field, ds) + transformed;
	}

	public String sqlOutTransform(String columnName, String remapName, String tableName)  throws Exception {
		String output = escapeColumnName(columnName);
		if (remapName != null && !columnName.equals(remapName)) output += " AS "+escapeColumnName(remapName);
		if (tableName != null) output = tableName+"."+output;
		return output;
	}

	public String escapeValue(Object value) {
		if (value == null) return null;
		return "'" + escapeValueUnquoted(value.toString(), false) + "'";
	}

	// MSSQL requires a literal escape character -- we choose backslash
	public String escapeValueForFilter(Object value, String filterStyle) {
		if (value == null) return null;
		// if startsWith, don't add filter wildcard to the front
		String rtn = "'";
		if (!"startsWith".equals(filterStyle)) {
			rtn += "%";
		}
		// Always add the filter wildcard to the end		
		return rtn + escapeValueUnquoted(value, true) + "%'";
	}

	public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
		if (value == null) return null;

		// Single quotes are doubled for SQL literals. This must run before the filter escapes,
		// which add backslashes but no quotes.
		String escaped = globalPerl.substitute("s/'/''/g", value.toString());
		if (escapeForFilter) {
			// escape '\' to '\\'
			escaped = globalPerl.substitute("s'\\\\'\\\\'g", escaped);
			// escape '%' to '\%' and '_' to '\_'
			escaped = globalPerl.substitute("s'%'\\%'g", escaped);
			escaped = globalPerl.substitute("s'_'\\_'g", escaped);
		}
		return escaped;	}

	// SQLServer requires us to define the literal escape character we choose
	public String escapeClause() {
		// This declares backslash as the LIKE escape, matching escapeValueUnquoted when
		// escapeForFilter is true.
		return " {ESCAPE '\\'}";
	}

	////////////////////////////////
	//
	// Sequence operations
	//
	////////////////////////////////

	// function: getNextSequenceValue
	// not supported for SQL Server, which uses IDENTITY columns instead
	public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
		throw new Exception("Not Supported");
	}


	// function: getCurrentSequenceValue
	// not supported for SQL Server, which uses IDENTITY columns instead
	public String getCurrentSequenceValue(String columnName) throws Exception {
		throw new Exception("Not Supported");
	}

    /**
     * internal.  Given a column name, either a transformed SQL expression, or simply the same column name as passed
     * in.
	  * <p>
     * If this method returns a different expression than the unalteredColumnName that was passed in, then the
     * resulting expression will be used for sorting.  This method is primarily of use for doing automatic sorting
     * on data that is stored in one form in the database, and displayed in another on the client.
   */
   protected String getExpressionForSortBy(String unalteredColumnName, Map valueMap, DSRequest request) {
		// no valueMap, return the column name so it sorts appropriately
		if (valueMap == null || valueMap.size() == 0) return unalteredColumnName;
      
      // Create an expression that will transform each actual value into its display value
      
		String expr = "CASE " + unalteredColumnName;

		Iterator e = valueMap.keySet().iterator();
		while(e.hasNext()) {
			// Keys are cast to String, so a valueMap with keys of any other type throws
			// ClassCastException.
			String actualValue = (String)e.next();
			String displayValue = getLocalizedDisplayValue(valueMap.get(actualValue), request);
			displayValue = escapeValue(displayValue);
			expr += (" WHEN " +  escapeValue(actualValue) + " THEN " + displayValue);
		}
		expr += (" END");
		return expr;
	}

	// Need specialized behavior for using getGeneratedKeys()
	protected PreparedStatement getPreparedStatement(Connection conn, String update) throws SQLException {
		if (supportsGetGeneratedKeys(conn)) {
			// if using driver sequence feature, need special invocation
			return conn.prepareStatement(update, Statement.RETURN_GENERATED_KEYS);
		} else {
			return conn.prepareStatement(update);
		}
	}

	////////////////////////////////
	//
	// SPECIAL DATATYPE HANDLING
	//
	////////////////////////////////
	public InputStream handleInputStream(InputStream in) throws Exception {
		return super.handleInputStream(in);
	}

	public String getLiteralPrefix(DSField field, BasicDataSource ds) {
		try {
			if (field == null ||
				!"text".equals(ds.getSimpleBaseType(field.getType())))
			{
				return "";
			} else {
				// The N prefix is added only for text-based fields stored as ntext. Every other
				// case, and any error, gives an empty prefix.
				return ("ntext".equals((String)field.get("sqlStorageStrategy")) ? "N" : "");
			}
		} catch (Exception e) {
			log.warn("Error in SQLServerDriver.getLiteralPrefix", e);
			return "";
		}
	}

	public String generateJoinClause(String escapedTo, String escapedFrom, Relation relation) {
		// Join type 1 emits the "*=" operator form. Every other type emits a plain "=".
		return escapedFrom+(relation.getJoinType()==1 ? " *" : " ")+"= "+escapedTo;
	}

	public String getNaturalDatabaseObjectName(String objectName) {
		return objectName;
	}

    public String sqlConcat(String... strings) {
        if (strings == null || strings.length == 0)
            return "";
        // A single string is returned without any " + " concatenation.
        if (strings.length == 1)
            return strings[0];
        StringBuffer sql = new StringBuffer();
        for (String s : strings) {
            if (sql.length() > 0)
                sql.append(" + ");
            sql.append(s);
        }
        return sql.toString();
    }

	public boolean aliasRequiredForSubselect() {
		return true;
	}

	public boolean shouldParameterizeNullValues() {
		return false;
	}

	// MSSQL: dummy query selects a constant with a column alias
	public String getDummyQuery() {
		return "SELECT 1 AS abc";
	}

	  ////////////////////////////////
	 //
	// Database specific limits
	//
	////////////////////////////////

	public int maxAllowedSequenceColumns() {
		return 1;
	}


}

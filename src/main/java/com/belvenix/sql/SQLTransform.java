/*
 * Reads a JDBC result set into a List of LinkedHashMaps, one per row, keeping column order. Column
 * labels are resolved once, before any row is read, to the field name, field and driver of the
 * first data source whose native2DSFieldMap knows the label. Each value then passes through
 * convert, which unwraps CLOBs into strings and normalises boolean and numeric field values. A
 * column that no data source maps keeps its label and its value as JDBC returned it.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JDBC result sets into Lists of records (ordered Maps). Column labels become the field
 * names of the given data sources (through their native2DSFieldMap, ignoring case), and values
 * of integer, float and boolean fields become Long, Double and Boolean.
 */
public class SQLTransform extends Base {

    public static List toListOfMaps(ResultSet rs) throws SQLException {
        // With no data sources no label is mapped, so only CLOB unwrapping applies.
        return toListOfMapsOrBeans(rs, false, null, null, null);
    }

    public static List toListOfMapsOrBeans(ResultSet rs, boolean brokenCursorAPIs, List dataSources, Map opConfig)
            throws SQLException {
        return toListOfMapsOrBeans(rs, brokenCursorAPIs, dataSources, opConfig, null);
    }

    public static List toListOfMapsOrBeans(ResultSet rs, boolean brokenCursorAPIs, List dataSources, Map opConfig,
                                           DSRequest req) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        String[] names = new String[count];
        DSField[] fields = new DSField[count];
        SQLDriver[] drivers = new SQLDriver[count];
        for (int i = 0; i < count; i++) {
            // The column label is the SELECT alias where there is one; JDBC columns are numbered
            // from 1, hence i + 1.
            String label = meta.getColumnLabel(i + 1);
            names[i] = label;
            for (Iterator d = dataSources == null ? null : dataSources.iterator(); d != null && d.hasNext();) {
                DataSource ds = (DataSource) d.next();
                String fieldName = ds instanceof SQLDataSource ? fieldForColumn((SQLDataSource) ds, label) : null;
                // The first data source in list order that maps the label wins, so when two data
                // sources share a column, the earlier one decides the field and its type.
                if (fieldName != null) {
                    names[i] = fieldName;
                    fields[i] = ds.getField(fieldName);
                    drivers[i] = ((SQLDataSource) ds).getDriver();
                    break;
                }
            }
        }
        List rows = new ArrayList();
        while (rs.next()) {
            Map row = new LinkedHashMap();
            // If two columns resolve to the same name, the row keeps only the later value under
            // that key.
            for (int i = 0; i < count; i++) row.put(names[i], convert(rs.getObject(i + 1), fields[i], drivers[i]));
            rows.add(row);
        }
        return rows;
    }

    private static String fieldForColumn(SQLDataSource ds, String column) {
        Map map = ds.native2DSFieldMap();
        // An exact match is tried first; the loop then covers a database that returns labels in
        // another case, e.g. "CUSTOMER_ID" for key "customer_id".
        if (map.get(column) != null) return (String) map.get(column);
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.equalsIgnoreCase(column)) return (String) map.get(key);
        }
        return null;
    }

    private static Object convert(Object value, DSField field, SQLDriver driver) throws SQLException {
        // The whole CLOB is read as one string, its length cast to int.
        if (value instanceof Clob) value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        if (field != null && value != null && DataSource.simpleTypeInheritsFromBuiltInType(field.getType(), "boolean")) {
            // with a singleChar strategy, true is the character the driver stores for true
            String strategy = field.getProperty("sqlStorageStrategy");
            String stored = driver != null && strategy != null && strategy.startsWith("singleChar")
                    ? driver.convertSingleCharValue(strategy, Boolean.TRUE, field) : null;
            // The stored character is compared in quoted literal form. If the driver gives "'Y'",
            // a value of " Y " trims to Y and yields true; any other value yields false.
            if (stored != null) return stored.equals("'" + value.toString().trim() + "'");
            // Otherwise a number is true when non-zero (1 gives true, 0 false), and text is true
            // only for "true" in any case, so "Y" gives false.
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString().trim());
        }
        if (field == null || !(value instanceof Number)) return value;
        String type = field.getType();
        // a Float (PostgreSQL's real) by its decimal text, so 9.99 stays 9.99
        if (SQLDataSource.typeIsDecimal(type)) return value instanceof Float ? Double.valueOf(value.toString()) : ((Number) value).doubleValue();
        // Integer types become Long, so a BigDecimal 42 becomes 42L and any fraction is dropped.
        if (SQLDataSource.typeIsNumeric(type)) return ((Number) value).longValue();
        return value;
    }

    public static boolean hasBrokenCursorAPIs(SQLDriver driver) {
        return driver != null && driver.hasBrokenCursorAPIs();
    }

    public static boolean hasBrokenCursorAPIs(String dbName) {
        // Reads the per-database flag sql.<dbName>.database.brokenCursorAPIs, which defaults to
        // false when unset.
        return config.getBoolean("sql." + dbName + ".database.brokenCursorAPIs", false);
    }
}

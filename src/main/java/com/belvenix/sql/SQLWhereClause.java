/*
 * Turns criteria into a parameterised SQL condition. getSQLString picks the criteria form,
 * criterion recurses through an AdvancedCriteria tree, and compare renders one field test. Every
 * value goes through param, so the "?" marks and the values list stay in the same order. The
 * values list is shared by these methods and cleared at the start of each getSQLString call, so
 * read it after building the string and before building it again.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The WHERE condition of a data source's criteria: a simple criteria Map (field: value, a List
 * value meaning any of its values) or the Map form of an AdvancedCriteria. Values become "?"
 * parameters, collected in {@link #getValues()} in order. No criteria give the always-true
 * placeholder ('1'='1').
 */
public class SQLWhereClause {
    public static final String DEFAULT_POSITIVE_CLAUSE = "('1'='1')";

    private SQLDataSource ds;
    private SQLDriver driver;
    private Map criteria;
    private List values = new ArrayList();

    public SQLWhereClause(Map criteria, SQLDataSource ds) {
        this.criteria = criteria;
        this.ds = ds;
        this.driver = ds.getDriver();
    }

    public static boolean isDefaultPositiveClause(Object clause) {
        // The text is trimmed before comparing, so a clause with surrounding spaces still matches.
        return clause != null && DEFAULT_POSITIVE_CLAUSE.equals(clause.toString().trim());
    }

    public List getValues() { return values; }

    public String getSQLString() throws Exception {
        // Clearing first lets one instance be rendered again without duplicating its parameters.
        values.clear();
        if (criteria == null || criteria.isEmpty()) return DEFAULT_POSITIVE_CLAUSE;
        if ("AdvancedCriteria".equals(criteria.get("_constructor"))) return criterion(criteria);
        List parts = new ArrayList();
        for (Iterator i = criteria.keySet().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            // In simple criteria, keys that are not fields of the data source are ignored, whereas
            // compare throws for an unknown field in advanced criteria.
            if (ds.getField(fieldName) == null) continue;
            Object value = criteria.get(fieldName);
            // {status: ["a","b"]} becomes status IN (?, ?), while {status: "a"} becomes status =
            // ?.
            parts.add(compare(fieldName, value instanceof List ? "inSet" : "equals", value));
        }
        return parts.isEmpty() ? DEFAULT_POSITIVE_CLAUSE : join(parts, " AND ");
    }

    private String criterion(Map c) throws Exception {
        String operator = (String) c.get("operator");
        List subCriteria = (List) c.get("criteria");
        if (subCriteria == null) {
            if ("between".equals(operator) || "betweenInclusive".equals(operator)) {
                // Both between and betweenInclusive include their ends: start 10 and end 20 give
                // (col >= ? AND col <= ?) with values 10 and 20.
                return "(" + compare((String) c.get("fieldName"), "greaterOrEqual", c.get("start")) + " AND "
                        + compare((String) c.get("fieldName"), "lessOrEqual", c.get("end")) + ")";
            }
            return compare((String) c.get("fieldName"), operator, c.get("value"));
        }
        List parts = new ArrayList();
        for (Iterator i = subCriteria.iterator(); i.hasNext();) parts.add(criterion((Map) i.next()));
        // An empty group matches everything, whatever its operator.
        if (parts.isEmpty()) return DEFAULT_POSITIVE_CLAUSE;
        if ("or".equals(operator)) return "(" + join(parts, " OR ") + ")";
        // "not" negates the AND of its members: NOT (a AND b).
        if ("not".equals(operator)) return "NOT (" + join(parts, " AND ") + ")";
        if ("and".equals(operator)) return "(" + join(parts, " AND ") + ")";
        throw new Exception("Unsupported criteria operator: " + operator);
    }

    private String compare(String fieldName, String operator, Object value) throws Exception {
        DSField field = ds.getField(fieldName);
        if (field == null) throw new Exception("Criteria refer to unknown field '" + fieldName + "' of " + ds.getName());
        // Every column is qualified with its escaped table name.
        String column = ds.getTable().getNameQuotedIfNecessary(ds) + "." + driver.escapeColumnName(ds.getColumnName(fieldName));
        // Since && binds tighter than ||, this covers isNull, and equals with a null value; the
        // latter becomes IS NULL because "= NULL" is never true in SQL. The next line does the
        // same for notEqual with IS NOT NULL.
        if ("isNull".equals(operator) || "equals".equals(operator) && value == null) return column + " IS NULL";
        if ("notNull".equals(operator) || "notEqual".equals(operator) && value == null) return column + " IS NOT NULL";
        if ("inSet".equals(operator) || "notInSet".equals(operator)) {
            // A single value is treated as a one-item set.
            List items = value instanceof List ? (List) value : java.util.Collections.singletonList(value);
            // An empty inSet matches nothing ('0'='1') and an empty notInSet matches everything,
            // because "IN ()" is not valid SQL.
            if (items.isEmpty()) return "inSet".equals(operator) ? "('0'='1')" : DEFAULT_POSITIVE_CLAUSE;
            List marks = new ArrayList();
            for (Iterator i = items.iterator(); i.hasNext();) marks.add(param(i.next(), field));
            return column + ("inSet".equals(operator) ? " IN (" : " NOT IN (") + join(marks, ", ") + ")";
        }
        // The array holds operator names and their SQL symbols in pairs and is scanned two entries
        // at a time.
        String[] ops = { "equals", " = ", "notEqual", " <> ", "lessThan", " < ", "greaterThan", " > ",
                "lessOrEqual", " <= ", "greaterOrEqual", " >= " };
        for (int i = 0; i < ops.length; i += 2) {
            if (ops[i].equals(operator)) return column + ops[i + 1] + param(value, field);
        }
        if ("iEquals".equals(operator) || "iNotEqual".equals(operator)) {
            // The value is lowercased here and passed with no field, so toParameter does not see
            // the field's type.
            return "LOWER(" + column + ")" + ("iEquals".equals(operator) ? " = " : " <> ") + param(value.toString().toLowerCase(), null);
        }
        // text matches: contains, startsWith, endsWith, their "i" (case-insensitive) and "not" forms
        String match = operator == null ? "" : operator.replaceFirst("^(not|iNot|i)", "");
        if (!"Contains".equalsIgnoreCase(match) && !"StartsWith".equalsIgnoreCase(match) && !"EndsWith".equalsIgnoreCase(match)) {
            throw new Exception("Unsupported criteria operator: " + operator);
        }
        boolean insensitive = operator.startsWith("i");
        // The backslash is escaped first so that the escapes added for % and _ are not doubled:
        // "50%_off" becomes 50\%\_off.
        String pattern = value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        if (!"startsWith".equalsIgnoreCase(match)) pattern = "%" + pattern;
        // Contains "ab" gives "%ab%", startsWith gives "ab%", and endsWith gives "%ab".
        if (!"endsWith".equalsIgnoreCase(match)) pattern = pattern + "%";
        // For drivers that need it, numeric columns are cast to text before LIKE compares them.
        if (driver.castNumbersBeforeLikeCompare() && SQLDataSource.typeIsNumeric(field.getType())) column = "CAST(" + column + " AS TEXT)";
        if (insensitive) {
            column = "LOWER(" + column + ")";
            pattern = pattern.toLowerCase();
        }
        // notContains, iNotStartsWith and the other negated forms give NOT LIKE.
        boolean negated = operator.startsWith("not") || operator.startsWith("iNot");
        return column + (negated ? " NOT LIKE " : " LIKE ") + param(pattern, null);
    }

    private String param(Object value, DSField field) {
        // ds.toParameter converts the value for the field, and the returned "?" marks its place in
        // the SQL.
        values.add(ds.toParameter(value, field));
        return "?";
    }

    /**
     * The separator goes only between items, so [a, b, c] with " AND " gives "a AND b AND c", and
     * an empty list gives "".
     */
    static String join(List parts, String separator) {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = parts.iterator(); i.hasNext();) {
            sb.append(i.next());
            if (i.hasNext()) sb.append(separator);
        }
        return sb.toString();
    }
}

/*
 * Builds the join condition of a multi-table select. It first gathers the given data sources plus
 * those that the request's includeFrom definitions reach. Then, for each field whose foreignKey
 * names another gathered SQL data source, it adds an equality between the two columns. The
 * conditions are ANDed together; if there are none, it returns SQLWhereClause's always-true
 * placeholder, so the result can still be ANDed with other conditions.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.IncludeFromDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The join condition between the given data sources and the data sources their includeFrom
 * fields reach: for each field with a foreignKey ("otherDS.field") whose data source is among
 * them, "table.column = otherTable.otherColumn".
 */
public class SQLJoinWhereClause {
    private DSRequest request;
    private List dataSources;
    private boolean qualifyColumnNames;
    private boolean isSubSelect = false;

    public SQLJoinWhereClause(DSRequest request, List dataSources, boolean qualifyColumnNames) {
        this.request = request;
        this.dataSources = dataSources;
        this.qualifyColumnNames = qualifyColumnNames;
    }

    public void setIsSubSelect(boolean isSubSelect) { this.isSubSelect = isSubSelect; }

    public String getSQLString() {
        // A copy is taken, so the caller's list does not grow with the related data sources.
        List all = new ArrayList(dataSources);
        List includeFrom = request == null ? null : request.getIncludeFrom();
        for (Iterator i = includeFrom == null ? null : includeFrom.iterator(); i != null && i.hasNext();) {
            Object[] related = ((IncludeFromDefinition) i.next()).getDataSources();
            // Null entries and data sources already present are skipped, so each one is visited
            // once.
            for (int j = 0; j < related.length; j++) if (related[j] != null && !all.contains(related[j])) all.add(related[j]);
        }
        List conditions = new ArrayList();
        for (Iterator i = all.iterator(); i.hasNext();) {
            Object from = i.next();
            if (!(from instanceof SQLDataSource)) continue;
            SQLDataSource ds = (SQLDataSource) from;
            for (Iterator f = ds.getFieldNames().iterator(); f.hasNext();) {
                DSField field = ds.getField((String) f.next());
                String foreignKey = field.getForeignKey();
                if (foreignKey == null || foreignKey.indexOf('.') < 0) continue;
                // The key is split at the last dot: "order.customer.id" names data source
                // "order.customer" and field "id".
                String otherName = foreignKey.substring(0, foreignKey.lastIndexOf('.'));
                for (Iterator o = all.iterator(); o.hasNext();) {
                    Object to = o.next();
                    // A foreign key to a data source that was not gathered, or is not an SQL data
                    // source, adds no condition.
                    if (!(to instanceof SQLDataSource) || !otherName.equals(((SQLDataSource) to).getID())) continue;
                    SQLDataSource other = (SQLDataSource) to;
                    conditions.add(column(ds, field.getName()) + " = "
                            + column(other, foreignKey.substring(foreignKey.lastIndexOf('.') + 1)));
                }
            }
        }
        return conditions.isEmpty() ? SQLWhereClause.DEFAULT_POSITIVE_CLAUSE : SQLWhereClause.join(conditions, " AND ");
    }

    private String column(SQLDataSource ds, String fieldName) {
        String column = ds.getDriver().escapeColumnName(ds.getColumnName(fieldName));
        // With qualifyColumnNames, field customerId of table orders gives orders.customerId, with
        // both names escaped by the driver; this keeps columns unambiguous when two tables share a
        // column name.
        return qualifyColumnNames ? ds.getTable().getNameQuotedIfNecessary(ds) + "." + column : column;
    }
}

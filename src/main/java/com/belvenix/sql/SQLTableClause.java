/*
 * Produces the comma-separated FROM list of the given SQL data sources' tables, each escaped by
 * its driver and listed once.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The FROM list of the tables of the given SQL data sources.
 */
public class SQLTableClause {
    private List dataSources;
    private boolean isSubSelect = false;

    public SQLTableClause(DSRequest request, List dataSources) {
        this.dataSources = dataSources;
    }

    public void setIsSubSelect(boolean isSubSelect) { this.isSubSelect = isSubSelect; }

    public String getSQLString() {
        List tables = new ArrayList();
        for (Iterator i = dataSources.iterator(); i.hasNext();) {
            Object ds = i.next();
            // A data source that is not an SQL data source has no table and is skipped.
            if (!(ds instanceof SQLDataSource)) continue;
            String table = ((SQLDataSource) ds).getTable().getNameQuotedIfNecessary((SQLDataSource) ds);
            // Two data sources on one table give a single entry, e.g. "orders, customers" rather
            // than orders twice.
            if (!tables.contains(table)) tables.add(table);
        }
        return SQLWhereClause.join(tables, ", ");
    }
}

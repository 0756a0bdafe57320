package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The content of an ORDER BY clause (without the keyword) for a request's sortBy ("-name" for
 * descending), written with the output column names of the select list (the field names), so it
 * can order a derived table.
 */
public class SQLOrderClause {
    private DSRequest request;
    private List dataSources;
    private List sortBy;
    private List customValueFields;

    public SQLOrderClause(DSRequest request, List dataSources, boolean qualifyColumnNames, boolean useAliases) {
        this.request = request;
        this.dataSources = dataSources;
        this.sortBy = request == null ? null : request.getSortByFields();
    }

    public void setCustomValueFields(List customValueFields) { this.customValueFields = customValueFields; }

    public void setSortBy(List sortBy) { this.sortBy = sortBy; }

    public String getSQLString() throws Exception {
        // No sort list gives an empty string.
        if (sortBy == null) return "";
        // The quoting comes from the first data source's driver, so the list must be non-empty and
        // must start with an SQLDataSource.
        SQLDriver driver = ((SQLDataSource) dataSources.get(0)).getDriver();
        List parts = new ArrayList();
        for (Iterator i = sortBy.iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (name == null) continue;
            // Example: ["-date", "id"] gives the escaped form of "date DESC, id". Null entries are
            // skipped above.
            boolean descending = name.startsWith("-");
            if (descending) name = name.substring(1);
            parts.add(driver.escapeColumnName(name) + (descending ? " DESC" : ""));
        }
        return SQLWhereClause.join(parts, ", ");
    }

    public String toString() {
        return "SQLOrderClause" + sortBy;
    }
}

package com.belvenix.sql;

import java.util.Map;

/**
 * The table an SQLDataSource stores its records in: its name, its sequences (column name to
 * "__default" or an explicit sequence name) and whether its column names are quoted.
 */
public class SQLTable {
    private String name;
    private Map sequences;
    private boolean quoteColumnNames;

    public SQLTable(String name, Map sequences, boolean quoteColumnNames) {
        this.name = name;
        this.sequences = sequences;
        this.quoteColumnNames = quoteColumnNames;
    }

    public String getName() { return name; }
    public Map getSequences() { return sequences; }
    public boolean isQuoteColumnNames() { return quoteColumnNames; }

    /**
     * The table name goes through the driver's column-name escaping. The quoteColumnNames flag is
     * not read here.
     */
    public String getNameQuotedIfNecessary(SQLDataSource ds) {
        return ds.getDriver().escapeColumnName(name);
    }
}

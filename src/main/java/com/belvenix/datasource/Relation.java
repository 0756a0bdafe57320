package com.belvenix.datasource;

/**
 * A join between two DataSources; joinType 1 is an outer join.
 */
public class Relation {
    private DataSource fromDataSource;
    private DataSource toDataSource;
    /**
     * Only the value 1 has a meaning here: it marks an outer join.
     */
    private int joinType;

    public int getJoinType() { return joinType; }
    public DataSource getFromDataSource() { return fromDataSource; }
    public DataSource getToDataSource() { return toDataSource; }
}

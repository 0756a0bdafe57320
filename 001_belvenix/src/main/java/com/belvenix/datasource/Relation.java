package com.belvenix.datasource;

/**
 * A join between two DataSources; joinType 1 is an outer join.
 */
public class Relation {
    private DataSource fromDataSource;
    private DataSource toDataSource;
    private int joinType;

    public Relation(DataSource fromDataSource, DataSource toDataSource, int joinType) {
        this.fromDataSource = fromDataSource;
        this.toDataSource = toDataSource;
        this.joinType = joinType;
    }

    public int getJoinType() { return joinType; }
    public DataSource getFromDataSource() { return fromDataSource; }
    public DataSource getToDataSource() { return toDataSource; }
}

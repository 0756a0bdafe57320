package com.belvenix.sql;

/**
 * Which part of a statement {@link SQLDataSource#getSQLClause} returns.
 */
public enum SQLClauseType {
    /**
     * The only constant; it asks getSQLClause for the complete statement rather than a single
     * clause.
     */
    All
}

package com.belvenix.datasource;

/**
 * Summary (aggregate) functions; getFunctionName is the SQL function name.
 */
public enum SummaryFunctionType {
    SUM, AVG, MIN, MAX, COUNT, CONCAT;

    public String getFunctionName() {
        // The constant name is the SQL function name, so renaming a constant changes the SQL.
        return name();
    }

    /** The function of that name (any case), or null. */
    public static SummaryFunctionType forName(String name) {
        for (SummaryFunctionType type : values()) {
            // equalsIgnoreCase(null) is false, so a null name gives null.
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}

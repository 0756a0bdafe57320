package com.belvenix.datasource;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what the requests of one transaction share, such as the connection, under keys from
 * DataSource.getTransactionObjectKey.
 */
public class DSTransaction {
    private Map attributes = new HashMap();

    public Object getAttribute(Object key) {
        // Keys compare by equals, so equal key strings from different DataSources find the same
        // object.
        return attributes.get(key);
    }
}

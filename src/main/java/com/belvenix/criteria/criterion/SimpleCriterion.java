/*
 * Holds one field comparison for an AdvancedCriteria and turns it into the plain Map form that
 * DSRequest keeps as its criteria.
 */
package com.belvenix.criteria.criterion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Compares one field with a value, e.g. <code>new SimpleCriterion("expires", "lessThan", 5)</code>.
 */
public class SimpleCriterion extends Criterion {
    private String fieldName;
    private String operator;
    private Object value;

    public SimpleCriterion(String fieldName, String operator, Object value) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
    }

    public Map toMap() {
        // A LinkedHashMap keeps the keys in the order fieldName, operator, value; a null value is
        // still put under "value".
        Map map = new LinkedHashMap();
        map.put("fieldName", fieldName);
        map.put("operator", operator);
        map.put("value", value);
        return map;
    }
}

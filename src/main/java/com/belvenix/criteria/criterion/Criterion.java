package com.belvenix.criteria.criterion;

import java.util.Map;

/**
 * A criterion of an AdvancedCriteria. {@link #toMap()} gives its plain form:
 * <code>{fieldName, operator, value}</code> for a simple criterion,
 * <code>{_constructor: "AdvancedCriteria", operator, criteria: [...]}</code> for a nested one.
 */
public abstract class Criterion {
    /**
     * DSRequest.setCriteria stores this result in place of the object.
     */
    public abstract Map toMap();
}

package com.belvenix.criteria;

import com.belvenix.criteria.criterion.Criterion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Criteria combined by a logical operator; nestable. DSRequest keeps it in its plain form
 * ({@link #toMap()}): <code>{_constructor: "AdvancedCriteria", operator: "and", criteria:
 * [{fieldName, operator, value}, ...]}</code>.
 */
public class AdvancedCriteria extends Criterion {
    private DefaultOperators operator;
    private Criterion[] criteria;

    public AdvancedCriteria(DefaultOperators operator, Criterion... criteria) {
        this.operator = operator;
        this.criteria = criteria;
    }

    public Map toMap() {
        List list = new ArrayList();
        // Each nested criterion turns into its own Map, so nested AdvancedCriteria nest fully. No
        // criteria give an empty list.
        for (Criterion c : criteria) list.add(c.toMap());
        Map map = new LinkedHashMap();
        // LinkedHashMap keeps _constructor first in the plain form.
        map.put("_constructor", "AdvancedCriteria");
        map.put("operator", operator.getID());
        map.put("criteria", list);
        return map;
    }
}

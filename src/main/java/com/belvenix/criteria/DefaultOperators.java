package com.belvenix.criteria;

/**
 * Logical operators that combine the criteria of an {@link AdvancedCriteria}.
 */
public enum DefaultOperators {
    /**
     * The lowercase ids, not the constant names, go into the plain form's "operator".
     */
    And("and"), Or("or"), Not("not");

    private String id;

    DefaultOperators(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
}

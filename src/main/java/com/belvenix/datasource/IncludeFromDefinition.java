/*
 * Describes a field whose value comes from a field of another DataSource, parsed from an
 * "otherDS.field" string. The target DataSource is loaded on first use and cached. The included
 * field, the error check and the next link of an includeFrom chain are all resolved through that
 * cached DataSource.
 */
package com.belvenix.datasource;

/**
 * A field's <code>includeFrom="otherDS.field"</code>: the field's value comes from a field of a
 * related DataSource. If that field itself includes from a third DataSource, getTargetIncludeFrom
 * gives the next link of the chain.
 */
public class IncludeFromDefinition {
    private DataSource thisDataSource;
    private DSField thisField;
    private String dataSourceName;
    private String includedFieldName;
    private DataSource dataSource;

    public IncludeFromDefinition(DataSource thisDataSource, DSField thisField, String includeFrom) {
        this.thisDataSource = thisDataSource;
        this.thisField = thisField;
        // The split is at the last dot, so "a.b.field" gives DataSource "a.b" and field "field";
        // with no dot, or a dot at the start, both names stay null and isInError is true.
        int dot = includeFrom.lastIndexOf('.');
        if (dot > 0) {
            dataSourceName = includeFrom.substring(0, dot);
            includedFieldName = includeFrom.substring(dot + 1);
        }
    }

    public DataSource getDataSource() {
        try {
            // DataSourceManager.get gives an unpooled instance that is never freed; a failed load
            // returns null without caching anything, so the next call tries again.
            if (dataSource == null && dataSourceName != null) dataSource = DataSourceManager.get(dataSourceName);
        } catch (Exception e) {
            return null;
        }
        return dataSource;
    }

    public DSField getIncludedField() {
        return getDataSource() == null ? null : getDataSource().getField(includedFieldName);
    }

    public boolean isInError() {
        return getIncludedField() == null;
    }

    public IncludeFromDefinition getTargetIncludeFrom() {
        DSField included = getIncludedField();
        return included == null ? null : included.getIncludeFromDefinition(null);
    }

    public boolean isCriteria() { return false; }
    public boolean isSortBy() { return false; }
    public String getThisFieldName() { return thisField.getName(); }
    public DSField getThisField() { return thisField; }
    public DataSource getThisDataSource() { return thisDataSource; }
    public String getIncludedFieldName() { return includedFieldName; }
    public String getAlias() { return thisField.getProperty("relatedTableAlias"); }

    public DataSource[] getDataSources() {
        return new DataSource[] { thisDataSource, getDataSource() };
    }
}

/*
 * Builds the column list of a SQL SELECT for a DataSource fetch, and also collects the matching
 * GROUP BY expressions, both with and without column aliases. The constructors build a
 * field-to-column map (remapTable) from the data sources and narrow it to the request's summary
 * fields or output columns. getSQLString then walks that map, filters each field against the
 * request, and renders it through the driver's sqlOutTransform or a Velocity-evaluated custom
 * expression. After that it appends columns for includeFrom (joined) fields. getSQLString must run
 * before the group-by getters return anything, because it sets the state they read, and it may
 * also hand a list of CONCAT fields back to the request.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.SummaryFunctionType;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLSelectClause extends Base {
    private static Logger log = new Logger(SQLSelectClause.class.getName());

    /**
     * The first element is the primary data source: its operation binding, output columns and
     * table name (as the fallback qualifier) are the ones used.
     */
    private List dataSources;
    /**
     * Field name to column name; getSQLString emits one select entry per key that survives its
     * filters, so narrowing this map in the constructors narrows the SELECT.
     */
    private Map remapTable;

    /**
     * Filled only when more than one data source is given; with a single source it stays empty and
     * every lookup falls back to the first source's table name.
     */
    private Map column2TableMap = new HashMap();

    /**
     * When false, main-table columns are passed to the driver with a null table name; included
     * fields are still qualified with their related table or alias.
     */
    private boolean qualifyColumnNames = true;

    /**
     * Field names listed here are emitted even when flagged customSQL, both for main fields and
     * for includeFrom fields.
     */
    private List customValueFields = null;

    private DSRequest request;
    /**
     * Set only when getSQLString produced at least one GROUP BY entry; otherwise it stays null and
     * isGroupBy reports false.
     */
    private String groupByString = null;
    private String groupByWithAliasString = null;
    /**
     * True only when computeOutputColumns returned null; consolidated outputs are then not used to
     * skip fields.
     */
    private boolean ignoreOutputs = false;

    // List of fields having summary function configured.
    private List<String> summaryFunctionFields;

    /**
     * The request stays unset here, and getSQLString reads it, so a constructor taking a DSRequest
     * is needed before generating SQL.
     */
    public SQLSelectClause(List dataSources) {
        this.dataSources = dataSources;
        remapTable = SQLDataSource.getField2ColumnMap(dataSources);
        if (dataSources.size() > 1) {
            column2TableMap = SQLDataSource.getColumn2TableMap(dataSources);
        }
    }

    public SQLSelectClause(SQLDataSource ds) {
        this(DataTools.makeList(ds));
    }

    public SQLSelectClause(DSRequest request, SQLDataSource ds, boolean qualifyColumnNames) {
        this(request, DataTools.makeList(ds), qualifyColumnNames);
    }

    /**
     * The summary fields take priority over the output columns: with summary fields [total],
     * remapTable shrinks to the total entry alone, and the output columns are ignored.
     */
    public SQLSelectClause(DSRequest request, List dataSources, boolean qualifyColumnNames) {
        this(dataSources);
        this.request = request;
        // If this is an aggregation request, then remapTable contains only fields used
        // by summary functions.
        List summaryColumns = request.getSummaryFields();
        if (summaryColumns != null && !summaryColumns.isEmpty()) {
            remapTable = DataTools.subsetMap(remapTable, summaryColumns, true);
        } else {
            DataSource ds = (DataSource) dataSources.get(0);
            List outputColumns = ds.computeOutputColumns(request);
            // Recorded so that getSQLString does not filter by consolidated outputs when no output
            // column list could be computed.
            ignoreOutputs = outputColumns == null;
            if (outputColumns != null)
                remapTable = DataTools.subsetMap(remapTable, outputColumns, true);
        }
        // Assigned after the delegated constructor has run, so the default of true holds only
        // until this line.
        this.qualifyColumnNames = qualifyColumnNames;
    }

    /**
     * Unlike the constructor above, the output columns come from the caller, and ignoreOutputs
     * stays false even when outputColumns is null.
     */
    public SQLSelectClause(DSRequest request, List outputColumns, List dataSources, boolean qualifyColumnNames) {
        this(dataSources);
        this.request = request;
        // If this is an aggregation request, then remapTable contains only fields used
        // by summary functions.
        List summaryColumns = request.getSummaryFields();
        if (summaryColumns != null && !summaryColumns.isEmpty()) {
            remapTable = DataTools.subsetMap(remapTable, summaryColumns, true);
        } else if (outputColumns != null)
            remapTable = DataTools.subsetMap(remapTable, outputColumns, true);
        this.qualifyColumnNames = qualifyColumnNames;
    }

    public SQLSelectClause(DSRequest request, List outputColumns, SQLDataSource ds, boolean qualifyColumnNames) {
        this(request, outputColumns, DataTools.makeList(ds), qualifyColumnNames);
    }

    public List getCustomValueFields() {
        return customValueFields;
    }

    public void setCustomValueFields(List fields) {
        this.customValueFields = fields;
    }

    public String toString(SQLDriver driver) throws Exception {
        return getSQLString(driver);
    }

    /**
     * Uses the driver of the first data source, which the cast requires to be an SQLDataSource.
     */
    public String getSQLString() throws Exception {
        return getSQLString(((SQLDataSource) dataSources.get(0)).getDriver());
    }

    /**
     * Each remapTable entry is filtered against the request and rendered as a select item and,
     * when grouped, as GROUP BY entries. includeFrom columns are then appended, the group-by
     * strings are stored, and "*" is returned when no column was produced.
     */
    public String getSQLString(SQLDriver driver) throws Exception {
        String opType = request.getOperationType();
        String opId = request.getOperationId();

        DataSource ds = (DataSource) dataSources.get(0);
        Map opBinding = ds.getOperationBinding(opType, opId);

        boolean vanillaFetch = false;

        // A fetch counts as plain when it has no operation binding, is a summary request, or has a
        // binding that sets none of the seven custom clause properties; only plain fetches drop
        // fields carrying a tableName.
        if (opBinding == null || request.isSummary()) vanillaFetch = true;
        else {
            if (opBinding.get("customSQL") == null &&
                    opBinding.get("selectClause") == null &&
                    opBinding.get("tableClause") == null &&
                    opBinding.get("whereClause") == null &&
                    opBinding.get("groupClause") == null &&
                    opBinding.get("orderClause") == null &&
                    opBinding.get("valueClause") == null)
                vanillaFetch = true;
        }

        StringBuffer result = new StringBuffer();
        StringBuffer groupByResult = new StringBuffer();
        StringBuffer groupByWithAliasResult = new StringBuffer();

        Iterator e = remapTable.keySet().iterator();
        while (e.hasNext()) {
            String rsName = (String) e.next();

            boolean includeOnlyInGroupBy = false;

            // Fields outside the outputs (or dropped) are skipped, except on summary requests
            // where they are still needed for grouping.
            List<String> groupByList = request.getGroupBy();
            // With outputs [id, name], a field "status" is skipped, unless this is a summary
            // request grouping by status; status then goes only into GROUP BY and not into the
            // select list.
            if ((!ignoreOutputs && request.getConsolidatedOutputs() != null && !request.getConsolidatedOutputs().contains(rsName)) ||
                    (request.getDroppedFields() != null && request.getDroppedFields().contains(rsName))) {
                if (request.isSummary() && groupByList != null && groupByList.contains(rsName))
                    includeOnlyInGroupBy = true;
                else
                    continue;
            }

            String columnName = (String) remapTable.get(rsName);
            // Strips any qualifier so that the map lookup uses the bare name: "orders.total"
            // becomes "total", and "a.b.c" becomes "c".
            if (columnName != null && columnName.contains(".")) {
                columnName = columnName.substring(columnName.lastIndexOf(".")+1);
            }

            // The table comes from the join's column map, or else from the first data source's
            // quoted table name; a field's own tableName can still override it below.
            String tableName = qualifyColumnNames ? (String)column2TableMap.get(columnName) : null;
            if (tableName == null && qualifyColumnNames) {
                DataSource firstDS = (DataSource) dataSources.get(0);
                if (firstDS instanceof SQLDataSource)
                    tableName = ((SQLDataSource) firstDS).getTable().getNameQuotedIfNecessary((SQLDataSource) firstDS);
            }

            boolean skipCustomSQLCheck = false;
            if (customValueFields != null) {
                Iterator i = customValueFields.iterator();
                while (i.hasNext()) {
                    if (i.next().equals(rsName)) {
                        skipCustomSQLCheck = true;
                        break;
                    }
                }
            }

            // The first data source that defines the field decides whether it is excluded; if no
            // source defines it, field stays null and the column is emitted as a plain driver
            // column.
            boolean exclude = false;
            DSField field = null;
            int i = 0;
            while (i < dataSources.size()) {
                ds = (DataSource) dataSources.get(i);
                field = ds.getField(rsName);
                // if we don't have a field def, don't assume we should exclude
                if (field == null) {
                    i++;
                    continue;
                }

                // Fields included from another data source are left to addSQLForJoinedFields.
                if (field.getIncludeFromDefinition(request) != null) exclude = true;

                // exclude custom SQL fields
                else if (!skipCustomSQLCheck && field.getBoolean("customSQL")) exclude = true;

                    // exclude fields from another table on plain fetches
                else if (field.get("tableName") != null && vanillaFetch) exclude = true;

                    // don't return <inapplicable> fields.
                else if (field.isInapplicable()) exclude = true;

                else {
                    if (qualifyColumnNames && field.get("tableName") != null) tableName = field.get("tableName").toString();

                    // Binary columns are fetched only for a client download or encoded response,
                    // when includeBinaryFields is set, when the field is a requested output, or
                    // when it is a sort key of a paged request whose paging is not "none".
                    if (DataSource.simpleTypeInheritsFromBuiltInType(field.getType(), "binary")) {
                        boolean includeBinaryField = false;
                        if (request.isClientRequest() && (request.isDownload() || field.shouldEncodeInResponse())) {
                            includeBinaryField = true;
                        }
                        if (!includeBinaryField && (request.getIncludeBinaryFields())) {
                            includeBinaryField = true;
                        }
                        if (!includeBinaryField && (request.getConsolidatedOutputs() != null) && request.getConsolidatedOutputs().contains(rsName)) {
                            includeBinaryField = true;
                        }
                        List sortByFields = request.getSortByFields();
                        if (!includeBinaryField && sortByFields != null && !sortByFields.isEmpty()) {
                            for (int y = 0; y < sortByFields.size(); y++) {
                                String sortByField = (String) sortByFields.get(y);
                                // Descending sort keys carry a leading minus: "-photo" is compared
                                // as "photo".
                                if (sortByField.startsWith("-")) {
                                    sortByField = sortByField.substring(1);
                                }
                                if (sortByField.equals(rsName) && request.isPaged()) {
                                    Map operationBinding = request.getDataSource().getOperationBinding(request.getOperationType(), request.getOperationId());
                                    // The paging mode comes from the request data source's
                                    // operation binding, while the cast uses the data source that
                                    // defined the field.
                                    String paging = SQLDataSource.getPaging(request, operationBinding, (SQLDataSource)ds);
                                    if (!"none".equals(paging)) {
                                        includeBinaryField = true;
                                    }
                                }
                            }
                        }
                        if (!includeBinaryField) {
                            exclude = true;
                        }
                    }
                }

                break;
            }

            if (!exclude) {
                // A summary function such as SUM wraps the select expression only; GROUP BY
                // entries are always rendered without it.
                String functionName = null;
                // We support aggregation functionName on the field items..
                Map<String, SummaryFunctionType> summaryFunctionMap = request.getSummaryFunctions();
                if (summaryFunctionMap != null) {
                    if (summaryFunctionMap.containsKey(rsName)) {
                        functionName = summaryFunctionMap.get(rsName).getFunctionName();
                    }
                }

                // The separator is added only when this field will actually write to the select
                // list, so group-only fields leave no stray comma.
                if (!includeOnlyInGroupBy && result.length() != 0) result.append(", ");

                if (field != null && "relatedCount".equals(field.getProperty("type"))&& !includeOnlyInGroupBy) {
                    result.append(aggregationSubSelect(driver, columnName, rsName, tableName, field));
                } else if (field != null && (field.getProperty("customSelectExpression") != null || field.getProperty("customSQLExpression") != null)) {
                    if (!includeOnlyInGroupBy) {
                        result.append(customSQLExpression(field, functionName, true));
                    }

                    if (groupByList != null && groupByList.contains(rsName)){
                        if (groupByResult.length() != 0) groupByResult.append(", ");
                        groupByResult.append(customSQLExpression(field, functionName, false));

                        if (groupByWithAliasResult.length() != 0) groupByWithAliasResult.append(", ");
                        groupByWithAliasResult.append(customSQLExpression(field, functionName, true));
                    }

                } else { // normal stored DB field
                    // The select item gets the field name as its alias plus any function; the
                    // group-by forms use the same column and table with no function.
                    if (!includeOnlyInGroupBy) {
                        result.append(driver.sqlOutTransform(columnName, rsName, tableName, functionName, field));
                    }


                    if (groupByList != null && groupByList.contains(rsName)){
                        if (groupByResult.length() != 0) groupByResult.append(", ");
                        groupByResult.append(driver.sqlOutTransform(columnName, null, tableName, null));

                        if (groupByWithAliasResult.length() != 0) groupByWithAliasResult.append(", ");
                        groupByWithAliasResult.append(driver.sqlOutTransform(columnName, rsName, tableName, null));
                    }
                }
            }
        }

        // Joined fields always come after the main table's columns and share the same buffers, so
        // separators stay consistent.
        addSQLForJoinedFields(driver, result, groupByResult, groupByWithAliasResult);

        // Only a non-empty buffer overwrites the stored group-by strings, so isGroupBy stays false
        // for queries without grouping.
        if (groupByResult != null && groupByResult.length() > 0) {
            groupByString = groupByResult.toString();
            groupByWithAliasString = groupByWithAliasResult.toString();
        }

        if (summaryFunctionFields != null && !summaryFunctionFields.isEmpty()) {
            request.setSummaryFunctionFields(summaryFunctionFields);
        }

        if (result.length() == 0) {
            log.warning("SQLSelectClause is null or zero size, remap and conversions won't work!");
            return "*";
        }

        return result.toString();
    }

    /**
     * Appends one select item per usable includeFrom definition, resolving chained includes to
     * their final SQL target, and adds GROUP BY entries for included fields the request groups by.
     */
    private void addSQLForJoinedFields(SQLDriver driver, StringBuffer sbSelect,
                                       StringBuffer sbGroupBy, StringBuffer sbGroupByWithAlias) throws Exception {

        if (request.getIncludeFrom() == null || request.getIncludeFrom().size() == 0) return;

        Iterator i = request.getIncludeFrom().iterator();
        while (i.hasNext()) {

            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            if (incFrom.isInError()) {
                continue;
            }

            // Includes made only to support criteria or sorting are selected only when the request
            // asks for those fields.
            if ((incFrom.isCriteria() && !request.selectCriteriaFields()) ||
                    (incFrom.isSortBy() && !request.selectSortByFields())) {
                continue;
            }

            String thisFieldName = incFrom.getThisFieldName();
            DSField thisField = incFrom.getThisField();

            // A customSQL include is skipped unless its local field name appears in
            // customValueFields, mirroring the check made for main-table fields.
            if (thisField != null && thisField.getBoolean("customSQL")) {
                boolean skipField = true;
                if (customValueFields != null) {
                    Iterator j = customValueFields.iterator();
                    while (j.hasNext()) {
                        if (j.next().equals(thisFieldName)) {
                            skipField = false;
                            break;
                        }
                    }
                }
                if (skipField) continue;
            }

            IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
            // Follows targetIncludeFrom links while the current link's data source is SQL, so the
            // column and table used below belong to the last link reached.
            while (target != null && incFrom.getDataSource() instanceof SQLDataSource) {
                // follow the include chain to its final target
                incFrom = target;
                target = incFrom.getTargetIncludeFrom();
            }

            // A chain that ends in a non-SQL data source cannot be joined in SQL and is dropped.
            if (!(incFrom.getDataSource() instanceof SQLDataSource)) continue;

            // For non-summary requests, pull out the includeSummaryFunction field config from field
            // and build sub-select clause.
            if (!request.isSummary() && thisField != null && thisField.getProperty("includeSummaryFunction") != null) {
                addSubSelectForIncludeSummaryField(incFrom, driver, sbSelect);
                continue;
            }

            String fieldName = incFrom.getIncludedFieldName();
            String columnName = incFrom.getIncludedField().getNativeName();
            // The included field's native name is preferred, with the field name as the fallback.
            if (columnName == null) columnName = fieldName;

            SQLDataSource relatedDS = (SQLDataSource) incFrom.getDataSource();

            String tableName = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);

            // Use the alias as the table name if one is provided.
            String alias = incFrom.getAlias();
            // The alias replaces the table name so that the column refers to the aliased join, as
            // when one table is joined twice.
            if (alias != null) {
                tableName = alias;
            }

            // If this is an aggregation API, then include only summary fields that have been configured as
            // summary fields.
            if (request.isSummary() && !request.getSummaryFields().contains(thisFieldName)) {
                continue;
            }

            String functionName = null;
            // We support aggregation functionName on the field items..
            Map<String, SummaryFunctionType> summaryFunctionsMap = request.getSummaryFunctions();
            if (summaryFunctionsMap != null && summaryFunctionsMap.containsKey(thisFieldName)) {
                functionName = summaryFunctionsMap.get(thisFieldName).getFunctionName();
            }

            if (sbSelect.length() > 0) {
                sbSelect.append(", ");
            }

            // An included field with a custom expression is grouped by that expression, and the
            // continue skips the column-based GROUP BY below.
            if (thisField != null && (thisField.getProperty("customSelectExpression") != null || thisField.getProperty("customSQLExpression") != null)) {
                sbSelect.append(customSQLExpression(thisField, functionName, true));

                List<String> groupByList = request.getGroupBy();
                if (groupByList != null && groupByList.contains(thisFieldName)){
                    if (sbGroupBy.length() != 0) sbGroupBy.append(", ");
                    sbGroupBy.append(customSQLExpression(thisField, functionName, false));

                    if (sbGroupByWithAlias.length() != 0) sbGroupByWithAlias.append(", ");
                    sbGroupByWithAlias.append(customSQLExpression(thisField, functionName, true));
                }
                // its GROUP BY entry is made: the raw column below is not added
                continue;

            } else {
                // The select item is rendered by the related data source's driver, while the GROUP
                // BY entries below use the driver passed in.
                sbSelect.append(relatedDS.driver.sqlOutTransform(columnName, thisFieldName, tableName, functionName,
                    incFrom.getThisField()));
            }

            // A field without a custom expression is grouped by its column.
            List<String> groupByList = request.getGroupBy();
            if (groupByList != null && groupByList.contains(thisFieldName)){
                if (sbGroupBy.length() != 0) sbGroupBy.append(", ");
                sbGroupBy.append(driver.sqlOutTransform(columnName, null, tableName, null));

                if (sbGroupByWithAlias.length() != 0) sbGroupByWithAlias.append(", ");
                sbGroupByWithAlias.append(driver.sqlOutTransform(columnName, thisFieldName, tableName, null));
            }
        }
    }

    /**
     * Emits "(SELECT <function over column> FROM <included tables> WHERE <join condition>) AS
     * <escaped field name>" for an included field with includeSummaryFunction. For non-Oracle
     * CONCAT it either records the field for later handling or, during a concat fetch, selects the
     * raw column.
     */
    private void addSubSelectForIncludeSummaryField(IncludeFromDefinition incFrom, SQLDriver driver,
                                                    StringBuffer sbSelect) throws Exception {
        DSField thisField = incFrom.getThisField();
        String thisFieldName = thisField.getName();
        String fieldName = incFrom.getIncludedFieldName();
        String columnName = incFrom.getIncludedField().getNativeName();
        if (columnName == null) columnName = fieldName;

        SQLDataSource relatedDS = (SQLDataSource) incFrom.getDataSource();
        DataSource thisDS = (SQLDataSource) incFrom.getThisDataSource();

        String tableName = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);

        // get the function property
        String summaryFunction = thisField.getProperty("includeSummaryFunction");
        // FIRST in any letter case is mapped to MIN before the support check.
        if ("FIRST".equals(summaryFunction.toUpperCase())) {
            summaryFunction = "MIN";
        }

        // An unsupported function only logs a warning, and nothing is appended, not even a
        // separator.
        if (!thisDS.supportsSummaryFunction(summaryFunction)){
            log.warn("Function name: '" + summaryFunction + "' specified in summaryFunction attribute for field '" +
                     thisDS.getName() + "." + thisFieldName +
                     "' is not supported by this type of data source. Skipping.");
            return ;
        }

        StringBuffer subSelect = null;

        // Non-Oracle CONCAT fields are not aggregated in SQL: outside a concat fetch they are
        // listed in summaryFunctionFields, and getSQLString hands that list to the request;
        // streaming requests drop the field.
        if ("CONCAT".equalsIgnoreCase(summaryFunction) && !"ORACLE".equals(driver.getDBType().toUpperCase())) {
            // Outside a concat fetch, CONCAT fields are only recorded on the request here.
            if (!Boolean.TRUE.equals(request.getAttribute("_isConcatFetch"))) {
                if (request.shouldStreamResults()) {
                    log.warn("Field '" + thisDS.getName() + "." + thisFieldName + "' is configured to use " +
                             "'CONCAT' summaryFunction and  DSRequest.streamResults is enabled. Both these " +
                             "features are not allowed in same request. Field will be skipped.");
                    return;
                }
                if (summaryFunctionFields == null) {
                    summaryFunctionFields = new ArrayList<String>();
                }
                summaryFunctionFields.add(thisFieldName);
                return;
            }
            // During a concat fetch the related column is selected plainly, without a sub-select
            // or function, and is then aliased below.
            subSelect = new StringBuffer();
            subSelect.append(relatedDS.getDriver().sqlOutTransform(columnName, null, tableName, null, incFrom.getThisField()));
        }
        if (subSelect == null) {
            subSelect = new StringBuffer();
            subSelect.append("(SELECT ");
            subSelect.append(relatedDS.getDriver().sqlOutTransform(columnName, thisFieldName, tableName,
                                                                   summaryFunction, incFrom.getThisField()));

            // The FROM part covers the include's data sources, while the WHERE part is built from
            // this clause's own data sources to correlate the sub-select with the outer row.
            SQLTableClause tableClause = new SQLTableClause(request, Arrays.asList(incFrom.getDataSources()));
            tableClause.setIsSubSelect(true);
            subSelect.append(" FROM ");
            subSelect.append(tableClause.getSQLString());

            SQLJoinWhereClause whereClause = new SQLJoinWhereClause(request, dataSources, qualifyColumnNames);
            whereClause.setIsSubSelect(true);
            subSelect.append(" WHERE " + whereClause.getSQLString() + ")");
        }

        if (sbSelect.length() > 0) {
            sbSelect.append(", ");
        }
        sbSelect.append(subSelect.toString());
        // The alias is escaped by the driver, unlike the raw field names used as aliases in custom
        // expressions and relatedCount sub-selects.
        sbSelect.append(" AS " + driver.escapeColumnName(thisFieldName));
        return ;
    }

    /**
     * Null until a getSQLString call has produced GROUP BY entries.
     */
    public String getGroupByString() {
        return groupByString;
    }

    public String getGroupByWithAliasString() {
        return groupByWithAliasString;
    }

    public boolean isGroupBy() {
        return groupByString != null;
    }

    /**
     * True when more than one data source was supplied, which is the same condition that fills
     * column2TableMap.
     */
    public boolean isJoin() {
        return this.dataSources.size() > 1;
    }

    /**
     * With relatedTable "items", relatedColumn "orderId", localField "id" and tableName "orders",
     * this returns " (SELECT COUNT(*) FROM items WHERE <id of orders> = <orderId of items>) AS
     * <field name>", with each side rendered by the driver and a leading space.
     */
    protected String aggregationSubSelect(SQLDriver driver, String columnName, String rsName, String tableName,
                                        DSField field) throws Exception {
        String relatedTable = field.getProperty("relatedTable");
        String relatedColumn = field.getProperty("relatedColumn");
        String localField = field.getProperty("localField");
        // Builds: (SELECT COUNT(*) FROM relatedTable WHERE table.localField = relatedTable.relatedColumn) AS fieldName
        String subselect = " (SELECT ";
        subselect += "COUNT";
        subselect += "(";
        subselect += "*";
        subselect += ")"+ " FROM ";
        subselect += field.getProperty("relatedTable");
        subselect += " WHERE ";
        subselect += driver.sqlOutTransform(localField, localField, tableName);
        subselect += " = ";
        subselect += driver.sqlOutTransform(relatedColumn, relatedColumn, relatedTable);
        subselect += ") AS ";
        subselect += field.getName();
        return subselect;
    }

    /**
     * The shorthand form adds the alias and no summary function.
     */
    protected String customSQLExpression(DSField field) throws Exception {
        return customSQLExpression(field, null, true);
    }

    /**
     * customSelectExpression wins over customSQLExpression, and the text is run through Velocity
     * with the request's standard context, quoting by default. An expression "price * qty" with
     * function SUM and an alias becomes "SUM(price * qty) AS total".
     */
    protected String customSQLExpression(DSField field, String functionName, boolean addAlias) throws Exception {
        String expression = field.getProperty("customSelectExpression");
        if (expression == null) {
            expression = field.getProperty("customSQLExpression");
        }
        Map context = Velocity.getStandardContextMap(request);
        expression =
                Velocity.evaluateAsString(expression, context, "customSelectExpression", request.getDataSource(),
                        field.getBoolean("autoQuoteCustomExpressions", true));
        if (functionName!=null) {
            expression = functionName + "(" + expression + ")";
        }
        if (addAlias){
            expression += " AS ";
            expression += field.getName();
        }
        return expression;
    }

}

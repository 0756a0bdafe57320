package com.belvenix.datasource;

import com.belvenix.criteria.criterion.Criterion;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * A request to run one operation (fetch, add, update, remove, custom...) on a DataSource, built with
 * fluent setters and run server-side with {@link #execute()}:
 * <pre>
 * DSResponse r = new DSRequest("orders", "fetch").setCriteria(criteria).setSortBy("-name")
 *     .setStartRow(0).setEndRow(10).execute();
 * </pre>
 * Criteria are kept as a Map: simple criteria <code>{field: value}</code>, or an AdvancedCriteria
 * in its plain form <code>{_constructor: "AdvancedCriteria", operator, criteria: [...]}</code>.
 */
public class DSRequest {
    private static Logger log = new Logger(DSRequest.class.getName());

    public enum TimingLogType { START, END }

    /** The client request this DSRequest came from, if any; null for server-side requests. */
    public ServletRequest context;

    private String dataSourceName;
    private DataSource dataSource;
    private String operationType;
    private String operationId;
    private Map criteria;
    private Map values;
    private Map oldValues;
    private List<String> sortBy;
    private long startRow = 0;
    private long endRow = -1;
    private List<String> userRoles;
    private boolean clientRequest = false;
    private boolean streamResults = false;
    private Map attributes = new LinkedHashMap();
    private Map parameters = new HashMap();
    private DSTransaction dsTransaction;
    private DSRequest primaryDSRequest;
    private List<DSRequest> subRequests = new ArrayList<DSRequest>();
    private Map<String, Long> timings = new HashMap<String, Long>();

    public DSRequest() {
    }

    public DSRequest(String dataSourceName, String operationType) {
        this.dataSourceName = dataSourceName;
        this.operationType = operationType;
    }

    /**
     * Runs the request: borrows the DataSource from DataSourceManager, runs the operation and frees
     * the DataSource again.
     */
    public DSResponse execute() throws Exception {
        // A DataSource already set (e.g. by selectSingle) is used and is not freed here.
        if (dataSource != null) return dataSource.execute(this);
        DataSource ds = DataSourceManager.getDataSource(dataSourceName, this);
        if (ds == null) throw new Exception("No DataSource named '" + dataSourceName + "'");
        try {
            dataSource = ds;
            return ds.execute(this);
        } finally {
            // Cleared before freeing so this request keeps no reference to a pooled instance. This
            // also runs when the operation throws.
            dataSource = null;
            DataSourceManager.freeDataSource(ds);
        }
    }

    public String getDataSourceName() { return dataSourceName; }
    public DataSource getDataSource() { return dataSource; }
    void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }

    public String getOperationType() { return operationType; }
    public String getOperationId() { return operationId; }
    public DSRequest setOperationId(String operationId) {
        this.operationId = operationId;
        return this;
    }

    public Map getCriteria() { return criteria; }
    /** Takes a Map or an AdvancedCriteria (kept in its Map form). */
    public DSRequest setCriteria(Object criteria) {
        // Converted once here. Any other value that is not a Map throws ClassCastException.
        this.criteria = criteria instanceof Criterion ? ((Criterion) criteria).toMap() : (Map) criteria;
        return this;
    }

    /** The values; a fetch without values carries its criteria as its values. */
    public Map getValues() { return values == null && DataSource.isFetch(operationType) ? criteria : values; }
    public DSRequest setValues(Map values) {
        this.values = values;
        return this;
    }

    public Map getOldValues() { return oldValues; }

    /** Field names to sort by, a leading "-" for descending; null if unsorted. */
    public List<String> getSortByFields() { return sortBy; }
    /**
     * Joined without spaces, so "-name , id" comes back as "-name,id".
     */
    public String getSortBy() { return sortBy == null ? null : String.join(",", sortBy); }
    /** Takes a List of field names or a comma-separated String ("-name,id"). */
    public DSRequest setSortBy(Object sortBy) {
        // " -name , id " gives ["-name", "id"]. The list is fixed-size, and an empty string gives
        // [""].
        if (sortBy instanceof String) sortBy = Arrays.asList(((String) sortBy).trim().split("\\s*,\\s*"));
        this.sortBy = (List<String>) sortBy;
        return this;
    }

    public long getStartRow() { return startRow; }
    public DSRequest setStartRow(long startRow) {
        this.startRow = startRow;
        return this;
    }

    /** The row after the last one wanted; -1 for all rows. */
    public long getEndRow() { return endRow; }
    public DSRequest setEndRow(long endRow) {
        this.endRow = endRow;
        return this;
    }

    public boolean isPaged() { return endRow >= 0; }
    /**
     * startRow 20 and endRow 30 give 10; the result is 0 when unpaged.
     */
    public long getBatchSize() { return isPaged() ? endRow - startRow : 0; }

    public DSRequest setUserRoles(String... userRoles) {
        // A fixed-size list over the given array.
        this.userRoles = Arrays.asList(userRoles);
        return this;
    }

    /** The fields to return (null for all), from the operation binding's outputs. */
    public List getConsolidatedOutputs() {
        return dataSource == null ? null : dataSource.computeOutputColumns(this);
    }

    public List getDroppedFields() { return null; }
    public List getSummaryFields() { return null; }
    public Map<String, SummaryFunctionType> getSummaryFunctions() { return null; }
    public void setSummaryFunctionFields(List<String> fields) { setAttribute("summaryFunctionFields", fields); }
    public List<String> getGroupBy() { return null; }
    public boolean isSummary() { return getSummaryFunctions() != null || getGroupBy() != null; }

    /** The includeFrom definitions of the DataSource's fields, or null if it has none. */
    public List getIncludeFrom() {
        if (dataSource == null) return null;
        List result = new ArrayList();
        for (Object name : dataSource.getFieldNames()) {
            // getFieldNames lists only defined fields, so getField finds each one.
            IncludeFromDefinition def = dataSource.getField((String) name).getIncludeFromDefinition(this);
            if (def != null) result.add(def);
        }
        // null, not an empty list, when no field includes from elsewhere.
        return result.isEmpty() ? null : result;
    }

    public boolean selectCriteriaFields() { return false; }
    public boolean selectSortByFields() { return false; }
    public boolean getIncludeBinaryFields() { return false; }
    public boolean isClientRequest() { return clientRequest; }
    public boolean isDownload() { return "download".equals(operationType) || "downloadFile".equals(operationType); }
    public boolean shouldStreamResults() { return streamResults; }

    public DSTransaction getDsTransaction() { return dsTransaction; }

    public Object getAttribute(String name) { return attributes.get(name); }
    public void setAttribute(String name, Object value) { attributes.put(name, value); }
    /**
     * A snapshot, so setAttribute while iterating does not throw ConcurrentModificationException.
     * Names come in insertion order.
     */
    public Iterator getAttributeNames() { return new ArrayList(attributes.keySet()).iterator(); }

    public Object getParameter(String name) { return parameters.get(name); }
    public void setParameter(String name, Object value) { parameters.put(name, value); }

    /** Takes over the client context (the servlet request, user roles) of another request. */
    public void inheritClientContext(DSRequest other) {
        context = other.context;
        // The roles list is shared with the other request, not copied.
        userRoles = other.userRoles;
        clientRequest = other.clientRequest;
    }

    public void setPrimaryDSRequest(DSRequest primaryDSRequest) { this.primaryDSRequest = primaryDSRequest; }
    public void addSubRequest(DSRequest subRequest) { subRequests.add(subRequest); }

    /** Logs (at debug) how long the step named took, from its START to its END. */
    public void recordTimingData(String name, TimingLogType type) {
        if (type == TimingLogType.START) {
            // A second START for the same name restarts the clock, so nested steps need distinct
            // names.
            timings.put(name, System.nanoTime());
        } else {
            Long start = timings.remove(name);
            // An END without a START logs nothing. 2,500,000 ns is logged as "2500us".
            if (start != null) log.debug(name + " took " + (System.nanoTime() - start) / 1000 + "us");
        }
    }
}

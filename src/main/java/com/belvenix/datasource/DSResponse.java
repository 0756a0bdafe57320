package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The result of a DSRequest: status, data (a List of records, a single record Map, or a
 * StreamingResponseIterator), and for fetches the row range and total row count.
 */
public class DSResponse {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;

    private DataSource dataSource;
    private int status = STATUS_SUCCESS;
    private Object data;
    private long startRow = 0;
    /**
     * -1 until set, like totalRows.
     */
    private long endRow = -1;
    private long totalRows = -1;
    private Long affectedRows;
    private boolean bypassDataFilter = false;
    private Map streamingContext;
    private boolean hasNextRecord = false;

    public DSResponse(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setSuccess() { status = STATUS_SUCCESS; }
    public void setFailure() { status = STATUS_FAILURE; }
    /**
     * Any non-negative status counts as success, not only STATUS_SUCCESS.
     */
    public boolean isSuccess() { return status >= 0; }

    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    /** The data as a List (a single record becomes a one-element List; no data an empty one). */
    public List getDataList() {
        // The data List itself is returned, so changes reach the response. Other data gets a new
        // list.
        if (data instanceof List) return (List) data;
        List list = new ArrayList();
        if (data != null) list.add(data);
        return list;
    }

    /** The data if it is a record, else the first record of a List, or null. */
    public Map getDataMap() {
        if (data instanceof Map) return (Map) data;
        // The first element must be a Map, else ClassCastException.
        if (data instanceof List && !((List) data).isEmpty()) return (Map) ((List) data).get(0);
        return null;
    }

    public Object getRecord() {
        return getDataMap();
    }

    /** The number of rows the operation affected if set, else the number of records returned. */
    public long getRowCount() {
        // affectedRows wins even when data is set. A single record or other non-List data counts
        // as 1.
        if (affectedRows != null) return affectedRows;
        return getDataList().size();
    }

    public void setAffectedRows(long affectedRows) { this.affectedRows = affectedRows; }

    public long getStartRow() { return startRow; }
    public void setStartRow(long startRow) { this.startRow = startRow; }
    public long getEndRow() { return endRow; }
    public void setEndRow(long endRow) { this.endRow = endRow; }
    public long getTotalRows() { return totalRows; }
    public void setTotalRows(long totalRows) { this.totalRows = totalRows; }

    public void setBypassDataFilter(boolean bypassDataFilter) { this.bypassDataFilter = bypassDataFilter; }

    public Map getStreamingContext() { return streamingContext; }
    public void setStreamingContext(Map streamingContext) { this.streamingContext = streamingContext; }
    public boolean hasNextRecord() { return hasNextRecord; }
    public void _setHasNextRecord(boolean hasNextRecord) { this.hasNextRecord = hasNextRecord; }
}

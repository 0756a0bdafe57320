package com.belvenix.datasource;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterates over the records of a streamed fetch: reads the ResultSet from the response's streaming
 * context (already positioned on the first row, see DSResponse.hasNextRecord), one Map per row keyed
 * by column label, and closes the ResultSet and its Statement after the last row.
 */
public class StreamingResponseIterator implements Iterator {
    private DSResponse response;

    public StreamingResponseIterator(DSResponse response) {
        this.response = response;
    }

    public boolean hasNext() {
        // Reaching the end releases the ResultSet, so even a bare hasNext() loop never leaves it
        // open.
        if (response.hasNextRecord()) return true;
        close();
        return false;
    }

    public Object next() {
        // hasNext() has already closed everything when this throws.
        if (!hasNext()) throw new NoSuchElementException();
        ResultSet resultSet = (ResultSet) response.getStreamingContext().get("resultSet");
        try {
            ResultSetMetaData meta = resultSet.getMetaData();
            Map record = new LinkedHashMap();
            // JDBC columns are 1-based. Keys are labels, so SQL aliases become keys; a repeated
            // label keeps only its last column's value.
            for (int i = 1; i <= meta.getColumnCount(); i++) record.put(meta.getColumnLabel(i), resultSet.getObject(i));
            // endRow counts the rows handed out so far.
            response.setEndRow(response.getEndRow() + 1);
            // The cursor is advanced after reading, so it always sits one row ahead and
            // hasNextRecord tells whether a row is waiting.
            boolean more = resultSet.next();
            response._setHasNextRecord(more);
            if (!more) close();
            return record;
        } catch (SQLException e) {
            // Release the statement before rethrowing, so a failed read leaves nothing open.
            close();
            throw new RuntimeException(e);
        }
    }

    public void close() {
        // Set first, so hasNext() is false even when the ResultSet was already removed.
        response._setHasNextRecord(false);
        // Removing it makes a second close() return here and do nothing.
        ResultSet resultSet = (ResultSet) response.getStreamingContext().remove("resultSet");
        if (resultSet == null) return;
        try {
            // Fetched before closing, since JDBC methods on a closed ResultSet throw SQLException.
            Statement statement = resultSet.getStatement();
            resultSet.close();
            if (statement != null) statement.close();
        } catch (SQLException ignored) {
        }
    }
}

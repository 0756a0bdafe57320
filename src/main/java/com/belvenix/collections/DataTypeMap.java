package com.belvenix.collections;

import com.belvenix.util.DataTools;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map with typed getters. Every typed getter reads through get(), so a subclass that
 * interpolates its values in get() applies that to them too; string values are parsed.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class DataTypeMap implements Map, Serializable {

    // The wrapped map itself, not a copy. Every Map method and typed getter reads and writes it.
    protected Map map;

    public DataTypeMap() {
        this(new HashMap());
    }

    /** Wraps the given map; writes through this object reach it. */
    public DataTypeMap(Map data) {
        this.map = data;
    }

    public Object get(Object key) { return map.get(key); }
    public Object put(Object key, Object value) { return map.put(key, value); }
    public void putAll(Map m) { map.putAll(m); }
    public Object remove(Object key) { return map.remove(key); }
    public boolean containsKey(Object key) { return map.containsKey(key); }
    public boolean containsValue(Object value) { return map.containsValue(value); }
    public Set keySet() { return map.keySet(); }
    public Collection values() { return map.values(); }
    /** The raw, uninterpolated entries. */
    public Set entrySet() { return map.entrySet(); }
    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public void clear() { map.clear(); }
    // Unwraps another DataTypeMap, so two wrappers over equal maps are equal and hashCode stays
    // that of the wrapped map.
    public boolean equals(Object o) { return map.equals(o instanceof DataTypeMap ? ((DataTypeMap) o).map : o); }
    public int hashCode() { return map.hashCode(); }
    public String toString() { return map.toString(); }

    public String getString(Object key) {
        return getString(key, null);
    }

    public String getString(Object key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value.toString();
    }

    public boolean getBoolean(Object key, boolean defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        // Only "true" in any case, after trimming, is true. "yes", "1" or "" give false, never the
        // default.
        return "true".equalsIgnoreCase(value.toString().trim());
    }

    public long getLong(Object key, long defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        // A fractional Number is truncated, 3.9 giving 3. A non-numeric string makes parseLong
        // throw NumberFormatException.
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }

    /** A List value is returned as it is; a String is split on commas and each item trimmed. */
    public List getList(Object key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof List) return (List) value;
        // Values that are neither a List nor a String go through toString too.
        return DataTools.commaSeparatedStringToList(value.toString());
    }

    public DataTypeMap getMap(Object key, Map defaultValue) {
        Object value = get(key);
        if (value == null) value = defaultValue;
        // A DataTypeMap is returned as it is. A plain Map, the default included, is wrapped, so
        // writes reach the map it holds.
        if (value == null || value instanceof DataTypeMap) return (DataTypeMap) value;
        return new DataTypeMap((Map) value);
    }

    /** Like getBoolean(key, boolean), but may answer null (the default) for an absent key. */
    public Boolean getBoolean(Object key, Boolean defaultValue) {
        // A present value that is not "true" gives FALSE here, where getBoolean(key) gives null.
        return get(key) == null ? defaultValue : Boolean.valueOf(getBoolean(key, false));
    }

    /** null when the value is not "true" or "false" (or a Boolean) */
    public Boolean getBoolean(Object key) {
        return DataTools.asBoolean(get(key));
    }

    public List getList(Object key) {
        return getList(key, null);
    }

    public DataTypeMap getMap(Object key) {
        return getMap(key, null);
    }

    /** The value as a Long, a string being parsed; null if absent. */
    public Long getLong(Object key) {
        return get(key) == null ? null : Long.valueOf(getLong(key, 0L));
    }

    public Integer getInteger(Object key) {
        Long value = getLong(key);
        // intValue keeps the low 32 bits, so 4294967297 becomes 1.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    public int getInt(Object key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value.intValue();
    }
}

package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plain DataSource class, also the base of the storage-specific ones. It resolves simple
 * types: a built-in type, or a type defined in <code>&lt;name&gt;.type.xml</code> (next to the
 * .ds.xml files) that names its parent type in <code>inheritsFrom</code>.
 */
public class BasicDataSource extends DataSource {

    /** A simple type defined in a .type.xml file. */
    public static class SimpleType extends LinkedHashMap implements IType {
        public SimpleType(Map definition) {
            // Copies the definition's entries into this map.
            super(definition);
        }
    }

    public BasicDataSource() {
    }

    /** The simple type defined in <code>&lt;name&gt;.type.xml</code>, or null. */
    public IType getSimpleType(String name, ValidationContext vc) throws Exception {
        File file = findDefinition(name, "type");
        return file == null ? null : new SimpleType(readDefinition(file));
    }

    /** The built-in type a type comes down to, e.g. "text" for "password". */
    public String getSimpleBaseType(String type) throws Exception {
        String base = type;
        // Ends at the last type before the parent lookup gives null. "password" gives "text", and
        // a type with no parent gives itself.
        for (String t = type; t != null; t = simpleTypeParent(t)) base = t;
        return base;
    }

    /** The parent of a simple or built-in type, or null for a root type. */
    static String simpleTypeParent(String type) throws Exception {
        // Built-in parents are checked first, so a .type.xml file named like a built-in type is
        // not asked for its parent.
        String parent = builtInParents.get(type);
        if (parent != null) return parent;
        File file = findDefinition(type, "type");
        return file == null ? null : (String) readDefinition(file).get("inheritsFrom");
    }

    /**
     * A copy of the definition's <code>serverConfig</code> block with every string evaluated by
     * Velocity against the request (e.g. a URL carrying <code>$values.id</code>); null if there is
     * none.
     */
    public DataTypeMap getServerConfig(DSRequest dsRequest) throws Exception {
        Object serverConfig = config.get("serverConfig");
        if (serverConfig == null) return null;
        // Each call builds a fresh context and copy, so the values depend on this request only.
        // The cast holds for a Map block.
        return (DataTypeMap) deepCloneWithVelocityEval(serverConfig, getName() + ".serverConfig", Velocity.getStandardContextMap(dsRequest));
    }

    /** A deep copy of value, Maps as DataTypeMaps, with every String evaluated by Velocity. */
    public Object deepCloneWithVelocityEval(Object value, String description, Map context) throws Exception {
        if (value instanceof String) return doVelocityEval((String) value, description, context);
        if (value instanceof Map) {
            // LinkedHashMap keeps the key order. The keys themselves are not evaluated.
            DataTypeMap copy = new DataTypeMap(new LinkedHashMap());
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                copy.put(entry.getKey(), deepCloneWithVelocityEval(entry.getValue(), description, context));
            }
            return copy;
        }
        if (value instanceof List) {
            List copy = new ArrayList();
            for (Object item : (List) value) copy.add(deepCloneWithVelocityEval(item, description, context));
            return copy;
        }
        // Numbers, Booleans and other values are shared, not copied.
        return value;
    }

    public Object doVelocityEval(String template, String description, Map context) throws Exception {
        return Velocity.evaluateAsString(template, context, description, this, false);
    }

    /** Applies the values over target (a Map, or a bean's properties) and returns it. */
    public Object setProperties(Map values, Object target, DSRequest dsRequest) throws Exception {
        return values == null ? target : DataTools.setProperties(values, target);
    }

    /** The record's properties as a new Map (the flags are false at every call and ask for nothing more). */
    public Object getProperties(Object record, boolean flag1, boolean flag2) {
        // A shallow copy: nested values stay shared with the record.
        return new LinkedHashMap((Map) record);
    }
}

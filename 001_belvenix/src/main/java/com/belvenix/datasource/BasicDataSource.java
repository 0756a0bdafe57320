package com.belvenix.datasource;

import java.io.File;
import java.util.LinkedHashMap;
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
        for (String t = type; t != null; t = simpleTypeParent(t)) base = t;
        return base;
    }

    /** The parent of a simple or built-in type, or null for a root type. */
    static String simpleTypeParent(String type) throws Exception {
        String parent = builtInParents.get(type);
        if (parent != null) return parent;
        File file = findDefinition(type, "type");
        return file == null ? null : (String) readDefinition(file).get("inheritsFrom");
    }
}

package com.belvenix.util;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * Static helpers for maps, lists, strings and beans.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class DataTools {

    /** Puts every non-null entry of source into target, and returns target. */
    public static Map mapMerge(Map source, Map target) {
        // The keys are copied before iterating, so target may be the same map as source. A null
        // value never clears a value already in target.
        for (Iterator i = new ArrayList(source.keySet()).iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = source.get(key);
            if (value != null) target.put(key, value);
        }
        return target;
    }

    /** The entries whose keys are the prefix or start with "prefix.", keys kept whole. */
    public static Map getPrefixed(String prefix, Map source) {
        Map result = new HashMap();
        for (Iterator i = rawEntries(source); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = String.valueOf(entry.getKey());
            // For example, prefix "db" matches "db" and "db.url" but not "dbx". Keys are compared
            // by String.valueOf, so a null key counts as "null".
            if (key.equals(prefix) || key.startsWith(prefix + ".")) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /** The entries under "prefix.", with that prefix removed from their keys; a null prefix gives all entries. */
    public static Map getSubtreePrefixed(String prefix, Map source) {
        Map result = new HashMap();
        for (Iterator i = rawEntries(source); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = String.valueOf(entry.getKey());
            if (prefix == null) result.put(entry.getKey(), entry.getValue());
            else if (key.startsWith(prefix + ".")) result.put(key.substring(prefix.length() + 1), entry.getValue());
        }
        return result;
    }

    public static void clearSubtreePrefixed(String prefix, Map target) {
        for (Iterator i = new ArrayList(target.keySet()).iterator(); i.hasNext();) {
            Object key = i.next();
            // A key equal to the prefix itself is kept.
            if (String.valueOf(key).startsWith(prefix + ".")) target.remove(key);
        }
    }

    private static Iterator rawEntries(Map source) {
        // The lock is held only while copying. A Collections.synchronizedMap wrapper locks on
        // itself, so the copy is consistent, and iteration then runs on the copy.
        synchronized (source) {
            return new ArrayList(source.entrySet()).iterator();
        }
    }

    public static DataTypeMap buildMap(Object... keyValuePairs) {
        DataTypeMap map = new DataTypeMap();
        // With an odd count, the last key has no value and is dropped: ("a", 1, "b") gives {a=1}.
        // A repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) map.put(keyValuePairs[i], keyValuePairs[i + 1]);
        return map;
    }

    public static List buildList(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    /** Removes from map every key not in keysToKeep, and returns the removed entries. */
    public static Map divideMap(Map map, List keysToKeep) {
        Map removed = new HashMap();
        for (Iterator i = new ArrayList(map.keySet()).iterator(); i.hasNext();) {
            Object key = i.next();
            // Keys are iterated from a copy, so removing from map during the loop is allowed.
            if (!keysToKeep.contains(key)) removed.put(key, map.remove(key));
        }
        return removed;
    }

    /**
     * Sets each property of props on the bean, through its setter or, with directAssignToFields, its
     * public field, converting string values to the target type (with convertJSONStrings, a JSON
     * list or object string becomes a List or Map). Keys that match nothing are skipped.
     */
    public static void setProperties(Map props, Object bean, Map options) throws Exception {
        boolean assignFields = options != null && Boolean.TRUE.equals(options.get("directAssignToFields"));
        boolean convertJSON = options != null && Boolean.TRUE.equals(options.get("convertJSONStrings"));
        for (Iterator i = new ArrayList(props.keySet()).iterator(); i.hasNext();) {
            String name = String.valueOf(i.next());
            Object value = props.get(name);
            // The empty check must come first, because findSetter reads name.charAt(0). Dotted
            // keys never reach a setter or field.
            if (name.length() == 0 || name.indexOf('.') != -1) continue;
            Method setter = findSetter(bean.getClass(), name, value);
            if (setter != null) {
                // A matching setter is used even when directAssignToFields is on.
                setter.invoke(bean, convert(value, setter.getParameterTypes()[0], convertJSON));
                continue;
            }
            if (!assignFields) continue;
            try {
                Field field = bean.getClass().getField(name);
                // getField finds only public fields, inherited ones included. Static and final
                // fields are skipped.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.set(bean, convert(value, field.getType(), convertJSON));
            } catch (NoSuchFieldException e) {
                // not a property of this bean
            }
        }
    }

    // For example, "title" looks for setTitle. An overload whose parameter accepts the value's
    // class wins. Otherwise, including for a null value, the first found in getMethods order is
    // used, and that order is unspecified.
    private static Method findSetter(Class beanClass, String name, Object value) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method found = null;
        for (Method m : beanClass.getMethods()) {
            if (!m.getName().equals(setterName) || m.getParameterTypes().length != 1) continue;
            Class type = m.getParameterTypes()[0];
            if (value != null && type.isInstance(value)) return m;
            if (found == null) found = m;
        }
        return found;
    }

    private static Object convert(Object value, Class type, boolean convertJSON) throws Exception {
        // null is passed through unconverted, so a primitive parameter makes invoke throw
        // IllegalArgumentException.
        if (value == null || type.isInstance(value)) return value;
        String s = value.toString().trim();
        // Only String gets the untrimmed text. Every other type converts the trimmed text.
        if (type == String.class) return value.toString();
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(s);
        // Text that does not parse throws NumberFormatException. For example, "12.5" for an int.
        if (type == int.class || type == Integer.class) return Integer.valueOf(s);
        if (type == long.class || type == Long.class) return Long.valueOf(s);
        if (type == double.class || type == Double.class) return Double.valueOf(s);
        if (type == float.class || type == Float.class) return Float.valueOf(s);
        if (List.class.isAssignableFrom(type)) {
            if (convertJSON && s.startsWith("[")) return new ObjectMapper().readValue(s, List.class);
            // Without convertJSONStrings, "[a,b]" becomes ["[a", "b]"].
            return commaSeparatedStringToList(s);
        }
        if (Map.class.isAssignableFrom(type) && convertJSON && s.startsWith("{")) {
            return new ObjectMapper().readValue(s, Map.class);
        }
        // Anything still unconverted is returned unchanged. A setter or field of another type then
        // rejects it.
        return value;
    }

    public static boolean pathIsRelative(String path) {
        return !new File(path).isAbsolute();
    }

    public static boolean isContainerIOPath(String path) {
        return ISCFile.isUnresolvedContainer(path);
    }

    /** The resource's URL from the context class loader, else this class's loader; null if missing. */
    public static URL resourceFromClassLoader(String name) {
        URL url = null;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // The context class loader is tried first, and this class's own loader only when it finds
        // nothing.
        if (contextLoader != null) url = contextLoader.getResource(name);
        if (url == null) url = DataTools.class.getClassLoader().getResource(name);
        return url;
    }

    public static byte[] base64DecodeToBytes(String encoded) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped input decodes.
        return Base64.getMimeDecoder().decode(encoded);
    }

    /** The trimmed comma-separated items; null for null. */
    public static List<String> commaSeparatedStringToList(String text) {
        if (text == null) return null;
        List<String> list = new ArrayList<String>();
        for (String item : simpleSplit(text, ",")) {
            // Empty and blank items are dropped: " a,,b " gives [a, b], and "" gives an empty
            // list.
            if (item.trim().length() > 0) list.add(item.trim());
        }
        return list;
    }

    /** Splits on a literal (non-regex) delimiter. */
    public static List<String> simpleSplit(String text, String delimiter) {
        List<String> parts = new ArrayList<String>();
        if (text == null) return parts;
        int start = 0, end;
        while ((end = text.indexOf(delimiter, start)) != -1) {
            parts.add(text.substring(start, end));
            start = end + delimiter.length();
        }
        // The last piece is always added, so "a," gives ["a", ""] and "" gives [""]. A null text
        // gives an empty list.
        parts.add(text.substring(start));
        return parts;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** A locale from a name such as "en_US" or "de-DE"; null when the name is not a known locale. */
    public static Locale deriveLocaleFromName(String name) {
        if (name == null || name.trim().length() == 0) return null;
        // Underscores become hyphens, so "en_US" is read as the language tag "en-US".
        Locale locale = Locale.forLanguageTag(name.trim().replace('_', '-'));
        // Only locales the JVM lists as available are accepted.
        for (Locale known : Locale.getAvailableLocales()) {
            if (known.equals(locale)) return locale;
        }
        return null;
    }

    /** true for Boolean.TRUE or the String "true" */
    public static boolean getBoolean(Map map, String key) {
        Object value = map.get(key);
        // The match is exact, so "TRUE" as a String gives false.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    /** with a leading "/" and no trailing one */
    public static String makePathAppendable(String path) {
        if (!path.startsWith("/")) path = "/" + path;
        // "" and "/" both give "/", and "a/b/" gives "/a/b". Only one trailing slash is removed.
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    public static String mimeTypeForFileName(String fileName) {
        // .js and .css are fixed here because the JDK's file name map may not list them.
        if (fileName.endsWith(".js")) return "application/javascript";
        if (fileName.endsWith(".css")) return "text/css";
        String mimeType = java.net.URLConnection.getFileNameMap().getContentTypeFor(fileName);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    public static String prettyPrint(Object value) {
        try {
            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (Exception e) {
            // Serialization failures fall back to toString, so this never throws.
            return String.valueOf(value);
        }
    }

    /** a modifiable list */
    public static List arrayToList(Object[] array) {
        // Arrays.asList is fixed-size, and the copy lets callers add and remove.
        return new ArrayList(Arrays.asList(array));
    }

    /** A one-element List holding the object (a List is not split). */
    public static List makeList(Object object) {
        List list = new ArrayList();
        list.add(object);
        return list;
    }

    /** The entries of map whose keys are in keys, in map order (with keepNulls, null values too). */
    public static Map subsetMap(Map map, List keys, boolean keepNulls) {
        Map subset = new LinkedHashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // The order comes from map, not from keys.
            if (keys.contains(key) && (keepNulls || map.get(key) != null)) subset.put(key, map.get(key));
        }
        return subset;
    }

    /** The first (or only) key of the map, or null if it is empty. */
    public static Object getSingle(Map map) {
        // For an unordered map such as HashMap, which key is "first" is arbitrary.
        return map.isEmpty() ? null : map.keySet().iterator().next();
    }

    /** A Boolean, or "true"/"false" (any case), as a Boolean; null for anything else. */
    public static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // The text is trimmed and any case is allowed. Other text, such as "yes", gives null.
        if (value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "false".equalsIgnoreCase(value.toString().trim()))) {
            return Boolean.valueOf(value.toString().trim());
        }
        return null;
    }

    public static String base64DecodeToString(String encoded) {
        return new String(base64DecodeToBytes(encoded), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Copies props onto target: into it if it is a Map, else onto its bean properties. Returns target. */
    public static Object setProperties(Map props, Object target) throws Exception {
        // putAll copies null values and dotted keys too, unlike mapMerge and the bean path.
        if (target instanceof Map) ((Map) target).putAll(props);
        else setProperties(props, target, null);
        return target;
    }

    /** A List as it is; null as an empty list; anything else as a one-element list. */
    public static List makeListIfSingle(Object value) {
        if (value instanceof List) return (List) value;
        // value has static type Object, so even an array becomes a single element rather than
        // being spread.
        return value == null ? new ArrayList() : buildList(value);
    }
}

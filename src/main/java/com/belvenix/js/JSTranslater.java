/*
 * Converts Java values into JavaScript source text, and evaluates JavaScript back into Java
 * values. The toJS path recurses through maps and collections and hands types to typeToJS, which
 * feeds their config maps back into toJS; strings and unknown objects end in writeString. The
 * fromJS path evaluates in a fresh Rhino context per call and passes the result to toJava, which
 * recurses in the opposite direction.
 */
package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Translates between Java values and JavaScript source. Java to JS writes Strings, Numbers,
 * Booleans, Maps and Collections as literals; a Map holding "_constructor" is written as
 * isc.<_constructor>.create({...}), a DataSource or simple type as its client-side definition. JS to Java evaluates the source with Rhino (no Java access) and
 * turns arrays into Lists, objects into ordered Maps.
 */
public class JSTranslater {

    // writes toJS's output in strict JSON mode
    private static ObjectMapper mapper = new ObjectMapper();

    private static JSTranslater instance = new JSTranslater();

    /**
     * Set only by strictJSONMode; when true, toJS(Object) hands the whole value to Jackson, while
     * toJS(Object, Writer) ignores this flag.
     */
    boolean strictJSON = false;

    public static JSTranslater instance() {
        return instance;
    }

    public static JSTranslater get() {
        return new JSTranslater();
    }

    /**
     * A translater that writes strict JSON (toJS(Object) writes nothing else).
     */
    public JSTranslater strictJSONMode() {
        // Returns a new translater rather than switching this one, so the shared instance keeps
        // writing JS literals.
        JSTranslater translater = new JSTranslater();
        translater.strictJSON = true;
        return translater;
    }

    public String toJS(Object obj) throws IOException {
        if (strictJSON) return mapper.writeValueAsString(obj);
        StringWriter out = new StringWriter();
        toJS(obj, out);
        return out.toString();
    }

    /**
     * The order of checks matters: an IType that is also a Map goes to typeToJS, not the plain
     * object branch, and an object matching no branch is written as its quoted toString().
     */
    public void toJS(Object obj, Writer out) throws IOException {
        if (obj == null) {
            out.write("null");
        } else if (obj instanceof Number || obj instanceof Boolean) {
            out.write(obj.toString());
        } else if (obj instanceof IType) {
            typeToJS((IType) obj, out);
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            // Example: {_constructor=ListGrid, width=100, "a b"=x} becomes
            // isc.ListGrid.create({width:100,"a b":"x"}); the "_constructor" entry only picks the
            // wrapper and is skipped below.
            Object constructor = map.get("_constructor");
            if (constructor != null) out.write("isc." + constructor + ".create(");
            out.write("{");
            // The comma decision can't come from the iterator, because a skipped "_constructor"
            // entry may be first or last.
            boolean first = true;
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String key = String.valueOf(entry.getKey());
                if (key.equals("_constructor")) continue;
                if (!first) out.write(",");
                first = false;
                // Keys of letters, digits, '$' and '_' that don't start with a digit go out bare;
                // others, such as "" or "2x", are quoted.
                if (isJSIdentifier(key)) out.write(key);
                else writeString(key, out);
                out.write(":");
                toJS(entry.getValue(), out);
            }
            out.write("}");
            if (constructor != null) out.write(")");
        } else if (obj instanceof Collection) {
            out.write("[");
            for (Iterator i = ((Collection) obj).iterator(); i.hasNext();) {
                toJS(i.next(), out);
                if (i.hasNext()) out.write(",");
            }
            out.write("]");
        } else {
            writeString(obj.toString(), out);
        }
    }

    /** a double-quoted JS string literal on one line */
    void writeString(String s, Writer out) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.write("\\\""); break;
                case '\\': out.write("\\\\"); break;
                case '\n': out.write("\\n"); break;
                case '\r': out.write("\\r"); break;
                case '\t': out.write("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
            }
        }
        out.write('"');
    }

    /** the value of one JS expression (e.g. an object literal, or JSON) */
    public Object fromJS(String js) throws Exception {
        if (js == null || js.trim().length() == 0) return null;
        // The exit in finally releases the context on this thread even when evaluation throws.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initSafeStandardObjects();
            // The parentheses make a leading '{' parse as an object literal rather than a block,
            // and the newline before ')' stops a trailing // comment in js from swallowing the
            // closing parenthesis.
            return toJava(cx.evaluateString(scope, "(" + js + "\n)", "fromJS", 1, null));
        } finally {
            Context.exit();
        }
    }

    /** runs a JS file of top-level "var NAME = value;" statements: NAME -> value */
    public Object fromJSMap(Reader reader) throws Exception {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initSafeStandardObjects();
            cx.evaluateReader(scope, reader, "fromJSMap", 1, null);
            // The scope itself is converted, so the map holds the ids the scope reports after the
            // script has run, in that order.
            return toJava(scope);
        } finally {
            Context.exit();
        }
    }

    private static Object toJava(Object value) {
        // Arrays are tested before Scriptable because a NativeArray is also Scriptable and would
        // otherwise become a Map keyed by index.
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.getLength(); i++) list.add(toJava(array.get(i, array)));
            return list;
        } else if (value instanceof Scriptable) {
            Scriptable object = (Scriptable) value;
            Map map = new LinkedHashMap();
            Object[] ids = object.getIds();
            for (int i = 0; i < ids.length; i++) {
                String key = ids[i].toString();
                map.put(key, toJava(ScriptableObject.getProperty(object, key)));
            }
            return map;
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Rhino numbers arrive as doubles. Fractions, NaN and infinities stay Double, and
            // whole values take the smallest fit: 3.0 gives Integer 3, 3e10 gives Long
            // 30000000000, and 1.5 stays Double.
            if (d != Math.rint(d) || Double.isInfinite(d)) return Double.valueOf(d);
            if (d == (int) d) return Integer.valueOf((int) d);
            return Long.valueOf((long) d);
        } else if (value instanceof CharSequence) {
            return value.toString();
        } else if (value instanceof Undefined) {
            return null;
        }
        return value;
    }

    private static boolean isJSIdentifier(String s) {
        if (s.length() == 0 || !isJSIdentifierStart(s.charAt(0))) return false;
        for (int i = 1; i < s.length(); i++) {
            if (!isJSIdentifierPart(s.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isJSIdentifierStart(char c) {
        return Character.isLetter(c) || c == '$' || c == '_';
    }

    public static boolean isJSIdentifierPart(char c) {
        return isJSIdentifierStart(c) || Character.isDigit(c);
    }

    /** The locale the client-side definitions are written for. */
    protected Locale locale;

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Writes a DataSource as its client-side definition, the statement
     * isc.DataSource.create({...}); of its annotated config, and a simple type as
     * isc.SimpleType.create({...});.
     */
    void typeToJS(IType type, Writer out) throws IOException {
        boolean isDataSource = type instanceof DataSource;
        // A simple type is copied as a Map, so it must be one; a DataSource supplies its annotated
        // config instead.
        Map config = isDataSource ? ((DataSource) type).getAnnotatedConfig() : new LinkedHashMap((Map) type);
        out.write(isDataSource ? "isc.DataSource.create(" : "isc.SimpleType.create(");
        toJS(config, out);
        out.write(");");
    }
}

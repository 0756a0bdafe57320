package com.belvenix.js;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Translates between Java objects and JS / JSON text.
 */
public class JSTranslater {

    // JS literal syntax accepted on input: unquoted keys, single quotes, comments
    private static ObjectMapper mapper = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_COMMENTS, true);

    private static JSTranslater instance = new JSTranslater();

    boolean strictJSON = false;

    public static JSTranslater instance() {
        return instance;
    }

    /**
     * A translater that writes strict JSON (toJS(Object) writes nothing else).
     */
    public JSTranslater strictJSONMode() {
        JSTranslater translater = new JSTranslater();
        translater.strictJSON = true;
        return translater;
    }

    /**
     * Writes a value (Map, List, String, Number, Boolean, Date, bean, null) as JSON, which is also a
     * JS literal: a String becomes a quoted string literal on one line.
     */
    public String toJS(Object obj) throws IOException {
        return mapper.writeValueAsString(obj);
    }

    /**
     * Parses a JS object/array/value literal into Maps, Lists, Strings, Numbers and Booleans.
     * Blank text gives null.
     */
    public Object fromJS(String js) throws IOException {
        if (js == null || js.trim().length() == 0) return null;
        return mapper.readValue(js, Object.class);
    }
}

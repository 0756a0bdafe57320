package com.belvenix.js;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;

/** Writes Java objects (maps, lists, strings, numbers, booleans, null) as JS literals. */
public class JSTranslater {

    public void toJS(Object obj, Writer out) throws UnconvertableException, IOException {
        out.write(new ObjectMapper().writeValueAsString(obj));
    }
}

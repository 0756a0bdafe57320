package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/** An object that writes its own JSON. */
public interface IToJSON {
    void toJSON(Writer out, JSTranslater translater) throws UnconvertableException, IOException;
}

package com.belvenix.js;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;

/**
 * Checks JavaScript source for syntax errors by parsing it with Rhino.
 */
public class JSSyntaxScanner {

    /** throws an EvaluatorException naming fileName and the line of the first syntax error */
    public void scanJS(String source, String fileName) throws Exception {
        CompilerEnvirons env = new CompilerEnvirons();
        // ES6 so let, const and arrow functions parse; an older version would reject them.
        env.setLanguageVersion(Context.VERSION_ES6);
        // Numbering from 1 makes errors report the source's own line numbers.
        new Parser(env).parse(source, fileName, 1);
    }
}

package com.belvenix.rpc;

import com.belvenix.servlet.RequestContext;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the frame around a page sent in answer to a request made through a hidden iframe: once
 * the page has loaded, the frame runs the request's javascript callback.
 */
public class RPCManager {

    public static void writeIframePrefix(Writer out, Object rpcRequest, RequestContext context,
                                         String jsCallback) throws IOException
    {
        // The callback sits inside a double-quoted attribute, so &, " and < become entities. & is
        // replaced first so that the entities added after it are not escaped again.
        out.write("<HTML><BODY ONLOAD=\"" + jsCallback.replace("&", "&amp;").replace("\"", "&quot;")
                  .replace("<", "&lt;") + "\">\n");
    }

    public static void writeIframePostfix(Writer out) throws IOException {
        out.write("\n</BODY></HTML>\n");
    }
}

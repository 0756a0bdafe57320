package com.belvenix.velocity;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;

/**
 * Velocity templates (velocity-engine-core) with the standard request context.
 */
public class Velocity {
    /**
     * One engine shared by every evaluation, initialized once when the class loads.
     */
    private static VelocityEngine engine = new VelocityEngine();
    static {
        engine.init();
    }

    /**
     * A new (mutable) context for a request: dsRequest, dataSource, criteria, values, oldValues and
     * config.
     */
    public static Map getStandardContextMap(DSRequest dsRequest) {
        Map context = new HashMap();
        // config is always present, even without a request.
        context.put("config", Config.getGlobal());
        if (dsRequest != null) {
            context.put("dsRequest", dsRequest);
            context.put("dataSource", dsRequest.getDataSource());
            context.put("criteria", dsRequest.getCriteria());
            context.put("values", dsRequest.getValues());
            // Missing parts of the request are put as null entries.
            context.put("oldValues", dsRequest.getOldValues());
        }
        return context;
    }

    /** Evaluates a template with the context (either may be null; a null template gives null). */
    public static String evaluateAsString(String template, Map context) {
        return evaluateAsString(template, context, "template", null, false);
    }

    /**
     * Evaluates a template; with autoQuote, each String value inserted becomes an SQL string
     * literal (single-quoted, quotes doubled).
     */
    public static String evaluateAsString(String template, Map context, String name, DataSource ds, boolean autoQuote) {
        if (template == null) return null;
        // A copy, so #set in a template and the caller's map never change each other.
        VelocityContext velocityContext = new VelocityContext(context == null ? new HashMap() : new HashMap(context));
        if (autoQuote) {
            EventCartridge cartridge = new EventCartridge();
            cartridge.addReferenceInsertionEventHandler(new ReferenceInsertionEventHandler() {
                public Object referenceInsert(Context c, String reference, Object value) {
                    // For example, O'Brien is inserted as 'O''Brien'. Non-String values such as
                    // numbers are inserted unquoted.
                    return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : value;
                }
            });
            // The handler is attached to this context only, so the shared engine is unaffected.
            cartridge.attachToContext(velocityContext);
        }
        StringWriter out = new StringWriter();
        // name labels this template in Velocity's error messages.
        engine.evaluate(velocityContext, out, name, template);
        return out.toString();
    }
}

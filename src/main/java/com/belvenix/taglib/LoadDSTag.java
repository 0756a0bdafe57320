package com.belvenix.taglib;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.DeclarativeSecurity;
import com.belvenix.datasource.IType;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Tag that writes the JS definitions of the DataSources named in ID, a comma-separated list, into
 * the page, or virtualizes the tag.
 */
public class LoadDSTag extends VirtualTag {

    /**
     * doStartTag - writes out the JS for the DataSources named by ID,
     * or virtualizes the tag.
     */
    public int doStartTag() throws JspException
    {
        init();

        try {
            // ID is checked before virtualize, so both paths require it.
            if (ID == null)
                throw new JspException("DataSource ID not set in tag - " +
                                        "unable to proceed.");

            if (virtualize)
                return virtualizeTag("ds", ID);

            outputJS(ID, loadParents.booleanValue(), pageContext, locale, mockMode.booleanValue(), log);
        } catch (Throwable e) {
            log.error("Exception while attempting to process a loadDS tag.", e);
            // Any failure, including a missing ID, is logged and rethrown with the full stack
            // trace as the message.
            throw new JspException(DataTools.getStackTrace(e));
        }
        return SKIP_BODY;
    }

    public static void outputJS(String ID, boolean loadParents, PageContext pageContext,
            String localeName, Logger log) throws Exception {
        outputJS(ID, loadParents, pageContext, localeName, false, log);
    }

    public static void outputJS(String ID, boolean loadParents, PageContext pageContext,
                                String localeName, boolean mockMode, Logger log) throws Exception {
        // split the comma-separated datasource name list
        Map<String,DataSource> processed = new HashMap<String,DataSource>();
        // For example, "a, b" gives "a" and "b" after trimming. processed is shared across the
        // whole list, so a DataSource named twice, or used as a common parent, is written only
        // once.
        String[] multipleIDs = ID.split(",");
        for (int i=0;i<multipleIDs.length;i++){
            outputDSAsJS(multipleIDs[i].trim(), loadParents, pageContext, localeName, mockMode, log, processed);
        }
    }

    // this method handles inheritance
    public static void outputDSAsJS(String dsName, boolean loadParents, PageContext pageContext, String localeName, Logger log, Map<String,DataSource> processed) throws Exception {
        outputDSAsJS(dsName, loadParents, pageContext, localeName, false, log, processed);
    }

    // this method handles inheritance
    public static void outputDSAsJS(String dsName, boolean loadParents, PageContext pageContext, String localeName, boolean mockMode, Logger log, Map<String,DataSource> processed) throws Exception {
        if (processed.containsKey(dsName)) return;

        DataSource ds = null;

        ds = DataSourceManager.getDataSource(dsName, new DSRequest());

        // A name that is not a DataSource is tried as a simple type before failing.
        if (ds == null) {
            // not a DataSource - see if it's a simple type
            BasicDataSource bds = new BasicDataSource();
            ValidationContext vc = new ValidationContext();
            IType simpleType = bds.getSimpleType(dsName, vc);
            // vc is freed as soon as the lookup ends, and simpleType is used after that.
            vc.freeResources();
            if (simpleType != null) {
                printObjectAsJS(pageContext, localeName, log, simpleType);
                 return;
            }
            throw new JspException("Unable to load DataSource for ID: " + dsName);
        }

        try {
            if (loadParents) {
                // check for inheritance
                String inheritsFrom = (String) ds.getConfig().get("inheritsFrom");
                if (inheritsFrom != null) {
                    // Parents are written before the child, so a parent's JS comes before the
                    // DataSource that inherits from it.
                    outputDSAsJS(inheritsFrom, loadParents, pageContext, localeName, mockMode, log, processed);
                }
            }

            // clone the config before applying the security annotations
            ds._cloneConfigForSecurityAnnotations();

            // annotate the fields according to declarative security for this request
            DeclarativeSecurity.annotateDataSourceFields(ds, pageContext.getRequest());

            if (mockMode) {
                ds.getAnnotatedConfig().put("mockMode", Boolean.valueOf(true));
            }

            // Write out the JS
            printObjectAsJS(pageContext, localeName, log, ds);
        } finally {
            // ds is freed after writing, or when writing fails. Its entry in processed serves only
            // as a seen-marker for containsKey.
            DataSourceManager.free(ds);
        }

        // Track what's been processed
        processed.put(dsName, ds);
    }

    private static void printObjectAsJS(PageContext pageContext, String localeName, Logger log, IType obj) throws UnconvertableException, IOException {
        JSTranslater jstran = JSTranslater.get();

        // Derive the locale to use for the translation
        Locale locale = null;
        // A missing or invalid locale name falls back to the request's locale.
        if (localeName != null) {
            locale = DataTools.deriveLocaleFromName(localeName);
            if (locale == null)
                log.warn("Locale name " + localeName + " is not " +
                          "valid - ignoring");
        }
        if (locale == null)
            locale = pageContext.getRequest().getLocale();

        jstran.setLocale(locale);
        jstran.toJS(obj, pageContext.getOut());
    }

    public String ID = null;

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getID() {
        return ID;
    }

    public void setName(String name) {
        this.ID = name;
    }

    public String getName() {
        return ID;
    }

    public String serverType = null;

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerType() {
        return serverType;
    }

    public String tableName = null;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String dbName = null;

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }

    public String locale = null;

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * If a DataSource has an "inheritsFrom" property, which causes
     * some of its properties to be inherited from parent DataSources,
     * failure to load all necessary parent dataSources is a common error.
     * <P>
     * Setting loadParents="true" causes SmartClient to recursively 
     * find parent DataSources to declare.
     * <P>
     * Enabling this property has no effect on DataSources that do not
     * use inheritance.
     */
    public Boolean loadParents = new Boolean(false);

    /**
     * Boolean.valueOf enables this only for "true", ignoring case.
     */
    public void setLoadParents(String loadParents) {
        this.loadParents = Boolean.valueOf(loadParents);
    }

    public String getLoadParents() {
        return loadParents.toString();
    }

    /**
     * If true, the output DataSources have mockMode set in their config.
     */
    public Boolean mockMode = new Boolean(false);

    public void setMockMode(String mockMode) {
        this.mockMode = Boolean.valueOf(mockMode);
    }

    public String getMockMode() {
        return mockMode.toString();
    }
}

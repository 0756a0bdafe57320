package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A DataSource: a named set of fields with operations (fetch, add, update, remove...) on some
 * storage. Definitions are <code>&lt;ID&gt;.ds.xml</code> files in the directories listed in
 * <code>project.datasources</code> (comma-separated); {@link #forName} reads one and builds the
 * class its <code>serverType</code> names. {@link #execute} dispatches a DSRequest to the
 * executeX method of its operation type, which subclasses implement.
 */
public abstract class DataSource implements IType {
    private static Logger log = new Logger(DataSource.class.getName());

    public enum DSInheritanceMode { FULL, NONE }

    /** serverType -> class; classes are loaded by name, as the storage modules build separately. */
    private static Map<String, String> serverTypes = new HashMap<String, String>();
    static {
        // A definition without serverType becomes a BasicDataSource. A serverType not listed here
        // makes forName throw.
        serverTypes.put("sql", "com.belvenix.sql.SQLDataSource");
        serverTypes.put("rest", "com.belvenix.datasource.RESTDataSource");
    }

    private static AtomicLong instanceCounter = new AtomicLong();

    protected Map config;
    protected Map annotatedConfig;
    protected Map<String, DSField> fields = new LinkedHashMap<String, DSField>();
    protected List primaryKeys = new ArrayList();
    private Set inheritedFields = new HashSet();
    private File definitionFile;
    private long definitionLastModified;
    private String instanceId;
    private Thread thread;
    boolean pooled = false;

    /**
     * Builds and initialises the DataSource defined in <code>&lt;name&gt;.ds.xml</code>; null if
     * there is no such file.
     */
    public static DataSource forName(String name, DSRequest dsRequest, boolean isSchemaless) throws Exception {
        File file = findDefinition(name, "ds");
        if (file == null) return null;
        // Read before parsing, so a change made while reading still makes isStale true later.
        long lastModified = file.lastModified();
        Map definition = readDefinition(file);
        String serverType = (String) definition.get("serverType");
        String className = serverType == null ? BasicDataSource.class.getName() : serverTypes.get(serverType);
        if (className == null) throw new Exception("DataSource '" + name + "' has unknown serverType '" + serverType + "'");
        DataSource ds = (DataSource) Reflection.instantiateClass(className);
        ds.definitionFile = file;
        ds.definitionLastModified = lastModified;
        ds.init(definition, dsRequest);
        return ds;
    }

    /** The file <code>&lt;name&gt;.&lt;type&gt;.xml</code> in the configured directories, or null. */
    static File findDefinition(String name, String type) {
        String dirs = Config.getGlobal().getString("project.datasources");
        if (dirs == null) return null;
        // The first directory holding the file wins. Spaces around the commas are trimmed.
        for (String dir : dirs.split(",")) {
            File file = new File(dir.trim(), name + "." + type + ".xml");
            if (file.isFile()) return file;
        }
        return null;
    }

    static Map readDefinition(File file) throws Exception {
        // Read as UTF-8 whatever the platform default. The reader is closed even if parsing fails.
        Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            return (Map) XML.typed(XML.toDSRecords(reader, new ValidationContext()));
        } finally {
            reader.close();
        }
    }

    /**
     * Takes the definition: fields (with those of the <code>inheritsFrom</code> parent first) and
     * primary keys.
     */
    public void init(Map config, DSRequest dsRequest) throws Exception {
        this.config = config;
        // The counter spans all DataSources, e.g. "orders#3", so ids stay distinct across reloads.
        instanceId = getName() + "#" + instanceCounter.incrementAndGet();
        String parent = (String) config.get("inheritsFrom");
        if (parent != null) {
            File parentFile = findDefinition(parent, "ds");
            if (parentFile == null) throw new Exception("DataSource '" + getName() + "' inherits from unknown DataSource '" + parent + "'");
            // Only the parent's own fields are read. The parent's inheritsFrom is not followed
            // here.
            addFields(readDefinition(parentFile).get("fields"), true);
        }
        // Own fields come after the parent's. One with an inherited name replaces it and keeps its
        // position in the LinkedHashMap.
        addFields(config.get("fields"), false);
    }

    private void addFields(Object definitions, boolean inherited) {
        if (!(definitions instanceof List)) return;
        for (Object definition : (List) definitions) {
            DSField field = new DSField((Map) definition, this);
            DSField previous = fields.put(field.getName(), field);
            // A redefined key field is removed first, so it appears at most once, at the end if it
            // is still a key.
            if (previous != null && previous.isPrimaryKey()) primaryKeys.remove(field.getName());
            if (field.isPrimaryKey()) primaryKeys.add(field.getName());
            // A field redefined locally stops counting as inherited.
            if (inherited) inheritedFields.add(field.getName());
            else inheritedFields.remove(field.getName());
        }
    }

    /** Runs the request's operation through executeFetch/Add/Update/Remove/Custom/Replace/Download. */
    public DSResponse execute(DSRequest dsRequest) throws Exception {
        // A DataSource already set on the request is kept; only an unset one becomes this.
        if (dsRequest.getDataSource() == null) dsRequest.setDataSource(this);
        String op = dsRequest.getOperationType();
        if (isFetch(op)) return executeFetch(dsRequest);
        if (isAdd(op)) return executeAdd(dsRequest);
        if (isUpdate(op)) return executeUpdate(dsRequest);
        if (isRemove(op)) return executeRemove(dsRequest);
        // Only the exact name "replace" is matched; it has no alias.
        if ("replace".equals(op)) return executeReplace(dsRequest);
        // Download is checked after the standard operations. Any other name goes to executeCustom.
        if (dsRequest.isDownload()) return executeDownload(dsRequest);
        return executeCustom(dsRequest);
    }

    public DSResponse executeFetch(DSRequest dsRequest) throws Exception { return unsupported(dsRequest); }
    public DSResponse executeAdd(DSRequest dsRequest) throws Exception { return unsupported(dsRequest); }
    public DSResponse executeUpdate(DSRequest dsRequest) throws Exception { return unsupported(dsRequest); }
    public DSResponse executeRemove(DSRequest dsRequest) throws Exception { return unsupported(dsRequest); }
    public DSResponse executeCustom(DSRequest dsRequest) throws Exception { return unsupported(dsRequest); }
    public DSResponse executeReplace(DSRequest dsRequest) throws Exception { return unsupported(dsRequest); }
    public DSResponse executeDownload(DSRequest dsRequest) throws Exception { return unsupported(dsRequest); }

    private DSResponse unsupported(DSRequest dsRequest) throws Exception {
        throw new Exception("DataSource '" + getName() + "' does not support operation '" + dsRequest.getOperationType() + "'");
    }

    /**
     * "select", "insert" and "delete" are aliases of fetch, add and remove.
     */
    public static boolean isFetch(String operationType) { return "fetch".equals(operationType) || "select".equals(operationType); }
    public static boolean isAdd(String operationType) { return "add".equals(operationType) || "insert".equals(operationType); }
    public static boolean isUpdate(String operationType) { return "update".equals(operationType); }
    public static boolean isRemove(String operationType) { return "remove".equals(operationType) || "delete".equals(operationType); }

    /** Built-in type -> the built-in type it inherits from. */
    static Map<String, String> builtInParents = new HashMap<String, String>();
    static {
        // Pairs of child and parent: "localeCurrency" goes to "float", "creatorTimestamp" to
        // "datetime".
        String[] pairs = { "sequence", "integer", "localeInt", "integer", "decimal", "float", "localeFloat", "float",
            "localeCurrency", "float", "enum", "text", "password", "text", "link", "text", "image", "text",
            "ntext", "text", "creator", "text", "modifier", "text", "imageFile", "binary",
            "creatorTimestamp", "datetime", "modifierTimestamp", "datetime" };
        for (int i = 0; i < pairs.length; i += 2) builtInParents.put(pairs[i], pairs[i + 1]);
    }

    /** True if type is builtInType or inherits from it among the built-in types; false for null. */
    public static boolean simpleTypeInheritsFromBuiltInType(String type, String builtInType) {
        // Every type counts as inheriting from itself. ("password", "text") is true, ("text",
        // "password") false.
        for (String t = type; t != null; t = builtInParents.get(t)) {
            if (t.equals(builtInType)) return true;
        }
        return false;
    }

    /** Like simpleTypeInheritsFromBuiltInType, following simple types (.type.xml) first. */
    public boolean simpleTypeInheritsFrom(String type, String baseType) throws Exception {
        // Unlike the static version, a .type.xml parent is followed too, so a custom type can
        // reach a built-in one.
        for (String t = type; t != null; t = BasicDataSource.simpleTypeParent(t)) {
            if (t.equals(baseType)) return true;
        }
        return false;
    }

    public String getID() { return config == null ? null : (String) config.get("ID"); }
    public String getName() { return getID(); }
    public String getInstanceId() { return instanceId; }

    /** The definition as read from the .ds.xml file. */
    public Map getConfig() { return config; }

    /** The per-request copy made by _cloneConfigForSecurityAnnotations, else the definition. */
    public Map getAnnotatedConfig() { return annotatedConfig != null ? annotatedConfig : config; }

    /** Copies the definition (and its fields) so annotations do not change the shared one. */
    public void _cloneConfigForSecurityAnnotations() {
        // A shallow copy. Each field Map is copied one level deeper, and other nested values stay
        // shared.
        annotatedConfig = new LinkedHashMap(config);
        if (config.get("fields") instanceof List) {
            List copy = new ArrayList();
            for (Object field : (List) config.get("fields")) copy.add(new LinkedHashMap((Map) field));
            annotatedConfig.put("fields", copy);
        }
    }

    public DSField getField(String name) { return fields.get(name); }
    public List getFieldNames() { return new ArrayList(fields.keySet()); }
    public List getPrimaryKeys() { return new ArrayList(primaryKeys); }

    public boolean isPureInherited(DSField field) { return inheritedFields.contains(field.getName()); }
    public DSInheritanceMode getInheritanceMode() {
        // Only the exact "none" gives NONE. An absent or any other value gives FULL.
        return "none".equals(config.get("inheritanceMode")) ? DSInheritanceMode.NONE : DSInheritanceMode.FULL;
    }

    /** The operationBinding of that operationType and operationId, or null. */
    public Map getOperationBinding(String operationType, String operationId) {
        Object bindings = config.get("operationBindings");
        if (!(bindings instanceof List)) return null;
        for (Object b : (List) bindings) {
            Map binding = (Map) b;
            // A null operationId matches only a binding without one, and the first match in list
            // order wins. A null operationType matches nothing.
            if (operationType != null && operationType.equals(binding.get("operationType"))
                && (operationId == null ? binding.get("operationId") == null : operationId.equals(binding.get("operationId"))))
                return binding;
        }
        return null;
    }

    public Map getOperationBinding(DSRequest dsRequest) {
        return getOperationBinding(dsRequest.getOperationType(), dsRequest.getOperationId());
    }

    /** The operation binding's outputs (comma-separated), or null for all fields. */
    public List computeOutputColumns(DSRequest dsRequest) {
        Map binding = getOperationBinding(dsRequest);
        String outputs = binding == null ? null : (String) binding.get("outputs");
        // "id, name" gives ["id", "name"], copied into an ArrayList so callers may change it.
        return outputs == null ? null : new ArrayList(Arrays.asList(outputs.trim().split("\\s*,\\s*")));
    }

    public boolean supportsSummaryFunction(String functionName) {
        // Any name that SummaryFunctionType.forName recognises.
        return SummaryFunctionType.forName(functionName) != null;
    }

    /** Key of the objects (e.g. the connection) this DataSource keeps in a DSTransaction. */
    public Object getTransactionObjectKey(boolean forConnection) {
        Object db = config.get("dbName");
        // DataSources with the same dbName share one key, and so one connection. dbName "main"
        // gives "_transactionObject_main_connection".
        return "_transactionObject_" + (db != null ? db : getName()) + (forConnection ? "_connection" : "");
    }

    /** The first record whose field has that value (a copy), or null. */
    public Map selectSingle(String fieldName, Object value) throws Exception {
        Map criteria = new HashMap();
        criteria.put(fieldName, value);
        DSRequest dsRequest = new DSRequest(getName(), "fetch").setCriteria(criteria);
        // Set so execute runs on this instance rather than borrowing one from DataSourceManager.
        dsRequest.setDataSource(this);
        Map record = execute(dsRequest).getDataMap();
        // A copy, so changes by the caller do not reach the response data.
        return record == null ? null : new LinkedHashMap(record);
    }

    /** True once the .ds.xml file changed after this instance was read from it. */
    public boolean isStale() {
        // Any difference counts, an older time too. A deleted file reports 0 and so counts as
        // stale.
        return definitionFile != null && definitionFile.lastModified() != definitionLastModified;
    }

    public void activateOnThread(Thread thread) { this.thread = thread; }
    public void passivate() { thread = null; }

    /** Drops per-request state; subclasses also release what they hold for a request. */
    public void clearState() { annotatedConfig = null; }
}

package com.belvenix.assembly;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.IInstanceSingleton;
import com.belvenix.interfaces.IObfuscator;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSSyntaxScanner;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.util.ISCSystem;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.io.output.TeeOutputStream;

/**
 * Instances hold per-build state (virtualPath, assemblyData, debugMode, components), so one
 * instance should run one configure/assemble pair at a time. staticInstance() hands out a new
 * instance rather than sharing this one.
 */
public class FileAssembler extends Base implements IAssembly, IInstanceSingleton{

    private static Logger log = new Logger(FileAssembler.class.getName());

    private static boolean canObfuscate = InterfaceProvider.exists("IObfuscator");
    private static boolean canCompress = InterfaceProvider.exists("ICompression");

    /**
     * Copied into the front of each file's token list by getStripTokens; main replaces this list
     * when -s is given in devenv.
     */
    private static List stripTokenDefaults = config.getList("fileAssembly.stripTokenDefaults", new ArrayList());

    /**
     * Public and mutable: main overwrites it from -w, and every source path in this class is
     * resolved as webRoot + "/" + fileName.
     */
    public static String webRoot = config.getPath("webRoot");

    private static boolean devenv = config.getBoolean("devenv", false);
    private static String devMode = config.getString("devMode", "dev");

    /**
     * Appended to every file's strip token list in getStripTokens, after the configured tokens, so
     * a per-file stripTokens map cannot switch these off.
     */
    private static List devStripTokens = config.getList("devStripTokens", new ArrayList());

    public static boolean forceObfuscation = false;
    public static boolean sourceMode = false;
    private static List prodStripTokens = new ArrayList();

    static {
        // prod mode always forces obfuscation and strips the dev tokens
        if ("prod".equals(devMode)) {
            try {
                forceObfuscation = true;
                String project = config.getString("project");
                String subproject = config.getString("dev.branch");
                // In prod mode this refers to the same list object as devStripTokens, so those
                // tokens reach getStripTokens twice; the second removal pass finds nothing left to
                // remove.
                prodStripTokens = devStripTokens;
                log.warn("FileAssembler operating in 'prod' mode.  Forcing obfuscation on and writing cache to $webRoot/isomorphicCache_prod");
                log.info("Using stripTokensfor project: " + project + ", subproject: " + subproject + ": "
                        + prodStripTokens.toString());
            } catch (Exception e) {
                // Rethrown as an Error so that a failed prod setup stops class initialization
                // instead of leaving a half-configured assembler.
                throw new Error("Error setting up 'prod' mode: " + e.getMessage());
            }
        }
    }

    /**
     * Syntax scanning of freshly stripped component files is on by default only in devenv, and is
     * applied in getStrippedFile when the caller also asks for it.
     */
    private boolean syntaxScanComponentFiles = config.getBoolean("FileAssembler.syntaxScanComponentFiles", devenv);


    /**
     * Null means loadFileAssembly discovers the default config file and then stores it here; once
     * non-null, the list is treated as explicit on later loads.
     */
    public List configFiles = null;
    /**
     * Null means getCacheDir derives the path from webRoot and the mode suffix; main sets it from
     * -o.
     */
    public String cacheDir = null;

    // Whether the cache dir should be kept in memory (ram://) rather than on disk
    private boolean assembleInMemory = config.getBoolean("FileAssembler.assembleInMemory", false);

    public void setAssembleInMemory(boolean assembleInMemory) {
        this.assembleInMemory = assembleInMemory;
    }
    /**
     * Returns "-build" in prod mode and "" otherwise; getCacheDir appends it, so a prod build
     * writes to a cache directory separate from the dev one.
     */
    public static String getModeSuffix() {
        // prod mode writes its output to a separate cache dir
        if (devMode.equals("prod")) {
            return "-build";
        } else {
            return "";
        }
    }

    /**
     * When true, loadFileAssembly returns the map from the first successful load; otherwise it
     * rebuilds the map on every call, so entries put in by registerAssemblyData last only until
     * the next load.
     */
    public boolean cacheAssemblyInstructions = false;
    /**
     * Insertion-ordered map of virtual path to assembly data, built by loadFileAssembly and
     * returned by reference to callers who may change it.
     */
    public Map assemblyInstructions;
    /**
     * These four fields are the current build's state: configure() sets the first three and
     * assemble() fills components.
     */
    String virtualPath;
    Map assemblyData;
    boolean debugMode;
    List components;

    /**
     * Merges every config file, in list order, into a fresh LinkedMap; for a key present in more
     * than one file, the later file's entry is merged over the earlier one.
     */
    public Map loadFileAssembly() throws Exception {
        if (cacheAssemblyInstructions) {
            if (assemblyInstructions != null) return assemblyInstructions;
        }


        boolean haveExplicitConfigFiles = false;
        // On the first call this discovers the default config; on later calls configFiles is
        // already set, so the branch is skipped and the project overlay below is not appended a
        // second time.
        if (configFiles == null) {

            configFiles = new ArrayList();

            String xmlConfig = webRoot + "/isomorphicConfig/fileAssembly.xml";
            String jsConfig = webRoot + "/isomorphicConfig/fileAssembly.js";

            // The XML config is preferred; the JS file is tried only when no XML file exists, and
            // a missing pair is fatal.
            String configFile = checkConfigFile(xmlConfig);
            if (configFile == null) configFile = checkConfigFile(jsConfig);

            if (configFile == null) {
                throw new Exception("Can't find default fileAssembly file.  I tried: " + xmlConfig + " and " + jsConfig);
            }

            configFiles.add(configFile);
        } else {
            // assume that if we have explicit configFiles set, they handle project-specific stuff if needed.
            haveExplicitConfigFiles = true;
        }

        // Check the project config - if present we load it.
        // This will be merged on top of what's in the "normal" fileAssembly file
        // Don't do this check if explicit config files were passed in as we assume this is fully
        // configured
        if (!haveExplicitConfigFiles && config.getBoolean("devenv", false)) {
            // The project overlay is looked up only in devenv and only when the config list was
            // discovered here, and it is merged last so its entries win.
            String xmlProjectConfig = webRoot + "/isomorphicConfig/fileAssembly-project.xml";
            String jsProjectConfig = webRoot + "/isomorphicConfig/fileAssembly-project.js";

            String projectConfigFile = checkConfigFile(xmlProjectConfig);
            if (projectConfigFile == null) projectConfigFile = checkConfigFile(jsProjectConfig);

            if (projectConfigFile != null) {
                configFiles.add(projectConfigFile);
            }
        }

        // LinkedMap keeps insertion order, which is the order main walks when assembling every
        // registered path.
        assemblyInstructions = new LinkedMap();

        Iterator i = configFiles.iterator();
        while (i.hasNext()) {
            String configFile = (String) i.next();
            // A .js config is parsed as a data map and merged whole; an XML config contributes
            // only its "assemblies" child, and an XML file without one adds nothing.
            if (configFile.endsWith(".js")) {
                // this handles .js-type configs
                DataTools.mapMerge(DataStructCache.getSingleDataMap(configFile), assemblyInstructions);

            } else {
                // rest of code assumes XML config
                Map fa = (Map) XML.toDSRecords(configFile, true);

                if (fa != null && fa.get("assemblies") != null) {
                    DataTools.mapMerge((Map) fa.get("assemblies"), assemblyInstructions);
                }
            }
            log.info("read config file: " + configFile);
        }

        return assemblyInstructions;
    }

    /**
     * Load failures are swallowed here and replaced by a minimal map with stripping and
     * compression off, so virtual XML assembly can still run without a config file.
     */
    public Map getVirtualXMLInstructions() throws Exception {
        Map data = null;
        try {
            data = loadFileAssembly();
        } catch (Exception e) {
        }

        if (data == null) {
            log.info("Couldn't load fileAssembly instructions, switching to basic mode");
            // fall back to very basic assembly (go off basic properties but don't bother
            // stripping tokens).  This fallback is only used for virtual XML.
            data = new HashMap();
            data.put("jsStripping", "none");
            data.put("compress", "false");
            return data;
        }
        // The "virtualXML" entry holds the shared instructions for virtual components; an empty
        // map is returned when the config has none.
        if (data.containsKey("virtualXML")) {
            return (Map) data.get("virtualXML");
        }
        return new HashMap();
    }

    /**
     * Unwraps an "assemblies" wrapper when the loaded map has one, so callers get the virtual-path
     * map whichever config format produced it.
     */
    public Map getAssemblyInstructions() throws Exception {
        Map data = loadFileAssembly();
        if (data.containsKey("assemblies")) {
            data = (Map) data.get("assemblies");
        }

        return data;
    }

    /**
     * The path is derived once per instance, but the directory check runs on every call, so a
     * cache directory deleted between calls is recreated; mkdir creates only the last level.
     */
    public String getCacheDir() throws Exception {

        // the cacheDir is either set explicitly or auto-initialized once per instance.
        // When running in container IO mode (or assembling in memory) the cache lives under ram://
        if (cacheDir == null) {
            cacheDir = webRoot + "/isomorphicCache" + getModeSuffix();

            if (ISCFile.inContainerIOMode() || assembleInMemory) {
                cacheDir = "ram://" + cacheDir;
            }
        }
        ISCFile file = ISCFile.newInstance(cacheDir);
        if (!file.isDirectory()) file.mkdir();

        return file.getPath();
    }

    /**
     * The "xml" subdirectory of the cache, created on demand like the cache directory itself.
     */
    public String getXMLCacheDir() throws Exception {
        ISCFile xmlDir = ISCFile.newInstance(getCacheDir() + "/xml");
        if (!xmlDir.isDirectory()) xmlDir.mkdir();
        return xmlDir.getPath();
    }

    public boolean pathIsRegistered(String virtualPath) throws Exception {
        return getAssemblyInstructions().containsKey(virtualPath);
    }

    /**
     * Register assembly instructions for the specified virtualPath.
     */
    public void registerAssemblyData(String virtualPath, Map assemblyData) throws Exception {
        // Writes into the map returned by getAssemblyInstructions; the entry stays visible only
        // while that map is not rebuilt, as noted on cacheAssemblyInstructions.
        getAssemblyInstructions().put(virtualPath, assemblyData);
    }

    public Map getAssemblyData(String virtualPath) throws Exception {

        return (Map) getAssemblyInstructions().get(virtualPath);
    }

    /**
     * Maps "ds" and "type" to the datasources location, "app" to apps and "ui" to ui; other types
     * pass a null location to the lookup. A file that cannot be found raises an exception.
     */
    public String fileNameForType(String type, String name) throws Exception {
        String location = null;
        if (type.equals("ds") || type.equals("type")) {
            location = "datasources";
        } else if (type.equals("app")) {
            location = "apps";
        } else if (type.equals("ui")) {
            location = "ui";
        }
        String fileName = DataStructCache.getInstanceFile(name, location, type);

        if (fileName == null) {
            throw new Exception("can't locate file for component type: " + type + " with name: " + name);
        }

        // use the location of web.xml as the location of webRoot for this application, so that
        // filenames end up relative to the context root for this app
        String webXmlPath = ISCFile.newInstance(webRoot + "/WEB-INF/web.xml").getCanonicalPath();
        // For example a canonical path "/srv/app/WEB-INF/web.xml" gives "/srv/app", and a found
        // file "/srv/app/ds/x.ds.xml" then comes back as "/ds/x.ds.xml"; the found file name must
        // begin with that root.
        String computedWebRoot = webXmlPath.substring(0, webXmlPath.length() - "/WEB-INF/web.xml".length());
        // return the filename relative to the discovered webRoot for the app
        fileName = ISCFile.canonicalizePath(fileName.substring(computedWebRoot.length()));

        return fileName;
    }

    /**
     * We know where these types get assembled, so this generates the necessary config hierarchy
     * and calls assembly
     */
    public String assembleVirtualComponent(String type, String name) throws Exception {

        // Builds one-component assembly data for an XML file, datasource, app or ui and assembles
        // it under a "/virtualXML/... .js" path; this replaces the instance's configured state.
        log.debug("assembleVirtualComponent type: " + type + " name: " + name);

        if (type.equals("xmlFile")) {
            // Relative xmlFile names are resolved against webRoot; names of the other types are
            // located through fileNameForType, and any other type is rejected.
            if (!new File(name).isAbsolute()) {
                name = webRoot + "/" + name;
            }
        } else if (type.equals("ds") || type.equals("app") || type.equals("ui")) {
            name = fileNameForType(type, name);
        } else {
            throw new Exception("Virtual type '" + type + "' is not supported.");
        }

        name = ISCFile.canonicalizePath(name);

        // A name under webRoot is made relative to it, both for the virtual path and for the
        // component's fileName, because FileComponent resolves file names against webRoot.
        String virtualPath = name;
        // keep the output path relative to webRoot
        if (name.startsWith(webRoot)) {
            virtualPath = virtualPath.substring(webRoot.length());
            name = virtualPath;
        }

        // The virtual path is the component path under "/virtualXML" with ".js" added, so
        // makeComponentObjects sees a .js target for an .xml source.
        virtualPath = "/virtualXML" + DataTools.makePathAppendable(virtualPath) + ".js";
        log.debug("Derived virtualPath: " + virtualPath);

        // create an assemblyData instance, preloaded with the virtualXML instructions
        // and the component info for the "real" file we're processing.
        Map assemblyData = new HashMap();

        List components = new ArrayList();
        assemblyData.put("components", components);

        // The component combines the shared virtual XML instructions with type "xmlFile" and the
        // file name, and makeComponent therefore builds an XMLFileComponent from it.
        Map component = DataTools.mapMerge(getVirtualXMLInstructions(),
                DataTools.buildMap("type", "xmlFile", "fileName", name));

        components.add(component);

        // configure must come before assemble, which reads virtualPath, assemblyData and debugMode
        // from the fields set here.
        configure(virtualPath, assemblyData, FileAssembler.config.getBoolean("debug", false));

        return assemble();
    }

    public String assembleFile(String virtualPath) throws Exception {
        return assembleFile(virtualPath, FileAssembler.config.getBoolean("debug", false));
    }

    /**
     * Returns null, without touching the cache, when the virtual path has no registered assembly
     * data.
     */
    public String assembleFile(String virtualPath, boolean debug) throws Exception {
        Map assemblyData = getAssemblyData(virtualPath);
        if (assemblyData == null) return null;

        configure(virtualPath, assemblyData, debug);
        return assemble();
    }

    // --------------------------------------------------------------------------------------
    //
    // instance methods
    //
    // --------------------------------------------------------------------------------------


    public IObfuscator obfuscator = null;

    /**
     * Returns a new instance on every call rather than this one.
     */
    public Object staticInstance() throws Exception {
        return new FileAssembler();
    }

    public FileAssembler() {

        try {
            if (canObfuscate) {
                obfuscator = (IObfuscator) InterfaceProvider.load("IObfuscator");
            }
        } catch (Exception e) {
            log.fatal("Configuration error - unable to load IObfuscator interface", e);
            throw new Error(e.toString());
        }
    }

    public Map getAssemblyConfig() throws Exception {
        return loadFileAssembly();
    }

    /**
     * Returns the keys of the loaded map as is, without the "assemblies" unwrapping that
     * getAssemblyInstructions applies.
     */
    public List getRegisteredURLs() throws Exception {
        return new ArrayList(loadFileAssembly().keySet());
    }

    public FileAssembler(String virtualPath, Map assemblyData, boolean debugMode) {
        this();
        configure(virtualPath, assemblyData, debugMode);
    }

    /**
     * Stores the arguments without validation; assemble() later fails if assemblyData lacks a
     * "components" list.
     */
    public void configure(String virtualPath, Map assemblyData, boolean debugMode) {
        this.virtualPath = virtualPath;
        this.assemblyData = assemblyData;
        this.debugMode = debugMode;
    }

    /**
     * Rebuilds the cache file for the configured virtual path when any component is newer than it,
     * writing the plain file and, if enabled, a gzip copy in one pass; it returns the canonical
     * output path either way.
     */
    public String assemble() throws Exception {

        log.info("Processing dynamically assembled file " + virtualPath);

        // Compression needs the per-file "compress" flag, the compression module and the global
        // servlet.compress setting; if either of the last two is missing it is turned off with a
        // log entry.
        boolean compress = DataTools.getBoolean(assemblyData, "compress");
        if (compress && !canCompress) {
            log.error("Compression is enabled for: " + virtualPath + ", but compression module is not present - unable to compress.");
            compress = false;
        }
        if (compress && !config.getBoolean("servlet.compress", false)) {
            log.warn("Compression is enabled for: " + virtualPath +
                    ", but compression is globally disabled via servlet.compress: false in server.properties");
            compress = false;
        }
        // The output lives at cacheDir + "/" + virtualPath, and its parent directories are created
        // here before any stream is opened.
        String assembledFileName = ISCFile.canonicalizePath(getCacheDir() + '/' + virtualPath);
        ISCFile assembledFile = ISCFile.newInstance(assembledFileName);
        log.debug("Assembled file name: " + assembledFileName);
        ISCFile parentDir = ISCFile.newInstance(assembledFile.getParent());
        if (!parentDir.isDirectory()) parentDir.mkdirs();

        if (!assembledFile.exists()) log.debug("Initial creation for assembled file " + assembledFileName);

        // timestamp stamped on the assembled file (and its gzipped version) once written
        long assembledFileLastModified = new Date().getTime();

        // The raw component descriptions are replaced by Component objects; building them also
        // reloads jsFileList lists, which can mark them stale.
        components = (List) assemblyData.get("components");
        components = makeComponentObjects(components);

        // The existing output's modification time is the build time, and any component reporting a
        // newer source forces a full rebuild.
        if (componentsUpToDate(assembledFile.lastModified(), components)) {
            log.debug("Assembled file " + assembledFileName + " is up to date");
            return ISCFile.canonicalizePath(assembledFileName);
        }

        log.debug("Assembled file " + assembledFileName + " is stale, rebuilding");

        Perl5Util regex = new Perl5Util();

        OutputStream fileOutputStream = assembledFile.getOutputStream();

        OutputStream combinedOutput = fileOutputStream;
        String gzFileName = assembledFileName + ".gz";
        ISCFile gzFile = ISCFile.newInstance(gzFileName);

        if (compress) {
            log.debug("Also preparing gzipped version of " + virtualPath);
            // The compression module supplies the gzip stream; the MIME type comes from the
            // "mimeType" entry or, failing that, from the output file name.
            ICompression compression = (ICompression) InterfaceProvider.load("ICompression");

            // determine the mime type of the target file for the compression stream
            String mimeType = (String) assemblyData.get("mimeType");
            if (mimeType == null) {
                mimeType = DataTools.mimeTypeForFileName(assembledFileName);
            }

            // Note this will return us an already "primed" output stream
            OutputStream gzFileOutputStream = compression.getPrimedGZIPOutputStream(gzFile.getOutputStream(), mimeType);
            // TeeOutputStream writes every byte to both streams, so the plain and gzip files
            // receive identical content.
            combinedOutput = new TeeOutputStream(fileOutputStream, gzFileOutputStream);
        } else {
            // try to delete stale .gz files if they exist
            try {
                // With compression off, an old .gz is deleted so it cannot be served beside newer
                // plain content; deletion failures are ignored.
                if (gzFile.exists()) gzFile.delete();
            } catch (Exception e) {
            }
        }

        // The writer uses the platform default charset, and all components are written through it
        // in list order.
        OutputStreamWriter masterWriter = new OutputStreamWriter(combinedOutput);
        boolean assembled = false;
        try {
            Iterator componentIt = components.iterator();
            while (componentIt.hasNext()) {
                Component component = (Component) componentIt.next();

                // jsFileList output is a list of pieces that is first collected into one string,
                // so that the minify pass below can work on the module as a whole.
                if (component instanceof JSFileListComponent) {
                    Object stripType = ((JSFileListComponent) component).componentData.get("jsStripping");
                    Object explicitForceObfuscationSetting = ((JSFileListComponent) component).componentData.get("forceObfuscation");
                    StringWriter sw = new StringWriter();

                    List outputs = (List) component.getOutput();

                    Iterator outputIt = outputs.iterator();
                    while (outputIt.hasNext()) {
                        IOUtil.addOutput(sw, outputIt.next());
                    }

                    String buffer = sw.toString();

                    if (forceObfuscation && !"false".equals(explicitForceObfuscationSetting) && !"none".equals(stripType) && !"debug".equals(stripType)) {
                        // Treat the buffer as a sequence of safely-minifiable chunks, bounded by /* */
                        // comments which are copied through untouched.

                        // get rid of trailing whitespace and tabs first
                        buffer = stripWhitespace(buffer, true);

                        // The m flag applies "$" at each line end, so trailing spaces and tabs are
                        // removed line by line; tabs left elsewhere become four spaces.
                        buffer = regex.substitute("s/[\t ]+$//gm", buffer);
                        buffer = buffer.replace("\t", "    ");

                        List bufferPieces = new ArrayList();
                        regex.split(bufferPieces, "/(\\/\\*.*?\\*\\/)/s", buffer);

                        for (int i = 0; i < bufferPieces.size(); i++) {
                            String bufferPiece = (String) bufferPieces.get(i);
                            // if we have comment text, feed directly to writer
                            if (bufferPiece.startsWith("/*") && bufferPiece.endsWith("*/")) {
                                // write a 'raw' buffer without even trying to minify it
                                IOUtil.addOutput(masterWriter, bufferPiece);
                            } else {
                                // do the "safe" minify on everything else.
                                IOUtil.addOutput(masterWriter, safeMinify(bufferPiece, regex));
                            }
                        }
                    } else {
                        // replace /*-=- ... */ comments with a space and get rid of trailing
                        // whitespace and tab chars.
                        buffer = regex.substitute("s/\\/\\*-=-.*?\\*\\// /gs", buffer);
                        buffer = regex.substitute("s/[\t ]+$//gm", buffer);
                        buffer = buffer.replace("\t", "    ");

                        // then just write the non-minified buffer straight through
                        IOUtil.addOutput(masterWriter, buffer);
                    }

                } else {
                    // Other components hand back a single output object that IOUtil writes as it
                    // is.
                    IOUtil.addOutput(masterWriter, component.getOutput());
                }

                // Ensure we get a clean line terminator

                masterWriter.append('\n');
            }
            // Set only after every component was written; the finally block relies on it to tell a
            // partial build from a finished one.
            assembled = true;
        } finally {
            // close output streams even when a component fails, and then remove the partial files, which
            // would otherwise pass as up to date on the next run
            try {
                // Closing the writer flushes it first; both closes ignore errors so that cleanup
                // still reaches the deletes below.
                masterWriter.close();
            } catch (Exception exc) {
            }
            try {
                combinedOutput.close();
            } catch (Exception exc) {
            }

            // A partial output would carry a fresh modification time and pass the up-to-date check
            // on the next run, so both files are deleted when assembly did not finish.
            if (!assembled) {
                assembledFile.delete();
                gzFile.delete();
            }
        }

        // update timestamps
        try {
            // The output is stamped with the time taken before components were read, so a source
            // edited during the build stays newer than the output and triggers another rebuild.
            assembledFile.setLastModified(assembledFileLastModified);
        } catch (Exception exc) {
        }

        if (compress && gzFile != null) {
            try {
                gzFile.setLastModified(assembledFileLastModified);
                // Sizes are logged in whole kilobytes by integer division, so a 1500 byte file
                // shows as 1 kb.
                log.info("Final sizes: " + assembledFile.length() / 1024 + " kb normal, " + gzFile.length() / 1024 + " kb compressed");
            } catch (Exception exc) {
            }
        } else {
            try {
                log.info("Final size: " + assembledFile.length() / 1024 + " kb normal, compression disabled.");
            } catch (Exception exc) {
            }
        }
        return ISCFile.canonicalizePath(assembledFileName);
    }

    /**
     * Stops at the first stale component; later components, including jsFileList ones whose stale
     * flag clears on the check, are not asked.
     */
    boolean componentsUpToDate(long lastBuilt, List components) throws Exception {

        for (int i = 0; i < components.size(); i++) {
            Component component = (Component) components.get(i);

            if (!component.upToDate(lastBuilt)) return false;
        }

        return true;
    }

    /**
     * A string entry becomes a file component with a copy of the whole assembly data as its
     * instructions, so the file-level settings apply to it.
     */
    List makeComponentObjects(List componentsData) throws Exception {
        List components = new ArrayList();
        for (int i = 0; i < componentsData.size(); i++) {
            Object componentData = componentsData.get(i);
            if (componentData instanceof String) {
                String fileName = (String) componentData;
                Map instructions = new HashMap(assemblyData);
                // An .xml file becomes an XMLFileComponent, and so is converted to JS, only when
                // the output path ends in .js; otherwise it is copied as a plain file.
                if (fileName.endsWith(".xml") && virtualPath.endsWith(".js")) {
                    components.add(new XMLFileComponent(fileName, instructions));
                } else {
                    components.add(new FileComponent(fileName, instructions));
                }
            } else if (componentData instanceof Map) {
                Map m = (Map) componentData;
                if (m.get("jsStripping") == null) m.put("jsStripping", assemblyData.get("jsStripping"));
                if (m.get("jsObfuscation") == null) m.put("jsObfuscation", assemblyData.get("jsObfuscation"));

                components.add(makeComponent(m));
            } else {
                throw new Exception("Unsupported assembled file component format" + componentData);
            }
        }
        return components;
    }

    /**
     * Dispatches on the "type" entry to the built-in component classes; any other type is taken as
     * a class name, instantiated by reflection and given its data through init.
     */
    Component makeComponent(Map componentData) throws Exception {

        String type = (String) componentData.get("type");

        // A missing type is logged with both the file and the full instruction map to help locate
        // the bad block, then thrown.
        if (type == null) {
            Exception e = new Exception("Component has no type: " + componentData);
            log.warn(e.getMessage());
            log.warn("assemblyData: " + assemblyData);
            log.warn("assemblyInstructions: " + assemblyInstructions);
            e.printStackTrace();

            throw e;
        }

        if (type.equals("file")) {
            String fileName = (String) componentData.get("fileName");
            if (fileName == null) {
                throw new Exception("Can't find a 'fileName' attribute on component with config block: "
                        + DataTools.prettyPrint(componentData));
            }
            return new FileComponent(fileName, componentData);
        } else if (type.equals("jsFileList") || type.equals("jsModule")) {
            return new JSFileListComponent(componentData);
        } else if (type.equals("xmlFile")) {
            String name = (String) componentData.get("fileName");
            // xmlFile components accept "fileName" or, failing that, "name"; the named types below
            // accept "name" or, failing that, "id".
            if (name == null) name = (String) componentData.get("name");

            return new XMLFileComponent(name, componentData);
        } else if (type.equals("datasource") || type.equals("ds")) {
            String name = (String) componentData.get("name");
            if (name == null) name = (String) componentData.get("id");

            Component result = null;
            try {
                // A name that does not resolve as a datasource is retried as a type; if that also
                // fails, the datasource error is thrown because it is the more likely cause.
                result = new DataSourceComponent(name, componentData);
            } catch (Exception dsException) {
                // a type may have been declared as a datasource - try that before failing
                try {
                    result = new TypeComponent(name, componentData);
                } catch (Exception e) {
                    // throw the original exception
                    throw dsException;
                }
            }
            return result;
        } else if (type.equals("type")) {
            String name = (String) componentData.get("name");
            if (name == null) name = (String) componentData.get("id");

            return new TypeComponent(name, componentData);
        } else if (type.equals("app")) {
            String name = (String) componentData.get("name");
            if (name == null) name = (String) componentData.get("id");

            return new AppComponent(name, componentData);
        } else if (type.equals("ui")) {
            String name = (String) componentData.get("name");
            if (name == null) name = (String) componentData.get("id");

            return new UIComponent(name, componentData);
        } else {

            // otherwise the type is the class name of a custom Component
            Component component;
            try {
                component = (Component) Reflection.newInstance(type);
            } catch (Exception e) {
                throw new Exception("Can't create a component of type '" + type + "', " + DataTools.getStackTrace(e));
            }

            // Custom components get their data only through init, after construction with no
            // arguments.
            component.init(componentData);
            return component;
        }
    }

    // --------------------------------------------------
    // components
    // --------------------------------------------------

    class FileComponent implements Component {

        /** The name of the file */
        protected String fileName;
        /**
         * Output is the stripped source file, and freshness is judged by the source file's time
         * against the build time.
         */
        protected Map componentData;

        FileComponent(String fileName, Map componentData) throws Exception {
            // the leading / is simply ignored - filenames are relative to webRoot
            if (fileName.startsWith("/")) {
                // Only one leading slash is dropped, so "/js/a.js" and "js/a.js" name the same
                // file under webRoot.
                fileName = fileName.substring(1);
            }
            this.fileName = fileName;
            this.componentData = componentData;
        }

        /**
         * A no-op, since the constructor already stored the component data.
         */
        public void init(Map componentData) throws Exception {
        }

        public final String getFileName() {
            return this.fileName;
        }

        public final Map getComponentData() {
            return this.componentData;
        }

        /**
         * The file is up to date if the original file has not been modified after the given timestamp.
         */
        public boolean upToDate(long timestamp) throws Exception {
            // Freshness compares only the source file: a source modified at the same millisecond
            // as the build still counts as up to date.
            ISCFile theFile = ISCFile.newInstance(webRoot + '/' + fileName);
            return (theFile.lastModified() <= timestamp);
        }

        public Object getOutput() throws Exception {
            // Syntax scanning is requested here; getStrippedFile applies it only when
            // syntaxScanComponentFiles is also on.
            return getStrippedFile(fileName, componentData, true, new Perl5Util());
        }
    }

    class XMLFileComponent extends FileComponent {

        XMLFileComponent(String fileName, Map componentData) throws Exception {
            super(fileName, componentData);
            // The flag is put into the caller's map, which may be shared config, and stripJSFile
            // tests only that the key is present.
            componentData.put("doXmlTransform", new Boolean(true));
        }
    }

    class DataSourceComponent extends XMLFileComponent {

        /**
         * The datasource's ID, used to load it at output time; the inherited fileName is used only
         * for freshness checks and the stripped cache path.
         */
        protected String name;

        /**
         * The file name is found from the ID; the three-argument constructor takes an already
         * known path, as used for .ds.xml entries in jsFileList lists.
         */
        DataSourceComponent(String name, Map componentData) throws Exception {
            // first we need to determine the fileName for the DS ID
            super(fileNameForType("ds", name), componentData);

            this.name = name;
        }

        DataSourceComponent(String fileName, String name, Map componentData) throws Exception {
            super(fileName, componentData);
            this.name = name;
        }

        @Override
        public Object getOutput() throws Exception {
            // Output is rebuilt from the live datasource each time rather than read from the
            // stripped cache, and the generated JS is also written to the stripped path.
            DataSource ds = DataSourceManager.getDataSource(name, null);

            if (ds == null) {
                throw new Exception("Unable to load DataSource for ID: " + name);
            }

            StringWriter sw = new StringWriter();
            JSTranslater.get().toJS(ds, sw);
            String output = sw.toString();

            IOUtil.atomicWrite(output, ISCFile.newInstance(getStrippedFileName(fileName)));

            // The datasource is freed only after its JS has been produced and cached; an exception
            // in between skips this call.
            DataSourceManager.freeDataSource(ds);

            return new StringReader(output);
        }
    }

    class TypeComponent extends XMLFileComponent {

        /**
         * The type's name, used to load the type definition at output time.
         */
        protected String name;

        TypeComponent(String name, Map componentData) throws Exception {
            // first we need to determine the fileName for the type name
            super(fileNameForType("type", name), componentData);

            this.name = name;
        }

        TypeComponent(String fileName, String name, Map componentData) throws Exception {
            super(fileName, componentData);
            this.name = name;
        }

        @Override
        public Object getOutput() throws Exception {
            // The type is looked up again by name under datasources; a missing file or failed load
            // raises an exception naming the type.
            String typeConfigFile = DataStructCache.getInstanceFile(name, "datasources", "type");
            Object type = null;
            if (typeConfigFile != null) {
                type = DataStructCache.loadInstance(typeConfigFile, name, "type");
            }

            if (type == null) {
                throw new Exception("Unable to load type for name: " + name);
            }

            StringWriter sw = new StringWriter();
            JSTranslater.get().toJS(type, sw);
            String output = sw.toString();

            // The generated JS is written to the stripped cache path of the type's file, in the
            // same way as datasource output.
            IOUtil.atomicWrite(output, ISCFile.newInstance(getStrippedFileName(fileName)));

            return new StringReader(output);
        }
    }

    class AppComponent extends XMLFileComponent {

        AppComponent(String name, Map componentData) throws Exception {
            // Only the file location differs from XMLFileComponent; output is the XML-transformed,
            // stripped file.
            super(fileNameForType("app", name), componentData);
        }
    }

    class UIComponent extends XMLFileComponent {

        UIComponent(String name, Map componentData) throws Exception {
            super(fileNameForType("ui", name), componentData);
        }
    }

    // JSFileList component type: a JS file containing a list of component files

    class JSFileListComponent implements Component {

        /**
         * Expands one list file into its component files, each stripped separately, and wraps
         * their output in a JS module guard with load timing.
         */
        List files;
        DataTypeMap componentData;
        String moduleName;

        /**
         * Set when the list file was stale at load time; upToDate reports out of date once and
         * then clears it.
         */
        boolean reloadedList = false;

        /**
         * The list is loaded here, so the list file is read each time assemble builds its
         * components.
         */
        JSFileListComponent(Map componentData) throws Exception {
            this.componentData = new DataTypeMap(componentData);
            loadJSFileList();
        }

        void loadJSFileList() throws Exception {

            Perl5Util regex = new Perl5Util();

            // For example "a/b/ISC_Foo.js" gives "ISC_Foo.js", then "ISC_Foo", then "Foo"; the cut
            // is at the first dot, so "x.min.js" gives "x". A null fileName fails here.
            String fileName = (String) componentData.get("fileName");

            moduleName = (String) componentData.get("moduleName");
            if (moduleName == null) {
                moduleName = fileName;
                if (moduleName.indexOf("/") != -1) {
                    moduleName = moduleName.substring(moduleName.lastIndexOf("/") + 1);
                }

                if (moduleName.indexOf(".") != -1) moduleName = moduleName.substring(0, moduleName.indexOf("."));

                // interpret ISC_Foo.js as "Foo" for the basic modulename stuff
                if (moduleName.startsWith("ISC_")) moduleName = moduleName.substring(4);
            }

            // remember that the list file changed so the next upToDate() check forces a rebuild
            if (!strippedFileIsUpToDate(fileName)) {
                // The stale check must run before getStrippedDataMap, which rewrites the stripped
                // copy and would make it look current.
                reloadedList = true;
                log.info("Reloading list of component files for: " + fileName);
            }

            Map stripConfig = DataTools.buildMap("stripTokens", componentData.get("stripTokens"));
            stripConfig.put("type", "jsFileList");

            Map fileListData = getStrippedDataMap(fileName, stripConfig,
                    false, /* don't syntax scan */
                    regex);

            // The "variable" entry names the key in the parsed list file that holds the list of
            // component file entries.
            List fileNameList = (List) fileListData.get((String) componentData.get("variable"));
            log.debug("File " + fileName + " contained list of " + fileNameList.size() + " component files");

            // List.remove removes the first equal entry, so only plain string entries can be
            // excluded, and a duplicated name keeps its other copies.
            List excludeFiles = (List) componentData.get("excludeFiles");
            if (excludeFiles != null) {
                Iterator i = excludeFiles.iterator();
                while (i.hasNext()) {
                    String excludeFile = (String) i.next();
                    if (!fileNameList.remove(excludeFile)) {
                        log.warn("File list in " + fileName + " doesn't contain explicitly excluded file: " + excludeFile);
                    } else {
                        log.info("File: " + excludeFile + " explicitly excluded.");
                    }
                }
            }

            // convert each entry in the list to a component, and use that as our component list

            String basePath = (String) componentData.get("basePath");
            // Each entry becomes a component with its own copy of the list's settings; map entries
            // give a "path" plus settings that override the copy.
            List fileComponents = new ArrayList();
            Iterator entryIt = fileNameList.iterator();
            while (entryIt.hasNext()) {

                Object entry = entryIt.next();
                String path;
                Map entryConfig;

                if (entry instanceof String) {
                    // basePath is joined with no separator, so "src/" plus "Core" gives
                    // "src/Core", which becomes "src/Core.js" below.
                    path = basePath + (String) entry;
                    entryConfig = DataTools.mapMerge(componentData, new HashMap());
                } else {
                    Map fileConfig = (Map) entry;
                    path = basePath + (String) fileConfig.get("path");

                    // create a new map that's a copy of baseConfig and then merge in our specific
                    // entries on top to override as desired
                    Map baseConfigCopy = DataTools.mapMerge(componentData, new HashMap());
                    // override base configs with file specific configs
                    entryConfig = DataTools.mapMerge(fileConfig, baseConfigCopy);
                }
                // The dot test covers the whole path, so a dot in a directory name also stops
                // ".js" being added.
                if (path.indexOf(".") == -1) {
                    path = path + ".js";
                }

                if (path.endsWith(".xml")) {
                    entryConfig.put("doXmlTransform", new Boolean(true));
                }

                entryConfig.put("type", "file");

                // .ds.xml entries in a jsFileList are turned into DataSourceComponents
                if (path.endsWith(".ds.xml")) {

                    // derive the ID for this component from the basename of the file
                    String dsId = path;
                    // For example "ds/supplyItem.ds.xml" gives "supplyItem.ds.xml" and then
                    // "supplyItem", which is used as the datasource ID.
                    if (dsId.contains("/")) dsId = dsId.substring(dsId.lastIndexOf("/") + 1);
                    if (dsId.contains(".")) dsId = dsId.substring(0, dsId.indexOf("."));

                    fileComponents.add(new DataSourceComponent(path, dsId, entryConfig));
                } else {
                    fileComponents.add(new FileComponent(path, entryConfig));
                }
            }

            files = fileComponents;
        }

        public void init(Map componentData) throws Exception {
        }

        /**
         * Returning false once is enough, because a rebuild follows; the loop below checks the
         * entries' sources against the build time.
         */
        public boolean upToDate(long lastBuilt) throws Exception {
            // if the list was reloaded, report out of date once
            if (reloadedList) {
                reloadedList = false;
                return false;
            }
            for (int i = 0; i < files.size(); i++) {
                Component component = (Component) files.get(i);

                if (!component.upToDate(lastBuilt)) return false;
            }

            return true;
        }

        /**
         * Returns a list of strings and component outputs: a module guard and start timing code,
         * the files' code, then end timing code and the guard's else branch.
         */
        public Object getOutput() throws Exception {

            long start = System.currentTimeMillis();

            List outputs = new ArrayList();

            boolean isCore = "Core".equals(moduleName);
            boolean isFileLoader = "FileLoader".equals(moduleName);
            boolean isHistory = "History".equals(moduleName);
            // String output, where each file is wrapped in eval calls, is never used in prod mode
            // and is skipped for the FileLoader and History modules below.
            boolean outputAsString = !devMode.equals("prod") && DataTools.getBoolean(componentData, "outputAsString");

            String jsStripping = componentData.getString("jsStripping");
            String explicitForceObfuscationSetting = componentData.getString("forceObfuscation");

            // Timestamp expression emitted into the module code; it uses the framework timer when
            // present and the browser clock otherwise.
            String tsCode = "(isc.timestamp?isc.timestamp():new Date().getTime())";

            // Set the module start time before we execute anything.
            String moduleLoadStart = "isc._moduleStart=isc._"+moduleName+"_start="+tsCode+";";
            // and also log the time between the previous module's end and this module's start
            moduleLoadStart += "if(isc._moduleEnd&&(!isc.Log||(isc.Log && isc.Log.logIsDebugEnabled('loadTime')))){" +
                "isc._pTM={ message:'"+moduleName+" load/parse time: ' + (isc._moduleStart-isc._moduleEnd) + 'ms', category:'loadTime'};\n"+
                "if(isc.Log && isc.Log.logDebug)isc.Log.logDebug(isc._pTM.message,'loadTime');\n" +
                "else if(isc._preLog)isc._preLog[isc._preLog.length]=isc._pTM;\n" +
                "else isc._preLog=[isc._pTM]}";
            // flag that the framework is being defined
            moduleLoadStart += "isc.definingFramework=true;";

            // at the end of the module, set the _end ts, and mark as debug/non-debug build
            String moduleLoadEnd;
            if (!"debug".equals(jsStripping) && forceObfuscation && !"false".equals(explicitForceObfuscationSetting)
                    && !componentData.getBoolean("obfuscatePrivateIdentifiers", false)) {
                moduleLoadEnd = "isc._nonDebugModules = (isc._nonDebugModules != null ? isc._nonDebugModules : []);" +
                    "isc._nonDebugModules.push('" + moduleName + "');"; // add current module to list
            } else {
                moduleLoadEnd = "isc._debugModules = (isc._debugModules != null ? isc._debugModules : []);" +
                    "isc._debugModules.push('" + moduleName + "');"; // add current module to list
            }
            // The end code records the end time, logs init time, clears the defining flag and
            // fires a moduleLoaded page event with the module name.
            moduleLoadEnd += "isc.checkForDebugAndNonDebugModules();" +
                // record when this module finished loading
                "isc._moduleEnd=isc._"+moduleName+"_end="+tsCode+";";
            // and emit timing info to the debug console
            moduleLoadEnd += "if(isc.Log&&isc.Log.logIsInfoEnabled('loadTime'))isc.Log.logInfo('"+moduleName+" module init time: ' + (isc._moduleEnd-isc._moduleStart) + 'ms','loadTime');";
            // clear the "isc.definingFramework" flag
            moduleLoadEnd += "delete isc.definingFramework;";
            // fire "moduleLoaded" event on isc.Page
            moduleLoadEnd += "if (isc.Page) isc.Page.handleEvent(null, \"moduleLoaded\", { moduleName: '" +
                moduleName + "', loadTime: (isc._moduleEnd-isc._moduleStart)});";

            // Core, FileLoader and History create the namespace object themselves; other modules
            // also require the Core module flag before they run.
            if (isCore || isFileLoader || isHistory) outputs.add("var isc = window.isc ? window.isc : {};");
            String coreDefined = (isCore || isFileLoader || isHistory ? "" : "&&window.isc.module_Core");
            // The opening brace here is closed by the "}else{" piece near the end, which logs a
            // warning when the module flag is already set.
            outputs.add("if(window.isc" + coreDefined + "&&!window.isc.module_" + moduleName + "){isc.module_" + moduleName + "=1;");
            outputs.add(moduleLoadStart);

            // In string mode each file's code is split into chunks, and each chunk is emitted as a
            // quoted string passed to eval.
            if (outputAsString && !isFileLoader && !isHistory) {
                boolean seenObjectJS = false;
                for (int i = 0; i < files.size(); i++) {

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    Component component = (Component) files.get(i);
                    IOUtil.addOutput(os, component.getOutput());
                    // add this to ensure that if a trailing comment was inserted before the last
                    // line of the file, we don't accidentally comment out code we're about to load.
                    IOUtil.addOutput(os, "\n");
                    // ByteArrayOutputStream.toString decodes with the platform default charset.
                    String code = os.toString();

                    // split the loaded code into chunks at isc.evalBoundary markers;
                    // each chunk is eval'd separately
                    List<String> chunks = Arrays.asList(code.split("isc\\.evalBoundary;"));

                    // track the biggest chunk
                    String longestChunk = null;
                    long longestChunkLength = 0;

                    for (String chunk : chunks) {
                        if (chunk.length() > longestChunkLength) {
                            longestChunk = chunk;
                            longestChunkLength = chunk.length();
                        }

                        // quote the chunk as a JS string literal for the eval() below
                        String chunkAsString = JSTranslater.instance().toJS(chunk);
                        // In devenv, a run of \n escapes after a non-backslash becomes one \n
                        // escape followed by a backslash and a real line break, so "a\n\nb" turns
                        // into "a\n\" then a new line starting "b".
                        if (config.getBoolean("devenv", false)) {
                            // break the string literal into continued lines at each \n escape
                            chunkAsString = chunkAsString.replaceAll("([^\\\\])(\\\\n)+", "$1\\\\n\\\\\n");
                        }
                        // In Core, chunks before Object.js use plain eval; from the next file on,
                        // chunks are passed through isc.doEval.
                        if (isCore && !seenObjectJS) {
                            outputs.add("eval(");
                        } else {
                            outputs.add("eval(isc.doEval(");
                        }
                        outputs.add(chunkAsString);
                        if (isCore && !seenObjectJS) {
                            outputs.add(");\n");
                        } else {
                            outputs.add("));\n");
                        }
                    }

                    // once Object.js has been seen, later chunks are wrapped in isc.doEval()
                    if (component instanceof FileComponent &&
                        ((FileComponent) component).fileName.endsWith("/Object.js")) {
                        // The flag is set after this file's chunks are emitted, so Object.js
                        // itself is still evaluated with plain eval.
                        seenObjectJS = true;
                    }

                    if (component instanceof FileComponent) {
                    }
                }
                // Emitted after all chunks to close the string-eval sequence.
                outputs.add("isc.finalEval();");
            } else {
                // Outside string mode, component outputs are added unchanged and written in order
                // by the caller.
                for (int i = 0; i < files.size(); i++) {
                    Component component = (Component) files.get(i);
                    outputs.add(component.getOutput());
                }
            }

            outputs.add(moduleLoadEnd);
            // warn on duplicate load of the module
            outputs.add("}else{if(window.isc && isc.Log && isc.Log.logWarn)isc.Log.logWarn(\"Duplicate load of module '" + moduleName + "'.\");}");
            // mark the end of the Realtime and Analytics modules with a comment block
            if ("RealtimeMessaging".equals(moduleName) || "Analytics".equals(moduleName)) {
                // These two modules get a closing comment naming the module after the guard.
                outputs.add("/** " + moduleName + "Module End **/");
            }

            long time = System.currentTimeMillis() - start;

            Logger.timing.debug("Total " + moduleName + " preparation time: " + time);

            if (obfuscator != null) {
                log.debug("Short identifiers found during obfuscation: " +
                        obfuscator.getShortIdentifiers().keySet());
            }

            return outputs;
        }
    }

    // --------------------------------------------------
    // robust calling methods for stripped items.
    // --------------------------------------------------

    private Reader getStrippedFile(String fileName, Map stripConfig, boolean syntaxScan, Perl5Util regex) throws Exception {

        // strippedFileIsUpToDate() handles throwing the exception if both the original
        // file *and* stripped file are missing.

        String strippedFileName = getStrippedFileName(fileName);
        String obfuscationLevel = (String) stripConfig.get("jsObfuscation");

        if (strippedFileIsUpToDate(fileName) && (!"2".equals(obfuscationLevel) || !canObfuscate)) {

            // The cached stripped file is returned as a Reader, which the caller must close.
            return ISCFile.newInstance(strippedFileName).getReader();
        } else {
            // The stripped version of this file is missing or stale (or needs another
            // obfuscation pass) - generate a stripped version and return a Reader on the
            // *buffer* instead.

            Reader strippedReader = stripJSFile(fileName, stripConfig, regex);

            // Scanning drains the reader into a string, so a fresh StringReader on the same text
            // is returned afterwards.
            if (syntaxScanComponentFiles && syntaxScan) {
                String absFileName = webRoot + "/" + fileName;
                JSSyntaxScanner ss = new JSSyntaxScanner();
                String strippedFileContents = IOUtil.readerToString(strippedReader);
                ss.scanJS(strippedFileContents, absFileName);
                strippedReader = new StringReader(strippedFileContents);
            }

            return strippedReader;
        }
    }

    /**
     * Throws only when both the source and the stripped copy are missing; a stripped copy without
     * its source is logged and then judged by the timestamp comparison.
     */
    boolean strippedFileIsUpToDate(String fileName) throws Exception {
        ISCFile origFile = ISCFile.newInstance(webRoot + '/' + fileName);
        String strippedFileName = getStrippedFileName(fileName);
        ISCFile strippedFile = ISCFile.newInstance(strippedFileName);
        if (!origFile.exists()) {
            if (!strippedFile.exists()) {
                throw new FileNotFoundException("Neither original file '" + origFile.getPath() + "' nor stripped " +
                        "version '" + strippedFile.getPath() + "' is present, can't assemble file!");
            } else {
                // original file is not there - but the stripped version is
                log.debug("Producion mode: only stripped version of original file '" + origFile.getName() + "' is present");
            }
        }
        // Equal times count as up to date, so a copy written in the same millisecond as its source
        // is reused.
        if (strippedFile.exists() && strippedFile.lastModified() >= origFile.lastModified()) {
            return true;
        }
        return false;
    }

    /**
     * Per-instance cache of parsed list files keyed by file name only, so two strip configurations
     * for the same file share one entry.
     */
    Map strippedStructCache = Collections.synchronizedMap(new HashMap());

    /**
     * Call getStrippedFile() and then parse the resulting data into a java Map.
     */
    Map getStrippedDataMap(String fileName, Map stripConfig, boolean syntaxScan, Perl5Util regex) throws Exception {

        // reuse the cached struct while the stripped file is up to date
        if (strippedStructCache.get(fileName) != null && strippedFileIsUpToDate(fileName)) {
            // The cached map is reused while the stripped file is current; the map is returned by
            // reference, so changes to it stay in the cache.
            return (Map) strippedStructCache.get(fileName);
        }

        // default jsStripping to "none" unless the stripConfig says otherwise
        Map mergedStripConfig = DataTools.buildMap("jsStripping", "none");
        // The caller's settings override the default "none", so list files are left unstripped
        // unless asked otherwise.
        mergedStripConfig = DataTools.mapMerge(stripConfig, mergedStripConfig);
        Reader reader = getStrippedFile(fileName, mergedStripConfig, syntaxScan, regex);
        Map data;
        try {
            data = (Map) JSTranslater.instance().fromJSMap(reader);
        } finally {
            // The reader is closed even when parsing fails; the failure then propagates and
            // nothing is cached.
            reader.close();
        }

        strippedStructCache.put(fileName, data);

        return data;
    }

    /**
     * Joins lines where a break cannot end a statement; for example "a\n  \n;b" becomes "a\n;b" in
     * the first step and "a;b" in the second.
     */
    private static String safeMinify(String buffer, Perl5Util regex) {
        // remove all empty lines and whitespace before line breaks
        buffer = regex.substitute("s/\\s*[\\n\\r]+/\n/g", buffer);

        // remove line breaks before these code characters to keep statements together
        buffer = regex.substitute("s/[\\n\\r]+([;:.?,|&=\\])}])/$1/g", buffer);

        // remove line breaks after these code characters
        buffer = regex.substitute("s/([;:.?,|&=[{(])[\\n\\r]+/$1/g", buffer);

        // remove line breaks around binary '+'
        buffer = regex.substitute("s/([^+]\\+)[\\n\\r]+/$1/g", buffer);
        // The [^+] guards leave "++" alone, so "a +\nb" becomes "a +b" but "i++\nb" keeps its line
        // break.
        buffer = regex.substitute("s/[\\n\\r]+(\\+[^+])/$1/g", buffer);

        return buffer;
    }

    private Reader stripJSFile(String fileName, Map stripConfig, Perl5Util regex) throws Exception {

        String stripType = null;
        String obfuscationLevel = null;
        boolean obfuscatePrivateIdentifiers = false;
        // XML transform is on whenever the key is present, whatever its value.
        boolean doXmlTransform = stripConfig.get("doXmlTransform") != null;
        boolean stripLog = DataTools.getBoolean(stripConfig, "jsLogStripping");
        boolean rewriteAddMethods = DataTools.getBoolean(stripConfig, "rewriteAddMethods");
        boolean combineInternalMethods = DataTools.getBoolean(stripConfig, "combineInternalMethods");
        String globalsReporting = null;
        boolean captureCrashFrame = false;

        if (stripConfig != null) {
            DataTypeMap typedStripConfig = new DataTypeMap(stripConfig);
            stripType = typedStripConfig.getString("jsStripping");
            String explicitForceObfuscationSetting = typedStripConfig.getString("forceObfuscation");
            String type = typedStripConfig.getString("type");

            // forced obfuscation implies full stripping of .js files - but not of the
            // jsFileList / jsModule list files themselves.
            // NOTE - do not obfuscate .xml files

            if (forceObfuscation && !"false".equals(explicitForceObfuscationSetting)) {
                // Forced stripping applies only to .js files that are not list files; list files
                // and .xml files keep their configured stripping.
                if (fileName.endsWith(".js")) {
                    if (type == null || (!type.equals("jsFileList") && !type.equals("jsModule"))) {
                        stripType = "full";
                    }
                }
            }

            obfuscationLevel = typedStripConfig.getString("jsObfuscation");

            // forced obfuscation uses obfuscation level '1' for the same files
            if (forceObfuscation && !"false".equals(explicitForceObfuscationSetting)) {
                if (fileName.endsWith(".js")) {
                    if (type == null || (!type.equals("jsFileList") && !type.equals("jsModule"))) {
                        obfuscationLevel = "1";
                    }
                }
            }

            if (obfuscationLevel != null && !canObfuscate) {
                if (forceObfuscation) {
                    throw new Exception("This package requires obfuscation.");
                }
                log.warn(fileName + " requests obfuscation level " + obfuscationLevel +
                        " - but this package is not capable of obfuscation - NOT OBFUSCATING");
                obfuscationLevel = null;
            }

            // globals reporting requires the obfuscation module
            globalsReporting = typedStripConfig.getString("jsGlobalsReporting");
            if (globalsReporting != null && !canObfuscate) {
                log.warn(fileName + " requests globals reporting - but this " +
                        "package is not capable of globals reporting - GLOBALS REPORTING OFF");
                globalsReporting = null;
            }

            // capturing crash frames is never done in prod mode, and requires the obfuscation module
            captureCrashFrame = !"prod".equals(devMode) && typedStripConfig.getBoolean("captureCrashFrame", false);

            if (captureCrashFrame && !canObfuscate) {
                log.warn(fileName + " requests capture of crash frame reporting - but this " +
                        "package is not capable of capture crash frames - CAPTURE CRASH FRAME OFF");
                captureCrashFrame = false;
            }

            obfuscatePrivateIdentifiers = typedStripConfig.getBoolean("obfuscatePrivateIdentifiers", false);

            // forced obfuscation always obfuscates private identifiers
            if (forceObfuscation && !"false".equals(explicitForceObfuscationSetting)) {
                obfuscatePrivateIdentifiers = true;
            }

            if (obfuscatePrivateIdentifiers && !canObfuscate) {
                if (forceObfuscation && !"false".equals(explicitForceObfuscationSetting)) {
                    throw new Exception("This package requires obfuscation");
                }
                log.warn(fileName + " requests private identifier obfuscation - but this package is not capable of obfuscation - NOT OBFUSCATING");
                obfuscatePrivateIdentifiers = false;
            }

            // obfuscation-related reporting needs at least obfuscation level "0"
            if ((globalsReporting != null || captureCrashFrame) && obfuscationLevel == null &&
                    (!forceObfuscation || "false".equals(explicitForceObfuscationSetting))) {
                obfuscationLevel = "0";
            }

            // combineInternalMethods makes no sense without also doing local variable obfuscation,
            // private identifier obfuscation and rewriteAddMethods
            if (combineInternalMethods &&
                    (!rewriteAddMethods || !obfuscatePrivateIdentifiers || obfuscationLevel == null ||
                    "0".equals(obfuscationLevel))) {
                combineInternalMethods = false;
                log.warn("combineInternalMethods disabled - " +
                        "requires local variable obfuscation, private identifier obfuscation and rewriteAddMethods to enable");
            }

            // Source mode clears everything but token and debug block removal; stripType "none"
            // also skips whitespace stripping below.
            if (sourceMode) {
                if (!forceObfuscation || "false".equals(explicitForceObfuscationSetting)) {
                    stripType = "none";
                    obfuscationLevel = null;
                    captureCrashFrame = false;
                    globalsReporting = null;
                    rewriteAddMethods = false;
                    combineInternalMethods = false;
                    stripLog = false;
                }
            }
        }

        // Computed for every file, including list files and those left unstripped.
        List stripTokens = getStripTokens(stripConfig, fileName);

        String origFileName = webRoot + '/' + fileName;

        ISCFile origFile = ISCFile.newInstance(origFileName);

        Reader reader = null;
        if (doXmlTransform) {
            StringWriter out = new StringWriter();
            // Tokens are removed from the raw XML text before conversion; without tokens the file
            // is converted directly.
            if (stripTokens != null && stripTokens.size() > 0) {
                // strip tokens from the text before doing the XML transform
                reader = origFile.getReader();
                IOUtil.copyCharacterStreams(reader, out);
                reader.close();
                String buf = doStripTokens(out.toString(), stripTokens, regex);
                out = new StringWriter();
                XML.toJS(buf, out);
            } else {
                XML.toJS(origFile, out);
            }
            reader = new StringReader(out.toString());
        } else {
            reader = origFile.getReader();
        }

        // A null stripping mode returns the possibly XML-transformed text without writing the
        // stripped cache, so the file is processed again on later calls.
        if (stripType == null) {
            log.debug("jsStripping is null, returning unmodified file");
            return reader;
        }

        // The whole source is read into memory; the reader is closed before processing starts.
        StringWriter bufferWriter = new StringWriter();
        IOUtil.copyCharacterStreams(reader, bufferWriter);
        reader.close();
        String buffer = bufferWriter.toString();

        log.debug("===== Processing " + origFile.getName() + " =====");

        int oldSize = buffer.length();

        long start = System.currentTimeMillis();

        if (stripLog) {
            buffer = obfuscator.removeLogging(buffer);
        }

        if (!debugMode) {
            // Non-greedy with the s flag, so each //>DEBUG ... //<DEBUG pair is removed
            // separately, even across lines.
            buffer = regex.substitute("s|//>DEBUG.*?//<DEBUG||sg", buffer);
        }

        // For XML sources this is a second token pass; the tokens were already removed from the
        // raw text.
        buffer = doStripTokens(buffer, stripTokens, regex);

        // Backcompat blocks are removed only on full stripping, and only when a cutoff date is
        // configured.
        if ("full".equals(stripType) && backCompatDate != null) {
            buffer = stripBackCompat(buffer, backCompatDate);
        }

        if (obfuscator != null) {
            buffer = obfuscator.stripJSBuffer(fileName, buffer, stripConfig, stripType);
        }

        if (!stripType.equals("none")) {
        }

        // ----------------------
        // whitespace stripping
        // ----------------------

        if (!"none".equals(stripType) && !"debug".equals(stripType) || obfuscationLevel != null && !"0".equals(obfuscationLevel)) {
            long stripStart = System.currentTimeMillis();
            buffer = stripWhitespace(buffer, false);
            long stripTime = System.currentTimeMillis() - stripStart;
            Logger.timing.debug("Basic strip: " + stripTime + "ms");
        }

        if (!stripType.equals("debug") && (stripType.equals("full") || obfuscationLevel != null)) {
            if (obfuscationLevel != null) {
                int preOb = buffer.length();
                obfuscator.setObfuscationLevel(obfuscationLevel);
                obfuscator.setCombineInternalMethods(combineInternalMethods);
                obfuscator.setRewriteAddMethods(rewriteAddMethods);
                obfuscator.setGlobalsReporting(globalsReporting);
                obfuscator.setCaptureCrashFrame(captureCrashFrame);
                buffer = obfuscator.obfuscate(buffer, origFile.getName());

                log.debug("Obfuscated " + origFile.getName() + ": " + preOb + " -> " + buffer.length());
            }

            buffer = regex.substitute("s#//\\!((DONT(OBFUSCATE|COMBINE))|(OBFUSCATEOK)).*$##mg", buffer);
        }

        if (!stripType.equals("debug") && obfuscatePrivateIdentifiers) {
            int preOb = buffer.length();
            buffer = obfuscator.obfuscatePrivateIdentifiers(fileName, buffer);
            log.debug("Obfuscated private identifiers " + origFile.getName() + ": " + preOb + " -> " + buffer.length());
        }

        // "a;  }" becomes "a}", because a semicolon right before a closing brace can be dropped.
        if (stripType.equals("full")) {
            // remove unneeded trailing semicolons
            buffer = regex.substitute("s|;\\s*}|}|g", buffer);
        } else if (!stripType.equals("none")) {
        }

        // wrap //!>Deferred ... //!<Deferred blocks in isc.defer() calls
        String deferredLoading = (String) stripConfig.get("deferredLoading");
        // The loop searches from the start after each replacement; the replacement contains no
        // Deferred marker, so each pass consumes one block and the loop ends.
        if ("true".equals(deferredLoading)) {

            log.warn("checking for Deferred code blocks");

            boolean codeWasDeferred = false;

            String pattern = "m|//\\!>Deferred[\\s\\r\\n](.*?)//\\!<Deferred|s";
            JSTranslater jsTrans = JSTranslater.instance();
            while (regex.match(pattern, buffer)) {
                codeWasDeferred = true;
                String deferredCode = regex.group(1);

                int deferStart = regex.beginOffset(0);
                int deferEnd = regex.endOffset(0);

                // For example a block holding "foo();" is replaced by isc.defer with that code as
                // a quoted JS string.
                buffer = buffer.substring(0, deferStart) + "isc.defer(" + jsTrans.toJS(deferredCode) + ");" + buffer.substring(deferEnd);
            }
            if (codeWasDeferred) log.warn("code after deferrals:" + buffer);
        }

        // Strip out any remaining Deferred markers
        if (stripType.equals("full")) {
            // Only full stripping removes leftover Deferred markers; other modes leave them in the
            // text.
            buffer = regex.substitute("s|//\\![<>]Deferred.*$||mg", buffer);
        }

        if (stripType.equals("full")) {
            // Line joining runs after marker removal, so removed marker lines do not block
            // joining.
            buffer = safeMinify(buffer, regex);
        }

        // carriage return lines for readability
        buffer = regex.substitute("s/;isc\\.__cr;/\n/g", buffer);

        long totalTime = System.currentTimeMillis() - start;

        log.info("Stripped " + origFile.getName() + ": " + oldSize + " -> " + buffer.length()
                + " (" + (debugMode ? "keepDebug" : "stripDebug") + ", " + stripType + (stripLog ? ", stripLog" : "")
                + (obfuscatePrivateIdentifiers ? ", obfuscatePrivateIdents" : "") + ")"
                + " Total time: " + totalTime + "ms");

        // The result is cached so that strippedFileIsUpToDate reports it current until the source
        // changes.
        IOUtil.atomicWrite(buffer, ISCFile.newInstance(getStrippedFileName(fileName)));

        return new StringReader(buffer);
    }

    /**
    * Trims whitespace that is not needed for evaluation, e.g. spaces around operators and
    * tabs and spaces leading and following lines (depending on whether this is a middle or final strip).
    * 
    * String literals and regular expressions are copied through untouched.
    * */
    private static String stripWhitespace(String buffer, boolean isFinalStrip) throws Exception {
        // Single-pass tokenizer: lastToken holds either a negative token kind or the char code of
        // the last operator, and it decides where a space or line break must be kept.
        StringBuilder out = new StringBuilder(buffer.length());
        int pos = 0;
        int out_length;
        // The kinds are negative so they cannot match an operator char stored in lastToken.
        final int TT_EOL = -1, TT_COMMENT = -2, TT_STRING = -3, TT_NUMBER = -4, TT_WORD = -5, TT_REGEX = -6;
        int lastToken = TT_EOL;

        while (pos < buffer.length()) {
            char c;
            final char theChar = buffer.charAt(pos);

            switch(theChar) {

                // Trailing spaces are trimmed and at most one newline is kept, so "a  \r\n\r\nb"
                // becomes "a\nb": the '\n' of "\r\n" sees lastToken already at EOL.
                case '\n':
                case '\r':
                    // strip trailing spaces
                    for(out_length = out.length(); out_length > 0; out_length--) {
                        c = out.charAt(out_length - 1);
                        if(c == ' ') continue;
                        else break;
                    }
                    out.setLength(out_length);
                    // delete previous empty lines
                    if (lastToken != TT_EOL) {
                        out.append('\n');
                    }
                    lastToken = TT_EOL;
                    pos++;
                    break;

                // Spaces and tabs are kept only as leading indentation and only on the middle
                // strip; elsewhere they are dropped, so "a + b" becomes "a+b".
                case ' ':
                case '\t':
                    // only keep leading indentation, and only if this is not the final strip
                    if (!isFinalStrip && lastToken == TT_EOL) {
                        if(theChar == '\t') {
                            out.append("    ");
                        } else {
                            out.append(theChar);
                        }
                    }
                    pos++;
                    break;

                // Copy over all string literals; on the final strip, join "a" + "b" concatenations

                case '"':
                case '\'':
                    int end = matchString(buffer, pos);
                    // On the final strip, a literal following "+" and a literal with the same
                    // quote are joined: for '"ab" + "cd"' the closing quote and '+' are trimmed,
                    // the new opening quote is skipped, and "abcd" results.
                    if(isFinalStrip) {
                        boolean stringPlus = false;


                        for(out_length = out.length(); out_length > 0; out_length--) {
                            c = out.charAt(out_length - 1);

                            if(stringPlus && c == theChar) {
                                pos++;
                                out.setLength(out_length - 1);
                                break;
                            }
                            else if(!stringPlus && c == '+') stringPlus = true;
                            else if(c != ' ' && c != '\n') break;
                        }
                    }
                    out.append(buffer, pos, end);
                    pos = end;
                    lastToken = TT_STRING;
                    break;

                case '/':
                    if(buffer.charAt(pos+1) == '/') {
                        // the entire bounds of a line-only comment
                        end = findEOL(buffer, pos+2);

                        if(!isFinalStrip && buffer.charAt(pos+2) == '!' && end > pos + 5) {
                            String restOfLine = buffer.substring(pos+4, end);
                            if(restOfLine.startsWith("Deferred")
                            || restOfLine.startsWith("ONTOBFUSCATE")
                            || restOfLine.startsWith("ONTCOMBINE")
                            || restOfLine.startsWith("BFUSCATEOK")
                            ) {
                                out.append(buffer, pos, end);
                                out.append('\n');
                                pos = end;
                                lastToken = TT_EOL;
                                break;
                            }
                        }

                        // same as the end of line handling
                        for(out_length = out.length(); out_length > 0; out_length--) {
                            c = out.charAt(out_length - 1);
                            if(c == ' ') continue;
                            else break;
                        }
                        out.setLength(out_length);
                        // delete previous empty lines
                        if (lastToken != TT_EOL) {
                            out.append('\n');
                        }
                        pos = end;
                        lastToken = TT_EOL;

                    } else if(buffer.charAt(pos+1) == '*') {
                        // skip the comment (kept on the final strip), do NOT interpret its /'s as the start of a RegExp
                        end = buffer.indexOf("*/", pos+2) + 2;

                        // Block comments are dropped on the middle strip and kept, followed by a
                        // newline, on the final strip.
                        if(isFinalStrip) out.append(buffer, pos, end).append('\n');

                        pos = end;

                    } else {
                        // Determine if this is a regex or the divide operator.
                        boolean definitelyNotRegex = false;
                        // At a line start, the source is scanned back from pos - 2 past newlines
                        // and spaces; a digit, ')' or ']' means division, and the output's
                        // preceding break is removed to join the lines.
                        if(lastToken == TT_EOL) {
                            // if the previous non-whitespace character is a digit, ')' or ']', definitely a divide
                            int c_last = TT_EOL;
                            for(end = pos - 2; end > 0; end--) {
                                c_last = buffer.charAt(end);
                                switch(c_last) {
                                    case '\n':
                                    case '\r':
                                    case ' ':
                                        continue;
                                }
                                break;
                            }
                            if(('0' <= c_last && c_last <= '9') || c_last == ')' || c_last == ']') {
                                definitelyNotRegex = true;
                                // strip the preceding line break and whitespace
                                for(out_length = out.length(); out_length > 0; out_length--) {
                                    c = out.charAt(out_length - 1);
                                    switch(c) {
                                        case '\n':
                                        case '\r':
                                        case ' ':
                                            continue;
                                    }
                                    break;
                                }
                                out.setLength(out_length);
                            }

                        }
                        else {
                            // Mid-line, a '/' after a word, a number, ')' or ']' is division;
                            // otherwise a regex literal is tried.
                            definitelyNotRegex = lastToken == TT_WORD || lastToken == TT_NUMBER || lastToken == ')' || lastToken == ']';
                        }

                        if(definitelyNotRegex) { // knows it's not a regex
                            out.append(theChar);
                            lastToken = theChar;
                            pos++;
                        }
                        else { // may be a regex
                            // A regex literal is scanned like a string with '/' as the quote, so
                            // it must close on the same line; if not, the slash is written as an
                            // operator.
                            end = matchString(buffer, pos);
                            if(end == -1) { // matchString failed
                                out.append(theChar);
                                lastToken = theChar;
                                pos++;
                            } else { // matched a regex literal
                                out.append(buffer, pos, end);
                                lastToken = TT_REGEX;
                                pos = end;
                            }
                        }
                    }
                    break;

                case '0': case '1': case '2': case '3': case '4': 
                case '5': case '6': case '7': case '8': case '9':
                    // A digit right after a word gets a separating space, so "return 5" does not
                    // become "return5".
                    if(lastToken == TT_WORD) out.append(' ');
                    out.append(theChar);
                    lastToken = TT_NUMBER;
                    pos++;
                    break;

                default:
                    if(Character.isJavaIdentifierStart(theChar)) {
                        String id = grabIdentifier(buffer, pos);
                        // Two words in a row keep one space, so "var   x" becomes "var x"; words
                        // after operators get none.
                        if(lastToken == TT_WORD) out.append(' ');
                        lastToken = TT_WORD;
                        out.append(id);
                        pos += id.length();
                    }
                    else { // we don't need whitespace around the other operators
                        out.append(theChar);
                        lastToken = theChar;
                        pos++;
                    }
            }
        }
        return out.toString();
    }


    /**
     * Returns the names whose files are strictly newer than the timestamp; missing files are
     * logged and left out.
     */
    public static List filesNewerThan(long timestamp, List files) throws IOException {
        List newerFiles = new ArrayList();

        Iterator it = files.iterator();
        while (it.hasNext()) {
            String fileName = (String) it.next();
            ISCFile checkFile = ISCFile.newInstance(fileName);
            if (!checkFile.exists()) {
                log.warning("filesNewerThan(): file " + fileName + " doesn't exist, ignoring");
            } else if (checkFile.lastModified() > timestamp) {
                newerFiles.add(fileName);
            }
        }

        return newerFiles;
    }

    // --------------------------------------------------
    // public helper static functions
    // --------------------------------------------------
    public String getStrippedFileName(String fileName) throws Exception {
        // For example "js/a.js" maps to the cache's "stripped/js/a.js"; parent directories are
        // created as a side effect of every call.
        ISCFile file = ISCFile.newInstance(getCacheDir() + "/stripped/" + fileName);
        ISCFile parentDir = ISCFile.newInstance(file.getParent());
        if (!parentDir.isDirectory()) parentDir.mkdirs();
        return file.getPath();
    }

    /**
     * Builds the list in order: defaults, then per-file tokens, then dev and prod tokens. A
     * stripTokens list only adds, while a map adds true entries and removes false ones.
     */
    private List getStripTokens(Map stripConfig, String fileName) throws Exception {
        List stripTokens = new ArrayList();

        stripTokens.addAll(stripTokenDefaults);

        Object obj = stripConfig.get("stripTokens");
        if (obj != null) {
            if (obj instanceof List) {
                // just a simple list - strip the listed tokens
                stripTokens.addAll((List) obj);
            } else if (obj instanceof Map) {
                // a map that toggles specific tokens on or off on top of the defaults
                DataTypeMap stripTokenConfig = new DataTypeMap((Map) obj);
                Iterator i = stripTokenConfig.keySet().iterator();
                while (i.hasNext()) {
                    String token = (String) i.next();
                    // get the value as a boolean
                    Boolean includeToken = stripTokenConfig.getBoolean(token);
                    if (includeToken == null) {
                        throw new Exception("Unrecognized value '" + stripTokenConfig.get(token).toString() +
                                "' for stripToken '" + token + "' in stripConfig for filename: " + fileName);
                    } else if (includeToken) {
                        stripTokens.add(token);
                    } else {
                        // List.remove deletes one occurrence, and dev and prod tokens are added
                        // afterwards, so a false entry cannot remove those.
                        stripTokens.remove(token);
                    }
                }
            } else {
                // stripTokens is something unsupported
                throw new Exception("Unsupported stripTokens type: " + obj.getClass().getName() +
                        " in stripConfig for filename: " + fileName);
            }
        }

        stripTokens.addAll(devStripTokens);
        stripTokens.addAll(prodStripTokens);

        return stripTokens;
    }

    /**
     * Each token removes every "//>TOKEN" plus whitespace ... "//<TOKEN" block, non-greedy across
     * lines; the token goes into the pattern unescaped, so regex characters in it are interpreted.
     */
    private static String doStripTokens(String buffer, List stripTokens, Perl5Util regex) throws Exception {

        if (stripTokens != null) {
            Iterator i = stripTokens.iterator();
            while (i.hasNext()) {
                String token = (String) i.next();
                buffer = regex.substitute("s|//>" + token + "[\\s\\r\\n](.*?)//<" + token + "||sg", buffer);
            }
        }

        return buffer;
    }



    /**
     * Cutoff for backcompat stripping, parsed once at class load; an unparseable value is logged
     * and leaves it null.
     */
    public static Date backCompatDate = null;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

    static {
        String backCompat = config.getString("backCompatDate");
        if (backCompat != null && !"".equals(backCompat)) {
            try {
                backCompatDate = sdf.parse(backCompat);
            } catch (ParseException e) {
                log.warn("backCompatDate unparseable", backCompat);
            }
        }
    }


    /**
     * Walks the "//>!BackCompat <date>" markers in order; a block is removed through
     * "//<!BackCompat" only when the cutoff is later than the marker's date, so a 2012.01.01
     * cutoff removes a 2010.06.01 block and keeps a 2012.01.01 one.
     */
    public static String stripBackCompat(String buffer, Date backCompatDate) throws Exception {

        // if -backCompatDate is not set then return the buffer unchanged

        if (backCompatDate == null) return buffer;

        Perl5Util regex = new Perl5Util();
        Writer out = new StringWriter();
        while (regex.match("m|//>!BackCompat\\s+([\\d\\.]+)?|", buffer)) {
            out.write(regex.preMatch());

            boolean doStrip = true;
            if (regex.group(1) == null) {
                log.warn("No date provided for BackCompat token");
                doStrip = false;
            } else {
                try {
                    Date parsedDate = sdf.parse(regex.group(1));
                    if (backCompatDate.compareTo(parsedDate) <= 0) doStrip = false;
                } catch (ParseException e) {
                    // a bad date stamp leaves the block in place
                    log.warn("Invalid date provided for BackCompat token");
                    doStrip = false;
                }
            }

            // The opening marker is consumed before the closing marker is searched for, so a kept
            // block keeps its opening marker text and scanning continues after it.
            String token = regex.group(0);
            buffer = regex.postMatch();

            if (doStrip) {
                // strip the block - IF the closing tag is found
                if (regex.match("m|//<!BackCompat|", buffer)) {
                    buffer = regex.postMatch();
                } else {
                    log.warn("Closing tag not found for BackCompat token");
                    out.write(token);
                }
            } else {
                // do not strip this block off
                out.write(token);
            }
        }
        out.write(buffer);

        return out.toString();
    }


    // --------------------------------------------------
    // private helper functions
    // --------------------------------------------------

    static final String LINE_COMMENT = "m|//[^\\r\\n]*|";
    static final String BLOCK_COMMENT = "m|/\\*|";
    static final String STRING_START = "m|['\"]|";

    static final PrintStream err = System.err;

    /**
     * Searches for a pattern in the text outside strings and comments by testing the text up to
     * the earliest string or comment start, then resuming after that construct.
     */
    static int matchInCode(String pattern, String script) throws Exception {
        return matchInCode(pattern, script, 0);
    }
    static int matchInCode(String pattern, String text, int startPos) throws Exception {
        Perl5Util regex = new Perl5Util();
        while (startPos < text.length()) {
            String matchType = null;
            int lineCommentEnd = 0;
            int earliestMatch = text.length() - 1;

            if (regex.match(STRING_START, text.substring(startPos))) {
                matchType = "STRING_START";
                if (regex.beginOffset(0) < earliestMatch) {
                    earliestMatch = startPos + regex.beginOffset(0);
                }
            }
            if (regex.match(LINE_COMMENT, text.substring(startPos))) {
                matchType = "LINE_COMMENT";
                lineCommentEnd = startPos + regex.endOffset(0);
                if (regex.beginOffset(0) < earliestMatch) {
                    earliestMatch = startPos + regex.beginOffset(0);
                }
            }
            if (regex.match(BLOCK_COMMENT, text.substring(startPos))) {
                matchType = "BLOCK_COMMENT";
                if (regex.beginOffset(0) < earliestMatch) {
                    earliestMatch = startPos + regex.beginOffset(0);
                }
            }

            if (regex.match(pattern, text.substring(startPos, earliestMatch))) {
                return startPos + regex.beginOffset(0);
            }

            if (earliestMatch == text.length()) return -1;

            if (matchType.equals("STRING_START")) {
                startPos = matchString(text, earliestMatch);
            } else if (matchType.equals("LINE_COMMENT")) {
                startPos = lineCommentEnd;
            } else if (matchType.equals("BLOCK_COMMENT")) {
                startPos = text.indexOf("*/", startPos) + 3;
            }
        }
        // not found
        return -1;
    }


    /**
     * Given the index of an opening quote, returns the index after the closing one; a backslash
     * skips the next char. For "'a\'b' x" at 0 this returns 6; a line break returns -1, and end of
     * text returns its length.
     */
    public static int matchString(String text, int startPos) {
        char c;
        char quoteChar = text.charAt(startPos++);
        while (startPos < text.length()) {
            c = text.charAt(startPos);
            // strings (and regexes) can't span lines
            if(c == '\n' || c == '\r') return -1;
            if (c == quoteChar) return startPos + 1;
            if (c == '\\') startPos++;
            startPos++;
        }
        // assume this is the end
        return text.length();
    }

    /**
     * Find the start of a string (some kind of quote).
     */
    public static int findStringStart(String text, int pos) {
        // A missing quote is mapped to length - 1, so the result is never -1; text without quotes
        // gives its last index.
        int singleIndex = text.indexOf('\'', pos);
        int doubleIndex = text.indexOf('\"', pos);

        if (singleIndex == -1) singleIndex = text.length() - 1;
        if (doubleIndex == -1) doubleIndex = text.length() - 1;

        return Math.min(singleIndex, doubleIndex);
    }

    /**
     * Given the start of an expression (start of statement or start
     * of block after open quote).
     * Identify next expression based on matching commas and semicolons.
     */
    public static int matchExpression(String text, int startPos) {
        // Returns the index after the first top-level ',' or ';', stepping over bracketed groups,
        // strings and comments; for "f(a,b), c" from 0 it returns 7.
        char c;
        while (startPos < text.length()) {

            startPos = skipStringsAndComments(text, startPos);
            if (startPos >= text.length()) {
                return -1;
            }
            c = text.charAt(startPos);
            switch (c) {
                case ',':
                case ';':
                    // found the end of the expression
                    return startPos + 1;

                case '{':
                    startPos = matchNested(text, startPos, '{', '}');
                    break;

                case '(':
                    startPos = matchNested(text, startPos, '(', ')');
                    break;

                case '[':
                    startPos = matchNested(text, startPos, '[', ']');
                    break;

                default:
                    startPos++;
            }
        }

        return startPos;
    }

    /**
     * Match a nested set of groups, e.g. { ... }
     */
    public static int matchNested(String text, int startPos, char matchStart, char matchEnd) {
        // Starts on the opening char and returns the index after its matching close; for
        // "{a{b}c}d" from 0 it returns 7. -1 means the text ran out first.
        char c;
        int matchCount = 0;
        while (startPos < text.length()) {

            startPos = skipStringsAndComments(text, startPos);
            if (startPos >= text.length()) {
                return -1;
            }
            c = text.charAt(startPos++);

            if (c == matchEnd && --matchCount == 0) return startPos;
            else if (c == matchStart) matchCount++;
        }
        return -1;
    }

    /**
     * Returns the index of the last non-whitespace char before pos, or -1 when only whitespace
     * precedes it.
     */
    public static int matchWhiteSpaceBefore(String text, int pos) {
        char c;
        int i;

        for (i = pos - 1; i >= 0; i--) {
            c = text.charAt(i);
            if (" \t\r\n".indexOf(c) == -1) return i;
        }

        return -1;
    }

    public static int matchWhiteSpaceAfter(String text, int pos) {
        char c;
        int i;

        for (i = pos; i < text.length(); i++) {
            c = text.charAt(i);
            if (" \t\r\n".indexOf(c) == -1) return i;
        }

        return -1;
    }

    private static final Pattern NO_LINE_TERMINATOR_WHITE_SPACE_PATTERN;

    static {
        // Matches "whitespace" in the sense of <WhiteSpace> or <MultiLineComment> from ECMA-262
        // (comments that contain no <LineTerminator>), optionally followed by a
        // <SingleLineComment> up to but not including its <LineTerminator>.
        // Intended for use with Matcher.lookingAt().
        String whiteSpaceChar = "[\\x09\\x0B\\x0C\\x20\\xA0\\ufeff\\p{Zs}]";
        String multiLineComment = "/\\*(?:[^\n\r*\u2028\u2029]|\\*[^\n\r/\u2028\u2029])*\\*/";
        String singleLineComment = "//[^\n\r\u2028\u2029]*";
        String whiteSpace = "(?:" + whiteSpaceChar + "|" + multiLineComment + ")";
        String pattern = whiteSpace + "+" + "(" + singleLineComment + ")?";
        NO_LINE_TERMINATOR_WHITE_SPACE_PATTERN = Pattern.compile(pattern);
    }

    /**
     * Returns the end of the whitespace run at pos, or pos itself when there is none, and -1 when
     * pos is at or past the end.
     */
    public static int matchNoLineTerminatorWhiteSpaceAfter(String text, int pos) {
        if (pos < text.length()) {
            Matcher matcher = NO_LINE_TERMINATOR_WHITE_SPACE_PATTERN.matcher(text.substring(pos));
            if (matcher.lookingAt()) {
                return pos + matcher.end();
            } else return pos;
        } else {
            // nothing to match
            return -1;
        }
    }


    private static final Pattern WHITE_SPACE_PATTERN;

    static {
        // Line breaks are not in the char class and are consumed only as the end of a // comment,
        // so a bare newline ends the match.
        String multiLineComment = "/\\*(?:[^*]|\\*[^/])*\\*/";
        String singleLineComment = "//[^\n\r\u2028\u2029]*(?:\n|\r(?!\n)|\u2028|\u2029|\r\n|$)";
        WHITE_SPACE_PATTERN = Pattern.compile("(?:[\\x09\\x0B\\x0C\\x20\\xA0\\ufeff\\p{Zs}]|" +
                                                multiLineComment + "|" + singleLineComment + ")+");
    }

    public static int matchWhiteSpaceOrCommentsAfter(String text, int pos) {
        if (pos < text.length()) {
            Matcher matcher = WHITE_SPACE_PATTERN.matcher(text.substring(pos));
            if (matcher.lookingAt()) {
                return pos + matcher.end();
            } else return pos;
        } else {
            // nothing to match
            return -1;
        }
    }



    /**
     * Walks from the line start, stepping over strings and comments; the index is active code if a
     * step lands on it, and not if a skipped span jumps past it.
     */
    public static boolean indexIsActiveCode(String text, int index) {
        int lineStart = findLastEOL(text, index);
        int eol = findEOL(text, index);
        int currentPos = lineStart;
        while (currentPos < eol) {
            if (currentPos == index) return true;
            int newPos = skipStringsAndComments(text, currentPos);
            if (newPos > currentPos) {
                currentPos = newPos;
                if (currentPos > index) return false;
            } else {
                currentPos++;
            }
        }
        log.warn("error in indexIsActiveCode");
        return true;
    }

    /**
     * Find the next occurrence of this identifier in non-commented out code.
     */
    public static int findIdentifier(String identifier, String text, int startPos) throws Exception {
        // Finds the first whole-identifier match outside comments; in "foobar; foo" the search for
        // "foo" sees "foobar" first, moves past it and returns 8.
        int currentPos = startPos;
        while (currentPos < text.length()) {
            // the candidate may be in a comment or string, so it still needs to be verified
            int candidateIndex = text.indexOf(identifier, currentPos);
            if (candidateIndex == -1) return -1;

            int blockCommentIdx;
            String textBeforeCandidate;

            // skip over block comments that start before the candidate
            while (currentPos < candidateIndex) {
                textBeforeCandidate = text.substring(currentPos, candidateIndex);
                blockCommentIdx = textBeforeCandidate.indexOf("/*");
                if (blockCommentIdx == -1) {
                    break;
                } else if (indexIsActiveCode(textBeforeCandidate, blockCommentIdx)) {
                    if (log.isDebugEnabled()) {
                        log.debug("found block comment start, line is: "
                                + lineAroundIndex(textBeforeCandidate, blockCommentIdx));
                    }
                    // An unterminated block comment makes the skip reach the end of text, and the
                    // search gives up.
                    int newPos = skipStringsAndComments(text, currentPos + blockCommentIdx);
                    // unterminated block comment
                    if (newPos >= text.length()) {
                        return -1;
                    } else {
                        currentPos = newPos;
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("ignoring block comment start within string, line is: "
                                + lineAroundIndex(textBeforeCandidate, blockCommentIdx));
                    }
                    // the /* is inside a string
                    currentPos += blockCommentIdx + 2;
                }
            }

            // candidate was not skipped over by a block comment
            if (currentPos <= candidateIndex) {
                // scan the identifiers on the candidate's line, starting at the line start
                int lineStart = findLastEOL(text, candidateIndex);
                // Identifiers on the candidate's line are scanned from the line start, but not
                // before startPos, and the scan stops at the line end.
                currentPos = Math.max(lineStart, startPos);
                int eol = findEOL(text, candidateIndex);
                // loop over identifiers in the line to see if we have it
                while (currentPos < eol) {
                    currentPos = findNextIdentifierStart(text, currentPos);
                    // no more identifiers - give up
                    if (currentPos == -1) {
                        return -1;
                    } else {
                        // grab the identifier
                        String candidate = grabIdentifier(text, currentPos);
                        if (candidate.equals(identifier)) {
                            return currentPos;
                        } else {
                            currentPos += candidate.length();
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first position that is code and a JS identifier start, or -1 when none is left.
     */
    public static int findNextIdentifierStart(String text, int startPos) {
        char c;
        while (startPos < text.length()) {
            startPos = skipStringsAndComments(text, startPos);
            if (startPos >= text.length()) {
                return -1;
            }
            c = text.charAt(startPos);

            if (JSTranslater.isJSIdentifierStart(c)) {
                return startPos;
            } else {
                startPos++;
            }
        }

        return -1;
    }

    // note this func doesn't factor in comments and strings as well
    // as it constructs the identifier
    public static String grabIdentifier(String text, int startPos) throws Exception {
        // Collects JS identifier chars from startPos, so "abc1+x" from 0 gives "abc1"; it throws
        // when startPos is not an identifier start.
        char theChar = text.charAt(startPos);
        if (!JSTranslater.isJSIdentifierStart(theChar)) {
            throw new Exception("not at the start of an identifier");
        }
        int endPos = startPos;
        while (++endPos < text.length()) {
            theChar = text.charAt(endPos);
            if (!JSTranslater.isJSIdentifierPart(theChar)) break;
        }

        return text.substring(startPos, endPos);
    }

    // note this func doesn't factor in comments and strings as well
    // as it constructs the identifier
    static String grabIdentifierBefore(String text, int startPos) throws Exception {
        // Walks back from startPos, the identifier's last char, using Java identifier rules;
        // "a+foo" at 4 gives "foo".
        char theChar = text.charAt(startPos);
        if (!Character.isJavaIdentifierPart(theChar)) {
            throw new Exception("not on a legal identifier char");
        }
        int endPos = startPos;
        while (endPos-- > 0) {
            theChar = text.charAt(endPos);
            if (!Character.isJavaIdentifierPart(theChar)) break;
        }

        return text.substring(endPos + 1, startPos + 1);
    }

    /**
     * Returns the first position that is code rather than a string, comment or regex literal; a
     * '/' after an identifier char, ')' or ']' counts as code.
     */
    static int skipStringsAndComments(String text, int startPos) {
        char c;
        while (startPos < text.length()) {
            try {
                c = text.charAt(startPos);
            } catch (StringIndexOutOfBoundsException e) {
                if (text.length() > 200) {
                    text = text.substring(0, 200) + "....";
                }
                log.error("String index out of bounds for position: " + startPos + " while parsing text: " + text);
                throw e;
            }
            if (c == '\'' || c == '"') {
                startPos = matchString(text, startPos);
            } else if (c == '/') {
                if (text.charAt(startPos + 1) == '/') {
                    startPos = findEOL(text, startPos + 2);
                } else if (text.charAt(startPos + 1) == '*') {
                    int closeComment = text.indexOf("*/", startPos + 2);
                    if (closeComment == -1) {
                        log.warn("unterminated block comment, starting in line: " + lineAroundIndex(text, startPos));
                        return text.length();
                    } else {
                        startPos = closeComment + 2;
                    }
                } else {
                    // a '/' after an identifier char, ')' or ']' is a divide; otherwise a RegExp
                    int prevCharPos = matchWhiteSpaceBefore(text, startPos);
                    if (prevCharPos == -1 || (!Character.isJavaIdentifierPart(text.charAt(prevCharPos))
                            && text.charAt(prevCharPos) != ')' && text.charAt(prevCharPos) != ']')) {
                        startPos = matchString(text, startPos);
                    } else {
                        return startPos;
                    }
                }
            } else {
                return startPos;
            }
        }
        return startPos;
    }

    /**
     * Returns the index of the next '\r' or '\n', or the text's length when there is none.
     */
    public static int findEOL(String text, int startPos) {
        char c;
        int pos;
        for (pos = startPos; pos < text.length(); pos++) {
            c = text.charAt(pos);
            if (c == '\r' || c == '\n') {
                return pos;
            }
        }
        return pos;
    }

    /**
     * Returns the index of the line break at or before startPos, or 0 when there is none, so the
     * line's text begins one after it except on the first line.
     */
    public static int findLastEOL(String text, int startPos) {
        char c;
        int pos;
        for (pos = startPos; pos >= 0; pos--) {
            c = text.charAt(pos);
            if (c == '\r' || c == '\n') {
                return pos;
            }
        }
        // not found
        return 0;
    }

    // returns the entire line around index (context utility)
    public static String lineAroundIndex(String text, int index) {
        // The result includes the leading break: for "a\nbc\nd" at 3 it returns "\nbc".
        return text.substring(findLastEOL(text, index), findEOL(text, index));
    }

    // returns the line up to but not including position of index
    public static String lineBeforeIndex(String text, int index) {
        return text.substring(findLastEOL(text, index), index);
    }

    public void generateIdentifierStats() throws Exception {

        String virtualPath = "/isomorphic/system/Isomorphic_SmartClient.js";
        ISCSystem.execute("clearAssemblyCache").waitFor();
        Map assemblyData = getAssemblyData(virtualPath);
        List components = (List) assemblyData.get("components");

        // set explicitly to force stats generation independent of the fileAssembly configuration
        Iterator i = components.iterator();
        while (i.hasNext()) {
            Map component = (Map) i.next();
            if ("isomorphic/system/Isomorphic_SmartClient.js".equals(component.get("fileName"))) {
                component.put("obfuscatePrivateIdentifiers", "true");
                component.put("jsObfuscation", "1");
            }
        }

        configure(virtualPath, assemblyData, true);

        if (obfuscator != null) obfuscator.setReportPrivateIdentifierStats(true);

        log.warn(assemble());
    }

    /**
     * Duplicate names are ignored; once any file is added, loadFileAssembly treats the list as
     * explicit and skips default discovery and the project overlay.
     */
    public void addConfigFile(String configFile) {
        if (configFiles == null) {
            configFiles = new ArrayList();
        }
        if (!configFiles.contains(configFile)) {
            configFiles.add(configFile);
        }
    }

    // --------------------------------------------------
    // main entry point (command line utility entry point)
    // --------------------------------------------------

    public static void main(String[] args) throws Exception {

        // Parses options, applies the global flags and paths, validates webRoot and outputDir,
        // then assembles every registered path in config order, stopping at the first failure.
        CommandLineParser parser = new DefaultParser();

        String cmdLineSyntax = "FileAssembler [options]";
        Options options = new Options();
        options.addOption("h", "help", false, "Show usage message and exit");

        // OptionBuilder keeps static state, so each option's settings must be completed by the
        // create call before the next option is started.
        OptionBuilder.withLongOpt("config");
        OptionBuilder.withDescription("Use configuration file (default is $webRoot/fileAssembly.xml). " +
                "You may specify more than one config file - in that case the configs will be merged (last config wins for URI conflicts).");
        OptionBuilder.hasArgs();
        OptionBuilder.withArgName("file");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('c'));

        OptionBuilder.withLongOpt("webRoot");
        OptionBuilder.withDescription("webRoot directory (default is defined in config) - the webRoot dir is used as the base dir for relative file reference in the fileAssembly config");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('w'));

        OptionBuilder.withLongOpt("outputDir");
        OptionBuilder.withDescription("output directory (default is $webRoot/isomorphicCache");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('o'));


        if (devenv) {
            options.addOption("d", "debug", false, "Include debug code (default is false).");
            options.addOption("n", "nodebug", false, "Do not include debug code (default is true),");
            options.addOption("f", "forceObfuscation", false, "Force obfuscation of component files.");
            options.addOption("x", "sourceMode", false,
                    "Source mode - no obfuscation, or transforms, just token stripping.");

            OptionBuilder.withLongOpt("symbolTableFile");
            OptionBuilder.withDescription("Override for symbol table location.");
            OptionBuilder.hasArg();
            OptionBuilder.withValueSeparator(' ');
            OptionBuilder.withArgName("file");
            options.addOption(OptionBuilder.create("y"));

            OptionBuilder.withLongOpt("stripTokens");
            OptionBuilder.withDescription("comma-separated (with no whitespaces) list of tokens to strip " +
                    "(defaults to config property fileAssembly.stripTokenDefaults)");
            OptionBuilder.hasArg();
            OptionBuilder.withValueSeparator(' ');
            OptionBuilder.withArgName("tokenList");
            options.addOption(OptionBuilder.create('s'));
        }

        boolean debugMode = FileAssembler.config.getBoolean("debug", false);

        FileAssembler fa = new FileAssembler();

        CommandLine line = parser.parse(options, args);

        if (line.hasOption("d") && line.hasOption("n")) {
            throw new Exception("only one of -n or -d may be specified");
        } else if (devenv && line.hasOption("d")) {
            debugMode = true;
        } else if (devenv && line.hasOption("n")) {
            debugMode = false;
        }

        if (devenv && line.hasOption("f")) {
            forceObfuscation = true;
        }

        if (devenv && line.hasOption("x")) {
            sourceMode = true;
        }

        // Help is checked after the flag options, so a conflicting -d and -n still fails before
        // help is printed.
        if (line.hasOption("h")) {
            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }

        if (line.hasOption("w")) {
            // The new webRoot is put into both the static field and the config, because
            // checkConfigFile resolves relative paths through the config value.
            webRoot = ISCFile.canonicalizePath(line.getOptionValue("w"));
            FileAssembler.config.put("webRoot", webRoot);

            // update this in the obfuscator as well
            if (fa.obfuscator != null) fa.obfuscator.setWebRoot(webRoot);
        }

        // supports overriding symbol table location
        if (line.hasOption("y")) {
            String symbolTableFile = line.getOptionValue("y");
            // update this in the obfuscator as well
            if (fa.obfuscator != null) fa.obfuscator.setSymbolTableFile(symbolTableFile);
        }

        // validate the webroot
        String errorPrefix = "Specified webRoot '" + webRoot + "' ";

        // containerIO paths are not supported from the command line
        if (DataTools.isContainerIOPath(webRoot)) {
            throw new Exception(errorPrefix + "relies on containerIO - this is not supported from the command line.");
        }

        ISCFile file = ISCFile.newInstance(webRoot);
        if (!file.exists()) {
            throw new Exception(errorPrefix + "does not exist");
        } else if (!file.isDirectory()) {
            throw new Exception(errorPrefix + "is not a directory");
        } else if (!file.canRead()) {
            throw new Exception(errorPrefix + "is not readable");
        }

        log.info("Using webRoot: " + webRoot);

        // Each config path is checked and then replaced in place by its canonical form, so
        // loadFileAssembly gets absolute names.
        if (line.hasOption("c")) {
            fa.configFiles = DataTools.arrayToList(line.getOptionValues("c"));
            java.util.ListIterator i = fa.configFiles.listIterator();
            while (i.hasNext()) {
                String configFile = (String) i.next();
                if (checkConfigFile(configFile) == null) {
                    throw new Exception("Specified configFile: " + configFile + " does not exist");
                }
                i.set(checkConfigFile(configFile));
            }
        }

        // An existing outputDir must be a readable, writeable directory; a missing one is created
        // through getCacheDir, which uses the cacheDir just set.
        if (line.hasOption("o")) {
            fa.cacheDir = line.getOptionValue("o");

            file = ISCFile.newInstance(fa.cacheDir);
            errorPrefix = "Specified outputDir '" + fa.cacheDir + "' ";

            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new Exception(errorPrefix + "is not a directory");
                } else if (!file.canRead()) {
                    throw new Exception(errorPrefix + "is not readable");
                } else if (!file.canWrite()) {
                    throw new Exception(errorPrefix + "is not writeable");
                }
            } else {
                // auto create it
                log.info(errorPrefix + "does not exist - attempting to auto-create.");

                fa.getCacheDir();
            }
        }

        if (devenv && line.hasOption("s")) {
            String tokenList = line.getOptionValue("s");
            // The -s list replaces the configured default tokens for every file assembled in this
            // run.
            stripTokenDefaults = DataTools.simpleSplit(tokenList, ",");
        }

        // Every registered path is assembled in insertion order; unregistered paths do not occur
        // here, since the keys come from the same map.
        Iterator it = fa.getAssemblyInstructions().keySet().iterator();
        while (it.hasNext()) {
            String fileName = (String) it.next();
            System.out.println("Assembling " + fileName);
            try {
                fa.assembleFile(fileName, debugMode);
            } catch (Exception e) {
                log.error("Top level exception assembling file '" + fileName, e);
                throw e;
            }
        }
    }

    public static void outputHelp(String cmdLineSyntax, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(cmdLineSyntax, "", options, "");
    }

    /**
     * Relative names are resolved against the configured webRoot; a missing file returns null,
     * while a directory or unreadable file raises an exception.
     */
    protected static String checkConfigFile(String configFile) throws Exception {

        // if the config file has a relative path, assume that it's relative to $webRoot
        if (DataTools.pathIsRelative(configFile)) {
            configFile = ISCFile.canonicalizePath(FileAssembler.config.getString("webRoot") + "/" + configFile);
        }
        configFile = ISCFile.canonicalizePath(configFile);

        ISCFile file = ISCFile.newInstance(configFile);
        String errorPrefix = "Specified config file '" + configFile + "' ";

        if (!file.exists()) {
            return null;
        } else if (file.isDirectory()) {
            throw new Exception(errorPrefix + "exist, but is a directory");
        } else if (!file.canRead()) {
            throw new Exception(errorPrefix + "exists, but is not readable");
        }
        return configFile;
    }
}

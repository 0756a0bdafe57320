/*
 * Reads configuration files into a shared Config in a fixed order. loadConfig drives that order:
 * the framework file, which must be present, then optional devenv, project, interface and server
 * files, a deployment-mode server file when a particular internal class can be loaded, the listed
 * override files, an override file named by a system property, and finally single isc_config:
 * system properties. Each file passes through loadAndMerge, which finds it on the classpath or in
 * a directory and parses it with java.util.Properties or with its own key/value parser built on
 * readSplitLine. It then merges the entries into the accumulator and appends a description of the
 * file to Config.loadedConfigFiles. The static load methods parse a stream with an extended syntax
 * that adds triple-quoted multi-line values and empty values that delete keys.
 */
package com.belvenix.base;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigLoader implements IConfigLoader {
    // Logging
    private static Logger log = new Logger(ConfigLoader.class.getName());

    /**
     * File names that loadConfig looks for. They are public and non-final, so code can replace
     * them before loadConfig runs.
     */
    public static String framework = "framework.properties";
    /**
     * Computed once when the class initialises, as "devenv.framework.properties". Reassigning
     * framework later does not change this value.
     */
    public static String frameworkDevenv = "devenv." + framework;
    public static String project = "project.properties";
    public static String devenv = "devenv.properties";
    public static String interfaces = "isc_interfaces.properties";
    public static String server = "server.properties";

    protected static ClassLoader ourClassLoader = Config.class.getClassLoader();

    /**
     * Logs the attempt, uses the custom line parser rather than java.util.Properties, and throws
     * if the file is not found.
     */
    protected void loadAndMerge(String fileName, String fileLocation, Map accumulator)
                                throws Exception {
        loadAndMerge(fileName, fileLocation, accumulator, false, false);
    }

    /**
     * Read one line from the reader and check if it is split over
     * several lines using backslash escaping. If it is so, merge all
     * split lines into one string without the escaping backslashes.
     * Return null only if the end of stream has been reached.<br><br>
     *
     * <b>Note:</b> You have to provide the same StringBuilder on each
     * call. In return, the buffer is cleared before it is used,
     * which makes recycling of the buffer easier.
     */
    private static String readSplitLine(BufferedReader reader, StringBuilder sb)
        throws IOException {
        String line = reader.readLine();
        // A line without a trailing backslash is returned as is, and so is an empty line. In that
        // case sb is left untouched.
        if (line == null || line.length() == 0 ||
            line.charAt(line.length() - 1) != '\\')
            return line;
        sb.setLength(0);
        sb.append(line, 0, line.length() - 1);
        // Collects continuation lines until end of stream, an empty line, or a line without a
        // trailing backslash. For example, "a=1\" followed by "2" gives "a=12".
        while ((line = reader.readLine()) != null && line.length() > 0 &&
               line.charAt(line.length() - 1) == '\\')
            sb.append(line, 0, line.length() - 1);
        // If the stream ends while continuing, the text collected so far is returned. A final line
        // that is just "\" yields null.
        if (line == null)
            return sb.length() == 0 ? null : sb.toString();
        return sb.append(line).toString();
    }

    /**
     * Group 1 lazily takes the key up to the first ':' or '='. Group 3 is everything after it,
     * untrimmed, so "a:b=c" gives key "a" and value "b=c". A line with neither separator does not
     * match.
     */
    private static final Pattern VALID_CONFIG_LINE_PATTERN = Pattern.compile("\\s*(.*?)\\s*(:|=)(.*)");

    protected void loadAndMerge(String fileName, String fileLocation, Map accumulator, boolean suppressLog, boolean useJavaPropertyLoader)
                                throws Exception {

        // Make sure we start with "location" as a string.

        if (fileLocation == null) fileLocation = "";
        if (!suppressLog) log.info("Attempting to load " + fileName + " from " + fileLocation);

        InputStream is = null;
        // These values start as the requested name and location and are filled in only once the
        // file is found. They feed the log text and the configInfo record.
        String loadedFromLocation = fileLocation;
        String loadedFilename = fileName;

        ISCFile file = null;
        // "CLASSPATH" is a marker value, not a directory: the name is resolved as a class-loader
        // resource instead.
        if (fileLocation.equals("CLASSPATH")) {
            file = ISCFile.newInstance(DataTools.resourceFromClassLoader(fileName));
        } else {
            String path = fileName;
            // A non-empty location is used as a directory, so "/etc/app" plus "server.properties"
            // gives "/etc/app/server.properties". An empty location uses the bare name as the
            // path.
            if (!"".equals(fileLocation)) {
                path = fileLocation + "/" + fileName;
            } else {
                loadedFromLocation = fileName;
            }
            file = ISCFile.newInstance(path);
        }

        // When the file is missing, an Exception is thrown. loadConfig relies on that exception to
        // move on to its next location or file.
        if (file.exists()) {
            loadedFilename = file.getCanonicalPath();
            is = file.getInputStream();
            // For example, "CLASSPATH" becomes "CLASSPATH at location: " followed by the canonical
            // path.
            loadedFromLocation += " at location: " + loadedFilename;
            try {
                Map thisConfig = null;
                if (useJavaPropertyLoader) {
                    Properties props = new Properties();
                    props.load(is);
                    thisConfig = props;
                } else {
                    // This reader uses the platform default charset, whereas the static load
                    // methods read UTF-8. The Properties branch instead follows
                    // Properties.load(InputStream) escaping and ISO-8859-1.
                    LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    thisConfig = new ConcurrentHashMap();
                    Matcher matcher = VALID_CONFIG_LINE_PATTERN.matcher("");
                    while ((line = readSplitLine(reader, sb)) != null) {
                        // Lines are trimmed here before the '#' check, so indented comments are
                        // skipped. Keys and values are both trimmed, and an empty value is stored
                        // as an empty string rather than removing the key.
                        line = line.trim();
                        if (line.length() == 0 || line.startsWith("#")) {
                            continue;
                        }

                        if (!matcher.reset(line).find()) {
                            log.warn("Ignoring invalid config line: " + line);
                            continue;
                        }

                        String key = matcher.group(1).trim();
                        String value = matcher.group(3).trim();
                        thisConfig.put(key, value);
                    }
                }
                // The entries are merged into the caller's map. thisConfig itself is kept only for
                // the record below.
                DataTools.mapMerge(thisConfig, accumulator);

                Map configInfo = new LinkedHashMap();
                configInfo.put("name", fileName);
                configInfo.put("location", fileLocation);
                configInfo.put("loaded_from", loadedFromLocation);
                configInfo.put("filename", loadedFilename);
                // The TreeMap copy records this file's own entries, sorted by key.
                configInfo.put("contents", new TreeMap(thisConfig));
                configInfo.put("type", useJavaPropertyLoader ? "java" : "isomorphic");
                // One record is appended to this shared static list for every file that loads
                // successfully, in load order.
                Config.loadedConfigFiles.add(configInfo);

                log.info("Successfully loaded " + fileName +
                        " from " + loadedFromLocation);
            } finally {
                // The stream is closed whether or not parsing succeeded, and any error from close
                // is ignored.
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        } else {
            if (!suppressLog) {
                log.info("Unable to locate " + fileName + " in " + fileLocation);
            }

            throw new java.lang.Exception("File not found: " + fileName);
        }
    }

    /**
     * Parses a stream into a fresh accumulator, so key-removal lines have nothing to remove.
     */
    public static Map load(InputStream is) throws IOException {
        return load(is, new ConcurrentHashMap());
    }

    public static Map load(InputStream is, Map accumulator) throws IOException {
        // The stream is decoded as UTF-8 whatever the platform default charset is.
        return load(new InputStreamReader(is, Charset.forName("UTF-8")), accumulator);
    }

    /**
     * Returns only the entries parsed from this reader. The accumulator, if not null, also
     * receives them, and keys given an empty value are removed from it.
     */
    public static Map load(Reader r, Map accumulator) throws IOException {
        LineNumberReader reader = new LineNumberReader(r);
        StringBuilder sb = new StringBuilder();
        String line = null;
        Map thisConfig = new ConcurrentHashMap();
        Matcher matcher = VALID_CONFIG_LINE_PATTERN.matcher("");
        boolean inMultiline = false;
        String multilineValue = null;
        String multilineKey = null;
        java.util.List<String> keysEncountered = new java.util.ArrayList<String>();
        while ((line = readSplitLine(reader, sb)) != null) {
            // While a multi-line value is open, a line whose trimmed text ends in """ closes it.
            // The trimmed text before the quotes is appended without a newline.
            if (multilineValue != null && line.trim().endsWith("\"\"\"")) {
                multilineValue += line.trim().substring(0, line.trim().length() - 3);
                thisConfig.put(multilineKey, multilineValue);
                keysEncountered.add(multilineKey);
                multilineValue = null;
                multilineKey = null;
            } else if (multilineValue != null) {
                // Middle lines are kept untrimmed, each followed by a newline.
                multilineValue += line + "\n";
            } else {
                // Lines are not trimmed here, so only a '#' in the first column marks a comment.
                // An indented "#x=1" is stored under the key "#x".
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }

                if (!matcher.reset(line).find()) {
                    log.warn("Ignoring invalid config line: " + line);
                    continue;
                }

                String key = matcher.group(1).trim();
                String value = matcher.group(3);
                keysEncountered.add(key);
                // Group 3 is untrimmed, so the quotes must follow the separator directly. In
                // k="""abc the block opens, but in k = """abc the value does not start with """.
                if (value != null && value.startsWith("\"\"\"")) {
                    //could be a single "triple quoted" value, so check for close on line, otherwise collect multi-line value
                    if (value.trim().length() >= 6 && value.trim().endsWith("\"\"\"")) {
                        value = value.substring(3, value.trim().length()-3);
                        thisConfig.put(key, value);
                    } else {
                        multilineKey = key;
                        // Trace: k="""first gives "first\n". A next line of second""" closes the
                        // block, so the value becomes "first\nsecond".
                        multilineValue = value.substring(3) + "\n";
                        continue;
                    }
                } else {
                    value = value.trim();
                    // An empty value deletes the key from the accumulator. It does not touch
                    // entries already parsed earlier in this same reader.
                    if (value.length() == 0) value = null;
                    if (value == null) {
                        if (accumulator != null) accumulator.remove(key);
                    } else {
                        thisConfig.put(key, value);
                    }
                }
            }
        }
        // unescape escaped triple quotes in the values
        Map resultingConfig = new ConcurrentHashMap();
        for (Iterator i = thisConfig.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            String value = (String) thisConfig.get(key);
            // The literal text \"\"\" becomes """. That escaped form does not end in three quotes,
            // so it can appear inside a block without closing it.
            if (value != null) value = value.replaceAll("\\\\\"\\\\\"\\\\\"", "\"\"\"");
            resultingConfig.put(key, value);
        }
        if (accumulator != null) DataTools.mapMerge(resultingConfig, accumulator);
        return resultingConfig;
    }

    @Override
    public void loadConfig(Config accumulator) throws Exception {

        // Actual loading/merging

        //load framework.properties
        try {
            // The framework file is required: if it cannot be found or read, startup stops with an
            // Error.
            loadAndMerge(framework, "CLASSPATH", accumulator);
        } catch (Exception e) {
            throw new Error("Can't find " + framework +
                    " - unable to proceed.  Please add this file to your classpath " +
                    "and try again.  Actual error: " + e.toString());
        }

        // load devenv.framework.properties
        try {
            // The devenv and interface files are optional. Logging is suppressed for them and any
            // failure is ignored.
            loadAndMerge(frameworkDevenv, "CLASSPATH", accumulator, true, false);
        } catch (Exception e) {
            // By design.
        }

        // Might not be there...
        try {
            // The project file is optional, but its attempt and absence are still logged.
            loadAndMerge(project, "CLASSPATH", accumulator);
        } catch (Exception ignored) {
            // By design.
        }

        // load devenv.properties
        try {
            loadAndMerge(devenv, "CLASSPATH", accumulator, true, false);
        } catch (Exception ignored) {
            // By design
        }

        // load isc_interfaces.properties
        try {
            loadAndMerge(interfaces, "CLASSPATH", accumulator, true, false);
        } catch (Exception ignored) {
            // By design
        }

        // load server.properties
        // Tolerate failures as it might not exist
        try {
            // If server.properties is not on the classpath, it is tried under
            // webRoot/WEB-INF/classes and then webRoot/isomorphicConfig.
            loadAndMerge(server, "CLASSPATH", accumulator);
        } catch (Exception ignored) {
            String webRoot = accumulator.getString("webRoot");
            // The "__AUTODETECT__" value is swapped for "__USE_CONTAINER__", giving paths such as
            // "__USE_CONTAINER__/WEB-INF/classes".
            if ("__AUTODETECT__".equals(webRoot)) webRoot = "__USE_CONTAINER__";
            String configPath = webRoot + "/WEB-INF/classes";
            try {
                loadAndMerge(server, configPath, accumulator);
            } catch (Exception ignored2) {
                configPath = webRoot + "/isomorphicConfig";
                try {
                    loadAndMerge(server, configPath, accumulator);
                } catch (Exception ignored3) {
                    log.info("Unable to load " + server);
                }
            }
        }

        String deploymentClassName = "com.belvenix.internal.Deployment";
        Class deploymentClass = null;
        try {
            // The thread context class loader is tried first, then the single-argument
            // Class.forName, which uses this class's own loader.
            deploymentClass = Class.forName(deploymentClassName, true, Thread.currentThread().getContextClassLoader());
        } catch (Exception deploymentClassNotFound) {
            try {
                deploymentClass = Class.forName(deploymentClassName);
            } catch (Exception deploymentClassNotFoundPart2) {
            }
        }
        // Runs only when the class was found and isomorphic.internal is not yet set. Setting it to
        // "true" stops a second loadConfig on the same accumulator from repeating this block.
        if (deploymentClass != null && accumulator.get("isomorphic.internal") == null) {
            accumulator.put("isomorphic.internal", "true");
            String deploymentMode = (String) accumulator.get("deployment.mode");
            if (deploymentMode == null) {
                // When no deployment.mode is configured, it comes from a reflective call to the
                // class's static no-argument mode(). Exceptions from that call propagate out of
                // loadConfig.
                Method m = deploymentClass.getMethod("mode");
                deploymentMode = (String) m.invoke(deploymentClass);
                accumulator.put("deployment.mode", deploymentMode);
            }
            log.info("Isomorphic internal - starting in deployment mode: " + deploymentMode);
            // A mode of "prod" yields "server-prod.properties", which is searched in the same
            // three places as server.properties.
            String serverMode = "server-" + deploymentMode + ".properties";
            try {
                loadAndMerge(serverMode, "CLASSPATH", accumulator);
            } catch (Exception ignored) {
                String webRoot = accumulator.getString("webRoot");
                if ("__AUTODETECT__".equals(webRoot)) webRoot = "__USE_CONTAINER__";
                String configPath = webRoot + "/WEB-INF/classes";
                try {
                    loadAndMerge(serverMode, configPath, accumulator);
                } catch (Exception ignored2) {
                    configPath = webRoot + "/isomorphicConfig";
                    try {
                        loadAndMerge(serverMode, configPath, accumulator);
                    } catch (Exception ignored3) {
                        log.info("Unable to load " + serverMode);
                    }
                }
            }
        }

        // load any project-specified configuration overrides
        // these will be loaded by one of two mechanisms:
        // 1) as a location relative to the current working directory
        // 2) as an entry on the classpath
        List configOverrides = accumulator.getList("loadConfigOverrides", new ArrayList());
        // Each override entry is tried on the classpath and then on the filesystem, both with
        // java.util.Properties. If both succeed, the filesystem copy is merged second.
        for (Iterator i = configOverrides.iterator(); i.hasNext();) {
            String override = (String) i.next();

            // try to load as a resource from classpath
            try {
                loadAndMerge(override, "CLASSPATH", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load override: " + override + " via CLASSPATH.");
            }

            // try to load relative to the current working directory
            try {
                loadAndMerge(override, "", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load override: " + override + " via filesystem - skipping.");
            }
        }

        // try to load a command-line specified override via its explicit path and if
        // that fails try once more from the classpath
        String cliOverride = null;
        try {
            // Under a security manager this read can throw, in which case the command-line
            // override file is skipped.
            cliOverride = System.getProperty("isc_config.override");
        } catch (Exception e) {
            log.warn("Can't check for command-line config override because system's security won't alow" +
                    " access to isc_config.override property.");
        }
        // Unlike the list overrides, the explicit path is tried first and the classpath only if
        // that fails.
        if (cliOverride != null) {
            try {
                loadAndMerge(cliOverride, "", accumulator, false, true);
            } catch (Exception e) {
                try {
                    loadAndMerge(cliOverride, "CLASSPATH", accumulator, false, true);
                } catch (Exception ee) {
                    log.warning("Could not load command-line specified override: " + cliOverride +
                            " via explicit path or CLASSPATH - skipping.");
                }
            }
        }


        // Configuration Overrides passed as -Disc_config:key=value, take the highest precedence
        Properties systemProps = System.getProperties();
        // Runs after every file is loaded. Each system property named isc_config:<key> is put
        // directly into the accumulator, so -Disc_config:webRoot=/srv sets webRoot to "/srv"
        // without going through mapMerge.
        for (Iterator iterator = systemProps.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            if (key.toString().startsWith("isc_config:")) {
                String overrideProp = key.toString().substring("isc_config:".length());
                String value = (String) systemProps.get(key);
                accumulator.put(overrideProp, value);
                log.info("Command line config override -> " + overrideProp + ": " + value);
            }
        }
    }
}

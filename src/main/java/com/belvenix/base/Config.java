package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.util.AtomicFileOutputStream;
import com.belvenix.util.DataTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang.StringUtils;

/**
 * The Config class provides methods to aid in parsing configuration files.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class Config extends DataTypeMap {
            
    private static Logger log = new Logger(Config.class.getName());
    public static List loadedConfigFiles = new ArrayList();

    protected static volatile Config globalConfig = null;        
    // the config being loaded by initGlobalConfig, which holds the class lock while it loads
    private static Config loadingConfig = null;

    /**
     * Returns the global config data. If the config has not been loaded yet
     * and initIfNull=true, {@link #initGlobalConfig(boolean)} is called to load it.
     * 
     * @param initIfNull Whether to allow initialization of the global config if it has not been built yet.
     * @return The global config structure, or null if not loaded yet and initIfNull=false
     */
    public static Config getGlobal(boolean initIfNull) {
        if (loadingConfig != null && Thread.holdsLock(Config.class)) return loadingConfig;
        // Initialization failures are logged and swallowed, so the result can still be null even
        // when initIfNull is true.
        if (globalConfig == null && initIfNull) {
            try {
                initGlobalConfig(false);
            } catch (Exception e) {
                log.error(e);
            }
        }
        return globalConfig;
    }

    /**
     * Returns the global config data, the {@link #getGlobal(boolean)} with a value of true
     * for the initIfNull argument.
     * 
     * @return The global config structure
     */
    public static Config getGlobal() {
        return getGlobal(true);
    }

    /**
     * Returns a property from the config data.
     * 
     * @param propertyName
     * @return The Object stored at the property (usually a String, but could be any supported type)
     */
    public static Object getProperty(String propertyName) {
        return getGlobal().get(propertyName);                
    }
                
    /**
     * (Re)loads the global config structure using a ConfigLoader.
     * 
     * @throws Exception
     */
    public static synchronized Config initGlobalConfig() throws Exception {
        return initGlobalConfig(true);
    }

    /**
     * Loads the global config structure using a ConfigLoader and applies any
     * "system.setProperty" entries as system properties.
     * 
     * @param reloadConfig Whether to reload the config. If not, and the globalConfig is already set, the
     * globalConfig will just be returned.
     * @throws Exception
     */
    public static synchronized Config initGlobalConfig(boolean reloadConfig) throws Exception {
        // With reloadConfig=false an existing config is returned unchanged; only a null global
        // triggers a load.
        if (!reloadConfig && globalConfig != null) return globalConfig;

        Config config = new Config();
        // Code running inside loadConfig that calls getGlobal on this thread sees this instance
        // instead of starting a second load; other threads see it only once it is loaded.
        loadingConfig = config;
        try {
            ConfigLoader cl = new ConfigLoader();
            cl.loadConfig(config);
        } finally {
            loadingConfig = null;
        }
        globalConfig = config;
        
        // Each key under "system.setProperty." becomes a JVM system property;
        // "system.setProperty.a.b: x" sets "a.b" to "x". A value that is not a String fails the
        // cast below.
        Config setPropertyMap = config.getSubtree("system.setProperty");                                     
        Iterator i = setPropertyMap.keySet().iterator();
        while(i.hasNext()) {
            String property = (String) i.next();
            String value = (String) setPropertyMap.get(property);
            log.info("Applying system property " + property + ": " + value);
            System.setProperty(property, value);
        }           

        return globalConfig;
    }            

    /**
     * Creates a set of Properties from the provided Map. 
     * For simple Maps, this could be done with the Properties constructor. This method allows for more complex situations.
     */
    public static Properties buildProperties(Map map) {
        return (Properties) DataTools.mapMerge(map, new Properties());
    }  
    
    public Config[] interpolateCascade = null;
    
    // Holds interpolated, escape-stripped values, keyed by the config key; it is cleared by every
    // put, remove, putAll and clear on the map.
    public Map cache = Collections.synchronizedMap(new HashMap());
	
    /**
     * Load all plain-old-properties from the file's inputStream into this config Map.
     * similar to Properties.load(), but you can have sub-hashes
     * 
     * @param iscFile ISCFile object from which to get the inputStream
     * @throws IOException
     */
    public void load(ISCFile iscFile) throws IOException {
    	load(iscFile.getInputStream());
    }
        	
    /**
     * Load all plain-old-properties from the named file into this config Map.
     * similar to Properties.load(), but you can have sub-hashes
     * 
     * @param fileName name of file in a directory known to config
     * @throws IOException
     */
    public void load(String fileName) throws IOException {
        load(ISCFile.newInstance(fileName));
    }

    /**
     * Load all plain-old-properties from the inputStream argument into this config Map.
     * similar to Properties.load(), but you can have sub-hashes
     * 
     * @param is inputStream to be parsed
     * @throws IOException
     */
    public void load(InputStream is) throws IOException {
        putAll(ConfigLoader.load(is));
    }
    
    protected boolean doInterpolate = true;

    public void setInterpolation(boolean val) {
        doInterpolate = val;
    }    
    
    public Config clone() {
        return new Config(map);
    }

    
    public Config() {
        this(Collections.synchronizedMap(new HashMap()), null);
    }
        
    /**
     * Wraps a copy of the given data; any modification of the copy clears the cache of
     * interpolated values.
     */                             
    public Config(Map data) {
    	// The source map is locked while it is copied, so a synchronized map being updated
    	// elsewhere cannot change during the HashMap copy.
    	synchronized (data) {
	        // The data is copied into a fresh map, so later writes to the caller's map are not
	        // seen here, and writes here do not reach it.
	        this.map = Collections.synchronizedMap(new HashMap(data) {
	            public Object remove(Object key) {
	                Object value = get(key);
	                super.remove(key);
	                // Every mutation drops all cached interpolations, because any cached value may
	                // have been built from the key that just changed.
	                clearCache();
	                return value;
	            } 
	        
	            public Object put(Object key, Object value) {
	                Object oldValue = get(key);
	                super.put(key, value);
	                clearCache();
	                return oldValue;
	            }
	        
	            public void putAll(Map map) {
	                super.putAll(map);
	                clearCache();
	            }
	        
	            public void clear() {
	                super.clear();
	                clearCache();
	            }
	        });
    	}
    }  
    
    /**
     * Create a new Config object that falls back to other Config objects when resolving variables.
     * If a variable referenced during interpolation is not found in this object, it is looked up
     * in the list passed in.
     * 
     * @param data Map of data to load into this Config.
     * @param interpolateCascade Other Config objects - these will be used in order for variable lookup where
     * keys are not found in <tt>data</tt>
     */
    public Config(Map data, Config ... interpolateCascade) {
		this(data);
        // Lookups fall back to these configs in array order when a variable cannot be found in
        // this one.
        this.interpolateCascade = interpolateCascade;  
    }      
            
    public void clearCache() {
        if (cache != null) cache.clear();
    }
    
    
    /**
     * Returns the uninterpolated value at a given key
     * 
     * @param key
     * @return Object at point of key, or null if key doesn't exist.
     */
    public Object getUninterpolated(Object key) {
        return super.get(key);
    }
    
    /**
    * Returns the interpolated value at a given key, with backslash escapes removed
    * @param key
    * @return Object at point of key, or null if key doesn't exist.
    */
    public Object get(Object key) {
        // This is the path that reads and fills the cache; get(key, false) always re-interpolates
        // and leaves escapes in place.
        return get(key, true);
    }
    
    public Object get(Object key, boolean removeBackslashEscapeChars) {
        if (key == null) return null;

        Object value = null;
        
        if (removeBackslashEscapeChars) {
            value = cache.get(key);
            // Only escape-stripped results are cached, so a false flag must bypass the cache to
            // keep escapes in the returned value.
            if (value != null) return value;
        }

        // The value is worked out and cached under the map's lock, which every put, remove,
        // putAll and clear also takes before it clears the cache, so no stale value is cached.
        synchronized (map) {
            value = getUninterpolated(key);
            if (value == null) return value;
        
            // resolve any embedded variables in string values
            if (value instanceof String) {
                try {
                    // Interpolation runs before the escapes are removed. The lookbehind in every
                    // pattern then skips a reference written as "\${x}", and the next line turns it
                    // into a literal "${x}".
                    if (doInterpolate) value = interpolate(value.toString());
                    if (removeBackslashEscapeChars) {
                        value = REF_ESCAPE_PATTERN.matcher(value.toString()).replaceAll("\\$");                
                    }
                } catch (Exception e) {
                    // An interpolation failure is printed and not thrown; the value stays
                    // uninterpolated or partly interpolated, and it is not cached.
                    e.printStackTrace();
                    return value;
                }            
            }        
        
            // Nested maps are wrapped so that reads from them also interpolate and keep the same
            // fallback cascade.
            if (value instanceof Map && !(value instanceof Config)) value = new Config((Map)value, interpolateCascade);
            
            if (value != null && removeBackslashEscapeChars) {
                cache.put(key, value);
            }
        }
        return value;        
    }
        
    // Matches both "$ENV{NAME}" and "${ENV:NAME}", with an optional ",default" part. Example:
    // "$ENV{HOME,/tmp}" gives HOME, or "/tmp" when HOME is unset.
    private static final Pattern ENV_VAR_PATTERN = Pattern.compile("(?<!\\\\)(?:(?:\\$ENV\\{)|(?:\\$\\{ENV:))([^}{]+)\\}");
    private static final Pattern VAR_PATTERN = Pattern.compile("(?<!\\\\)\\$\\{(?!ENV:)([^}{]+)\\}");
    // A bare "$name" may contain word characters and dots; the lookahead keeps "$ENV{...}" from
    // being read as a variable called ENV.
    private static final Pattern BARE_VAR_PATTERN = Pattern.compile("(?<!\\\\)\\$(?!ENV)([\\w.]+)");
    // Form: "jndi:context:key:name". The key group is optional, but the colons around it are
    // required.
    private static final Pattern JNDI_PATTERN = Pattern.compile("(?<!\\\\)jndi\\:([^:]+):([^:]+)?:(\\S+)");
    // Matches a backslash followed by "$", and is used after interpolation to drop the backslash.
    private static final Pattern REF_ESCAPE_PATTERN = Pattern.compile("\\\\\\$");
    
    protected Object interpolate(Object value) throws Exception {
        if (value instanceof String) return interpolate((String)value);
        return value;
    }
    
    protected String interpolate(String value) throws Exception {
        if (value == null) return null;        
        
        // keep substituting until no more references are found
        boolean matched;
        // Each pass replaces at most one reference per pattern, and the loop repeats until a pass
        // finds nothing. A substituted value that itself holds references is therefore expanded
        // too, and a self-referencing value never terminates.
        do {
            matched = false;
            
            Matcher matcher = ENV_VAR_PATTERN.matcher(value);                        
            if (matcher.reset(value).find()) {
                matched = true;
                String envRef = matcher.group(1);               
                
                String envVarName = null; 
                String defaultValue = null;
                
                int commaIndex = envRef.indexOf(",");
                if (commaIndex != -1) {
                    envVarName = envRef.substring(0,commaIndex).trim();
                    defaultValue = envRef.substring(commaIndex + 1).trim();                    
                } else {
                    // Without a comma the name is not trimmed, so spaces inside the braces become
                    // part of the variable name.
                    envVarName = envRef;
                }
                                
                String envVarValue = System.getenv(envVarName);
                if (envVarValue == null && defaultValue != null) envVarValue = defaultValue;
                if (envVarValue == null) {                    
                    throw new Exception("$ENV directive: " + value + " references undefined env var and does not specify a default");
                }
                // quoteReplacement stops "$" or "\" in the env value from being taken as group
                // references by replaceFirst.
                value = matcher.replaceFirst(Matcher.quoteReplacement(envVarValue));
            }
            
            matcher.usePattern(VAR_PATTERN);
            if (matcher.reset(value).find()) {
                matched = true;
                String varName = matcher.group(1);
                // Uses false so that escapes inside the referenced value survive until the outer
                // get strips them once, and so the cache is not read from the middle of an
                // interpolation.
                Object interpolatedValueObj = get(varName, false);
                if (interpolatedValueObj == null && interpolateCascade != null) {
                    for (Config c : interpolateCascade) {
                        interpolatedValueObj = c.get(varName, false);
                        if (interpolatedValueObj != null) break;
                    }
                }
                if (interpolatedValueObj == null) {                    
                    throw new Exception("variable expansion failed for variable: " + varName);
                }
                String interpolatedValue = interpolatedValueObj.toString();
                value = matcher.replaceFirst(Matcher.quoteReplacement(interpolatedValue));
            }

            matcher.usePattern(BARE_VAR_PATTERN);
            if (matcher.reset(value).find()) {
                matched = true;
                String varName = matcher.group(1);
                Object interpolatedValueObj = get(varName, false);
                if (interpolatedValueObj == null && interpolateCascade != null) {
                    for (Config c : interpolateCascade) {
                        interpolatedValueObj = c.get(varName, false);
                        if (interpolatedValueObj != null) break;
                    }
                }
                if (interpolatedValueObj == null) {                    
                    throw new Exception("variable expansion failed for variable: " + varName);
                }
                String interpolatedValue = interpolatedValueObj.toString();                
                value = matcher.replaceFirst(Matcher.quoteReplacement(interpolatedValue));
            }
            
            matcher.usePattern(JNDI_PATTERN);
            if (matcher.reset(value).find()) {
                matched = true;
                
                // The parts of the reference are interpolated in turn, so the context, key and
                // name can themselves contain variables.
                String contextName = interpolate(matcher.group(1));
                String jndiKey = interpolate(matcher.group(2));
                String entryName = interpolate(matcher.group(3));
                
                Context ctx = JNDI.bindConfiguredContext(contextName);
                String interpolatedValue = "";
                if (ctx instanceof DirContext) {
                    Attributes attrs = ((DirContext)ctx).getAttributes(entryName, new String [] {jndiKey});
                    Attribute attr = null;
                    if (attrs != null) attr = attrs.get(jndiKey);
                    if (attrs == null || attr == null)
                        throw new Exception("unable to resolve jndi reference: " + value + " - lookup failed for key: " + jndiKey);

                    NamingEnumeration ne = attr.getAll();
                    while (ne.hasMore()) {
                        // A multi-valued attribute is joined with commas, for example the values a
                        // and b become "a,b".
                        interpolatedValue += ne.next().toString();
                        if (ne.hasMore()) interpolatedValue += ",";
                    }               
                } else {
                    // Only directory contexts are supported; any other context type fails the
                    // whole interpolation.
                    throw new Exception("Resolved context type: " + ctx.getClass().getName() + " is not supported.");
                }
                
                value = matcher.replaceFirst(Matcher.quoteReplacement(interpolatedValue));
            }
    
        } while (matched);
    
        
        return value;
    }    
    
    
    public DataTypeMap getMap(Object key, Map defaultValue) {
        return getConfig(key, defaultValue);
    }
    
    public Config getConfig(Object key) {
        return getConfig(key, null);        
    }
    
    public Config getConfig(Object key, Map defaultValue) {
        Object value = get(key);
        if (value instanceof Config) {
            return (Config)value;            
        } else if (value instanceof Map) {
            return new Config ((Map) value, interpolateCascade);
        } else if (value == null) {
            if (defaultValue != null) {
                if (defaultValue instanceof Config) return (Config)defaultValue;
                return new Config (defaultValue, interpolateCascade);
            } else {
                return null;
            }
        } else {
            // A non-map value here fails with ClassCastException and does not return null.
            return new Config ((Map) value, interpolateCascade);
        }
    }    

    /**
     * Returns all the key/value pairs existing at the given namespace, without removing the key-prefix. Use this for example
     * with a "SQLBlock" prefix to get all the configuration variables starting with the prefix
     * 
     * @param key (eg, "SQLBlock");
     * @return keys and values at the point of key in new Config object with original keys
     */
    public Config getConfigBlock(String key) {
        return new Config (DataTools.getPrefixed(key, this), interpolateCascade);
    }
    
    public Config getSubtree(String key) {
        // The keys in the result lose the "key." prefix, unlike getConfigBlock, which keeps the
        // full keys.
        return new Config (DataTools.getSubtreePrefixed(key, this), interpolateCascade);
    }    
    
    public void clearSubtree(String key) {
        DataTools.clearSubtreePrefixed(key, this);
    }    
    
    /**
     * merges subTree into a particular attribute (key) in this structure.  A common use case is to
     * attach some complex data structure around a particular point in a config data structure.
     */
    public void putSubtree(String key, Map subTree)
    {
    	Iterator i = subTree.keySet().iterator();
    	while (i.hasNext()) {
            String subKey = (String)i.next();
            // Each put clears the whole cache, so a large subtree costs one cache clear per entry.
            put(key + "." + subKey, subTree.get(subKey));
    	}
    }    
        
    public Properties asProperties() {           
        return buildProperties(this);
    }
    
    
    /**
     * Sets a value if and only if the key in question is not currently set.  Useful
     * for setting defaults.
     * 
     * @param key
     * @param value
     */
    public void setIfNull(Object key, Object value) {
        if (!containsKey(key)) put(key, value);
    }

    
	public Object getClassInstance() throws Exception {
		return getClassInstance(null); 
	}
    
	public Object getClassInstance(String key) throws Exception {					
		String value;
		// With a null key the root "implementer" setting is read first; if that is missing, the
		// fallback below looks up the literal "null.implementer".
		if (key == null) {
			// This is a special case to support the special-case Config root 
			// setting "implementer" which is the standard way in DataSources
			// to load non-default classes, and having to call getClassInstance
			// with null, and having that load the default class, not the 
			// specified class makes this something of a trap for the unwary.
			value = getString("implementer");
		} else {
			value = getString(key);
		}
		if (value == null) value = getString(key + ".implementer");
		
		Object classInstance = null;
		try {
		    // This is only an existence check that gives a clearer error message; the instance is
		    // created on the next line.
		    Reflection.classForName(value);
	    } catch (Exception ce) {
            throw new Exception("Class " + value + " specified by config directive: " + key + " does not exist in runtime");
		}

		classInstance = Reflection.instantiateClass(value);

		// Init element if it's auto-configurable
		if (classInstance instanceof IAutoConfigurable) {
            initClassInstance(classInstance, key, this);
		}
		return classInstance;
	}    
    
	
	/**
	 * Merges together the master config (eg, the server configuration) and an overriding config for a particular configRoot. 
	 * Used as a helper for class-specific configuration overrides.
	 * 
	 * @param configRoot
	 * @param overrideConfig
	 * @return Merged config, using the same Config cascade mechanism to look hierarchically up from the proximity of the configRoot to the global config root (eg, loggers.Query -> loggers root -> server config root)
	 * @throws Exception 
	 */
	public static Config getOverlayConfig(String configRoot, Config overrideConfig) throws Exception {
		// A null root returns the override as it is, with no merge and no global fallback.
		if (configRoot == null) return overrideConfig; // eg, if initAutoConfigurable(null) was called to prevent autoconfiguration
		
		if (overrideConfig == null || overrideConfig == globalConfig) return globalConfig;
		
		// Uses the global config as the cascade, so variables that are missing from the overlay
		// still resolve globally.
		Config targetConfig = new Config(Collections.synchronizedMap(new HashMap()), globalConfig);
		
		// Grab the original configuration values
		Config masterConfig = globalConfig.getSubtree(configRoot);
		Iterator it = masterConfig.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			// Values are copied uninterpolated, so variables are resolved later against the merged
			// overlay and not against the master alone.
			targetConfig.put(configRoot + "." + key, masterConfig.getUninterpolated(key));
		}
		
		// Overwrite with the overriding configuration values
		Iterator keyIt = overrideConfig.keySet().iterator();
		while (keyIt.hasNext()) {
			String key = (String)keyIt.next();
			// The override Config might come from getSubtree(), so always use getUninterpolated()
			targetConfig.put(configRoot + "." + key, overrideConfig.getUninterpolated(key));
		}
		return targetConfig;
	}
	
	/**
	 * Instantiates the class configured at the given key, using the global config overlaid with overrideConfig.
	 * 
	 * @param key
	 * @param overrideConfig
	 * @return the new instance
	 * @throws Exception
	 */
    public static Object getClassInstance(String key, Config overrideConfig) throws Exception {
		return getOverlayConfig(key, overrideConfig).getClassInstance(key);
	}


    /**
     * Helper method that sets the instance's properties and, if it implements the IAutoConfigurable
     * interface, initializes it.
     * 
     * @param classInstance
     * Instance of the class to be initialized.
     * @param overrideConfig 
     * Configuration to override the global config.
     * 
     * @throws Exception
     */
    public static void initClassInstance(Object classInstance, Config overrideConfig) throws Exception {
    	initClassInstance(classInstance, null, overrideConfig);
    }

    /**
     * Helper method that sets the instance's properties and, if it implements the IAutoConfigurable
     * interface, initializes it.
     * 
     * @param classInstance
     * Instance of the class to be initialized.
     * @param configRoot
     * Configuration root for the item.
     * @param overrideConfig 
     * Configuration to override the global config.
     * 
     * @throws Exception
     */
    public static void initClassInstance(Object classInstance, String configRoot, Config overrideConfig) throws Exception {
        // Configure the instance using overrideConfig merged with base config
    	if (configRoot == null) {
    		setInstanceProperties(classInstance, configRoot, overrideConfig);
    	} else {
            // The subtree is taken relative to configRoot, and getOverlayConfig adds the root
            // prefix back before merging with the global values.
            setInstanceProperties(classInstance, configRoot, getOverlayConfig(configRoot, overrideConfig.getSubtree(configRoot)));
    	}
    	// Init the autoconfigurable, automatically applying base config 
    	if (classInstance instanceof IAutoConfigurable) {
    		((IAutoConfigurable)classInstance).initAutoConfigurable(configRoot);
    	}
    }

    /**
     * Helper method to configure a class without checking to see whether it's 
     * an instance of IAutoConfigurable.
     * @param classInstance
     * @param configRoot
     * @param config 
     */
    public static void setInstanceProperties(Object classInstance, String configRoot, Config config) throws Exception {
    	if (config == null) {
    		config = globalConfig;
    	}
    	// From here on the property names are relative to configRoot.
    	if (configRoot != null) config = config.getSubtree(configRoot);
    	DataTypeMap setPropertiesOpts = DataTools.buildMap("directAssignToFields", new Boolean(true), "convertJSONStrings", new Boolean(true));
    	// Wrapped with the global config as the cascade, so a variable that cannot be found
    	// locally resolves against global keys.
    	DataTools.setProperties(new Config(config, globalConfig), classInstance, setPropertiesOpts);
    }        
    
    public Object put(Object key, Object value) {
        return super.put(key,value);
    }
    
    public void putAll(Map map) {
        super.putAll(map);
    }    
    
    public String getString(Object key, String defaultValue) {
        String s = super.getString(key, defaultValue);
        if (s != null) s=s.trim();
        return s;
    }
    
    
    /**
     * Use this method instead of getString for paths. The value is canonicalized and the
     * result is cached.
     *
     * @param key config key holding the path
     * @return canonicalized path, or null if not set
     */
    public String getPath(String key) {
        return getPath(key, null);
    }

    public String getPath(String key, String def) {
        String value = getString(key, def);
        if (value == null) return value;

        value = ISCFile.canonicalizePath(value);
        // Putting into the cache by hand means a later get(key) returns this canonical path until
        // the next mutation.
        cache.put(key, value);
        return value;
    }
    
    
    public static void deleteProperties(List properties) throws Exception {
        if (properties == null) return;
        
        Iterator i = properties.iterator();
        while (i.hasNext()) {
            deleteProperty((String)i.next());
        }
    }                      

    public static void deleteProperty(String key) throws Exception {
        persistProperty(key, null);
    }
    
    public static void deleteProperties(List properties, String propertyFile) throws Exception {
        if (properties == null) return;
        
        Iterator i = properties.iterator();
        while (i.hasNext()) {
            deleteProperty((String)i.next(), propertyFile);
        }
    }
        
    public static void deleteProperty(String key, String propertyFile) throws Exception {
        persistProperty(key, null, propertyFile);
    }        
        
    public static void persistProperties(Map properties, String propertyFile) throws Exception {
        if (properties == null) return;
        
        Iterator i = properties.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next().toString();
            Object value = properties.get(key);
            if (value == null) persistProperty(key, null, propertyFile);
            else persistProperty(key, value.toString(), propertyFile);
        }
    }
        
    public static void persistProperties(Map properties) throws Exception {
        if (properties == null) return;
        
        Iterator i = properties.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next().toString();
            Object value = properties.get(key);
            if (value == null) persistProperty(key, null);
            else persistProperty(key, value.toString());
        }        
    }

    public static void persistProperty(String key, String value) throws Exception {    
        
        // Write the property to every loaded config file rather than tracking which file
        // a particular property came from, since properties can be overridden and overlaid
        // across multiple files.
        Iterator i = loadedConfigFiles.iterator();
        while (i.hasNext()) {
            Map configData = (Map)i.next();
            String filename = (String)configData.get("filename");
            // Every loaded file is rewritten. A file that does not contain the key has it
            // appended, or, for a delete, is left with the same lines.
            persistProperty(key, value, filename);
        }
    }

    public static void persistProperty(String key, String value, String propertyFile) throws Exception {
        Config config = Config.getGlobal();
        // Silently ignore writes that are null
        if (key == null) return;
        if (propertyFile == null) return;
              
        String logContext = "property '" + key + "' with value: " + value + " to file: " + propertyFile;
         
        log.debug("Going to write " + logContext);
                
        boolean isRelative =  DataTools.pathIsRelative(propertyFile);
        // Relative paths resolve against isomorphicConfig under the web root when devenv is true,
        // and otherwise against WEB-INF/classes.
        if (isRelative) {
            if (config.getBoolean("devenv",false))
                propertyFile = config.getPath("webRoot") + "/isomorphicConfig/" + propertyFile;
            else {
                propertyFile = config.getPath("webRoot") +  "/WEB-INF/classes/" + propertyFile;
            }
        }
        
        if (DataTools.isContainerIOPath(propertyFile)) {
            throw new Exception("Unable to persist " + logContext + " because SmartClient is running " +
                    "in containerIO mode (WAR deployment, no direct filesystem access).  To fix this, " +
                    "set the webRoot variable in your server.properties if possible.");
        }

        File theFile = new File(propertyFile);        
        if (!theFile.exists()) {
            boolean created = theFile.createNewFile();
            if (!created) {
                throw new Exception("Unable to persist " + logContext + " because " + propertyFile +
                        " does not exist and creating new file at that location failed.");
            }
        }
                
        InputStream is = null;
        OutputStream os = null;
        PrintStream ps = null;
        try {        
            is = new FileInputStream(theFile);
            // The file is read and rewritten at the same time; AtomicFileOutputStream is what
            // keeps the input from being truncated while it is still being read.
            os = new AtomicFileOutputStream(theFile);
            ps = new PrintStream(os);
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));        
            String line = null;
            boolean replacedInline = false;
            List seenProperties = new ArrayList();
            while ((line = reader.readLine()) != null) {      
                // Pattern.quote makes dots in the key literal. The key must start at the beginning
                // of the line, so indented or commented-out entries are kept as they are.
                Matcher matcher = Pattern.compile("^" + Pattern.quote(key) + "\\s*(:|=)").matcher(line);
                if (matcher.find()) {
                    replacedInline = true;
                    // Null value means delete
                    if (value != null) ps.println(key + ": " + value);
                    seenProperties.add(key);
                } else ps.println(line);
            }

            // A new key is appended at the end; deleting a key that is not present writes nothing.
            if (!replacedInline && value != null)
                ps.println(key + ": " + value);                   
            
        } catch (Exception e) {
            log.warn("Unable to persist property '" + key + "' with value: " + value + " to propertyFile: " + propertyFile, e);
            throw e;
        } finally {
            if (is != null) try { is.close(); } catch (Exception e) {}
            // The PrintStream is closed before os, which flushes buffered output first. Closing os
            // afterwards is then a second close.
            if (ps != null ) try { ps.close();} catch (Exception e) {}
            if (os != null) try { os.close(); } catch (Exception e) {}
        }                   
    }
        
    public static String expandPathVariables(String path) {
        return expandPathVariables(path, false);
    }
    
    public static String expandPathVariables(String path, boolean removeWebroot) {
        return expandPathVariables(path, removeWebroot, false);
    }
    
    public static String expandPathVariables(String path, boolean removeWebroot, boolean dontAddWebroot) {

        if (path == null) return path;                                        
        
        String webroot = globalConfig.getPath("webRoot");
        
        PathExpansionVariable[] pathExpansionVariables = getPathExpansionVariables(); 
        for (PathExpansionVariable variable : pathExpansionVariables) { 
            path = variable.expand(path);
        }
        
        // If removeWebroot is set, make the path relative by removing the absolute path to the web root
        if (removeWebroot) {
            // Removes every occurrence of the web root path, not only a leading one.
            path = StringUtils.replace(path, webroot, "");
            // Otherwise, assure that this path is "absolute" with a path from the web root        
        } else if (!dontAddWebroot && !path.startsWith(webroot))  {                
            path = webroot + "/" + path;
        } 
                        
        return path;
    }
    
    public static String contractPathVariables(String path) {
        if (path == null) return path;
        
        PathExpansionVariable[] pathExpansionVariables = getPathExpansionVariables(); 
        for (PathExpansionVariable variable : pathExpansionVariables) { 
            path = variable.contract(path);
        }                
        
        return path;
    }
    
    protected static class PathExpansionVariable {

        protected String variable, expansion;        
        PathExpansionVariable(String variable, String expansion) {
            if (variable == null) throw new IllegalArgumentException("Must supply a non-null variable to be expanded");
            // A null expansion becomes "", so expand deletes the token. contract then uses "" as
            // the search string, which StringUtils.replace leaves unchanged.
            if (expansion == null) expansion = "";
            this.variable = variable;
            this.expansion = expansion;
        }
        
        protected String expand(String path) {
            return StringUtils.replace(path, variable, expansion);
        }

        protected String contract(String path) {
            return StringUtils.replace(path, expansion, variable);
        }
    }

    private static PathExpansionVariable[] pathExpansionVariables = null;

    /**
     * This method lazy-initializes a static list of path expansion variables that will be reused in expansion operations.
     * <p>
     * An expansion variable has a name portion and a path location to which it corresponds.
     * <p>
     * Once initialized, the list is sorted so that the entry with the *longest* expansion is first, to ensure that shorter
     * expansions which may be substrings of the longer values do not result in an incorrectly-expanded string.
     *
     * @return a static array containing all the current PathExpansionVariable objects.
     */
    public synchronized static PathExpansionVariable[] getPathExpansionVariables() {

        // Built only once; later changes to webRoot or the other paths are not seen until the JVM
        // restarts.
        if (pathExpansionVariables == null) {
            pathExpansionVariables = new PathExpansionVariable[]{
                    new PathExpansionVariable("[WEBROOT]", globalConfig.getPath("webRoot")),
                    new PathExpansionVariable("[SCROOT]", globalConfig.getPath("isomorphicDir")),
                    new PathExpansionVariable("[SHAREDDS]", globalConfig.getPath("project.datasources")),
                    new PathExpansionVariable("[SHAREDAPPS]", globalConfig.getPath("project.apps")),
                    new PathExpansionVariable("[VBWORKSPACE]", globalConfig.getPath("workspaceDir")),
                    new PathExpansionVariable("[TOOLS]", globalConfig.getPath("toolsDir"))
            };

            // Longest expansion first, so contract replaces a deeper path such as webRoot/tools
            // with [TOOLS] before the shorter webRoot is matched as [WEBROOT].
            Arrays.sort(pathExpansionVariables, new Comparator<PathExpansionVariable>() {
                public int compare(PathExpansionVariable o1, PathExpansionVariable o2) {
                    int length1 = o1.expansion.length();
                    int length2 = o2.expansion.length();
                    if (length1 > length2) {
                        return -1;
                    } else if (length1 == length2) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

        return pathExpansionVariables;
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * @return default charset for encoding
     */
    public static java.nio.charset.Charset defaultCharset(){ 
      return UTF_8;     
    }
}

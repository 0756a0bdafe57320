/*
 * Exercises Config in six areas. It loads the global config through its chain of files, with
 * interpolation and system-property overrides. It checks that a failed reload keeps the old
 * global, that a value is interpolated later through a fallback config, and that triple-quoted
 * values can span lines. It also edits a properties file in place and builds a configured bean
 * from a config prefix. Tests that change the shared global config or ConfigLoader's static
 * framework name put them back in finally blocks so later loads behave normally.
 */
package com.belvenix.base;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Target of getClassInstance: its public fields are filled from the keys under the bean's
     * config prefix, and Base supplies getConfigRoot and getLocalConfig.
     */
    public static class Bean extends Base {
        public String name;
        public int count;
        public List roles;
    }

    @Test
    public void loadsFilesInOrderWithInterpolationAndOverrides() throws Exception {
        // A system property with the isc_config: prefix overrides the value from the files; it is
        // cleared in finally.
        System.setProperty("isc_config:configtest.level", "commandLine");
        try {
            // Reloading replaces the global config, so values other tests put into the old one are
            // not carried over.
            Config config = Config.initGlobalConfig();
            assertEquals("commandLine", config.getString("configtest.level"));
            assertEquals("override", config.getString("configtest.overridden"));
            assertEquals("com.belvenix.auth.ConfigAuthenticator", config.getString("authenticator.simpleConfig"));
            String webRoot = config.getString("webRoot");
            // Both the braced and the bare variable forms resolve to the loaded webRoot.
            assertEquals(webRoot + "/x", config.getString("configtest.braces"));
            assertEquals(webRoot + "/y", config.getString("configtest.bare"));
            // An environment variable that is not set falls back to the default written in the
            // value.
            assertEquals("fallback", config.getString("configtest.envDefault"));
            // Two references in one value are each expanded.
            assertEquals(System.getenv("PATH") + "|" + System.getenv("PATH"), config.getString("configtest.twoEnv"));
            // Loading the config can also set JVM system properties, not only config keys.
            assertEquals("applied", System.getProperty("configtest.sysprop"));
        } finally {
            System.clearProperty("isc_config:configtest.level");
            // Reloads without the override so the global config matches the files again.
            Config.initGlobalConfig();
        }
    }

    @Test
    public void failedReloadKeepsTheLoadedConfig() throws Exception {
        Config loaded = Config.getGlobal();
        // Points the loader at a framework file that does not exist, so the reload throws an
        // Error.
        ConfigLoader.framework = "nosuch.properties";
        try {
            Config.initGlobalConfig();
            fail();
        } catch (Error expected) {
        } finally {
            // Restored in finally, since a wrong static name would make every later load fail.
            ConfigLoader.framework = "framework.properties";
        }
        // The global instance is replaced only after a load succeeds.
        assertSame(loaded, Config.getGlobal());
    }

    @Test
    public void valueWithAnUndefinedVariableIsInterpolatedOnceTheVariableIsThere() throws Exception {
        Config fallback = new Config();
        // Variables missing from the primary map are resolved through the fallback config.
        Config config = new Config(new java.util.HashMap(java.util.Collections.singletonMap("k", "${v}/x")), fallback);
        // While v is undefined the raw text comes back unchanged, and the result is not fixed: the
        // same key resolves once the fallback has v.
        assertEquals("${v}/x", config.getString("k"));
        fallback.put("v", "value");
        assertEquals("value/x", config.getString("k"));
    }

    @Test
    public void tripleQuotedValueOpenedAloneOnItsLine() throws Exception {
        Config config = new Config();
        // For k the opening quotes end their line, and that newline is not part of the value,
        // giving "first\nlast"; single opens and closes on one line.
        config.load(new ByteArrayInputStream("k=\"\"\"\nfirst\nlast\"\"\"\nsingle=\"\"\"one\"\"\"\n".getBytes("UTF-8")));
        assertEquals("first\nlast", config.getString("k"));
        assertEquals("one", config.getString("single"));
    }

    @Test
    public void persistsAndDeletesPropertyInFile() throws Exception {
        // The test edits a copy, so the real server.properties is never changed.
        File file = tmp.newFile("server.properties");
        // Loading the global config fills loadedConfigFiles with a name and filename for each file
        // it read.
        Config.getGlobal();
        for (Object loaded : Config.loadedConfigFiles) {
            Map info = (Map) loaded;
            if ("server.properties".equals(info.get("name"))) {
                Files.copy(new File((String) info.get("filename")).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        List<String> original = Files.readAllLines(file.toPath());

        // An existing key is rewritten in place in "key: value" form, and a new key is appended as
        // the last line, so there is one line more than the original.
        Config.persistProperty("authenticator.simpleConfig", "com.example.Other", file.getPath());
        Config.persistProperty("configtest.added", "yes", file.getPath());
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(original.size() + 1, lines.size());
        assertTrue(lines.contains("authenticator.simpleConfig: com.example.Other"));
        assertEquals("configtest.added: yes", lines.get(lines.size() - 1));

        // Deleting the appended key and then the key the copy already had leaves one line fewer
        // than the original.
        Config.deleteProperty("configtest.added", file.getPath());
        Config.deleteProperty("authenticator.simpleConfig", file.getPath());
        lines = Files.readAllLines(file.toPath());
        assertEquals(original.size() - 1, lines.size());
        assertFalse(String.join("\n", lines).contains("authenticator.simpleConfig"));
    }

    @Test
    public void createsAndConfiguresClassInstance() throws Exception {
        // The key names the class, and its subkeys give the field values; a list value becomes a
        // List.
        Bean bean = (Bean) Config.getGlobal().getClassInstance("configtest.bean");
        assertEquals("beanName", bean.name);
        assertEquals(3, bean.count);
        assertEquals(Arrays.asList("a", "b"), bean.roles);
        assertEquals("configtest.bean", bean.getConfigRoot());
        assertEquals("beanName", bean.getLocalConfig().getString("name"));
    }
}

/*
 * Runs the assembler's command-line entry point and its IAssembly interface on a throwaway copy of
 * the web app, then compares the written outputs with expected text. Before each test, copyWebApp
 * saves every key in KEYS from both the assembler's config and the global config, then overrides
 * webRoot and servlet.compress in both. After each test, restoreConfig puts those values back so
 * later tests in the same JVM see the original settings. Each test writes its output under an
 * "out" folder that the TemporaryFolder rule deletes along with the copied web root.
 */
package com.belvenix.assembly;

import static org.junit.Assert.*;

import com.belvenix.base.Config;
import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.InterfaceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs FileAssembler on a copy of the web app (src/main/webapp) with its isomorphicConfig/fileAssembly.xml.
 */
public class FileAssemblerTest {

    /**
     * Each test gets a fresh directory, deleted afterwards, that holds both the copied web root
     * and the assembler's output.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Any key a test overrides must be listed here, or restoreConfig leaves the changed value in
     * place for later tests.
     */
    static final String[] KEYS = {"webRoot", "servlet.compress", "FileAssembler.syntaxScanComponentFiles"};
    /**
     * set writes to both configs in step, so the assembler and the DataSource lookup always see
     * the same values.
     */
    Config[] configs;
    /**
     * saved[c][k] holds the value KEYS[k] had in configs[c] before the test, or null if the key
     * was absent; with two configs and three keys this is a 2x3 array.
     */
    Object[][] saved;
    String webRoot;
    String out;

    @Before
    public void copyWebApp() throws Exception {
        // The path is made canonical so that paths built from webRoot match, as strings, the paths
        // the assembler reports in messages and return values.
        File root = tmp.newFolder("webroot").getCanonicalFile();
        // The source path is relative to the working directory, so these tests must run from the
        // project root.
        FileUtils.copyDirectory(new File("src/main/webapp"), root);
        webRoot = root.getPath();
        out = new File(tmp.getRoot(), "out").getCanonicalPath();
        // FileAssembler reads Base.config, the DataSource lookup the global config
        configs = new Config[] {FileAssembler.config, Config.getGlobal()};
        saved = new Object[configs.length][KEYS.length];
        for (int c = 0; c < configs.length; c++) {
            for (int k = 0; k < KEYS.length; k++) saved[c][k] = configs[c].get(KEYS[k]);
        }
        set("webRoot", webRoot);
        set("servlet.compress", "true");
    }

    /**
     * Every config in configs is written, so the two never disagree during a test.
     */
    void set(String key, String value) {
        for (Config config : configs) config.put(key, value);
    }

    @After
    public void restoreConfig() {
        for (int c = 0; c < configs.length; c++) {
            for (int k = 0; k < KEYS.length; k++) {
                // A key that was absent before the test is removed rather than set to null, so it
                // is absent again.
                if (saved[c][k] == null) configs[c].remove(KEYS[k]);
                else configs[c].put(KEYS[k], saved[c][k]);
            }
        }
        // assembleVirtualComponent assigns the static FileAssembler.webRoot directly, so it is
        // recomputed here from the restored config.
        FileAssembler.webRoot = FileAssembler.config.getPath("webRoot");
    }

    String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    @Test
    public void mainBuildsEveryAssembly() throws Exception {
        // -w relative to the working directory
        String relativeWebRoot = new File("").getCanonicalFile().toPath().relativize(new File(webRoot).toPath()).toString();
        // The web root is passed as a path relative to the working directory, which covers how -w
        // resolves relative paths; with no -c, the web app's own assembly config is used.
        FileAssembler.main(new String[] {"-w", relativeWebRoot, "-o", out});

        // no jsStripping: the files verbatim, DEBUG blocks and tokens kept
        assertEquals(read(webRoot + "/js/a.js") + "\n" + read(webRoot + "/js/b.js") + "\n",
                read(out + "/assembled/plain.js"));
        // full stripping of a.js (DEBUG, the DEV token, comments and whitespace gone), b.js with "none"
        String app = read(out + "/assembled/app.js");
        // Only a.js is stripped; b.js keeps its comment and its trailing blank lines, and each
        // component is followed by one newline.
        assertEquals("var a=1;function add(x,y){    return x+y}\nvar msg=\"hello, \"+    \"world\";\n"
                + "/* b.js */\nvar b = \"b\";\n\n\n", app);
        // The .gz file exists because copyWebApp sets servlet.compress to true, and it must
        // decompress to exactly the text of app.js.
        try (GZIPInputStream gz = new GZIPInputStream(new FileInputStream(out + "/assembled/app.js.gz"))) {
            assertEquals(app, IOUtils.toString(gz, StandardCharsets.UTF_8));
        }
        // the jsFileList: Alpha and Beta (Gamma excluded) inside the module guard
        String modules = read(out + "/assembled/modules.js");
        // The wrapper runs its body only when the Core module is present and Demo is not yet
        // loaded.
        assertTrue(modules.startsWith("if(window.isc&&window.isc.module_Core&&!window.isc.module_Demo){isc.module_Demo=1;"));
        assertTrue(modules.contains("isc.definingFramework=true;var alpha = 1;\n\n\n\nvar beta = alpha + 1;\nisc._debugModules"));
        // A second load of the same module takes the else branch, which logs a warning instead of
        // defining it again.
        assertTrue(modules.endsWith("logWarn(\"Duplicate load of module 'Demo'.\");}\n"));
        // views.js and ds.js are XML definitions turned into JS create calls, and each DataSource
        // field lists its attributes alphabetically.
        assertEquals("isc.VLayout.create({ID:\"mainPanel\",width:\"100%\","
                + "members:[isc.Label.create({ID:\"title\",contents:\"Hello\"})]});\n", read(out + "/assembled/views.js"));
        assertEquals("isc.DataSource.create({ID:\"supplyItem\",fields:[{name:\"itemID\",primaryKey:true,type:\"sequence\"},"
                + "{length:128,name:\"itemName\",type:\"text\"}]});\n", read(out + "/assembled/ds.js"));
    }

    @Test
    public void configFilesAndErrors() throws Exception {
        // relative -c paths are relative to the webRoot; an XML and a JS config are merged
        FileUtils.write(new File(webRoot, "only.xml"), "<fileAssembly><assemblies><assembly key=\"/x.js\">"
                + "<components><component>js/b.js</component></components></assembly></assemblies></fileAssembly>",
                StandardCharsets.UTF_8);
        // The JS form of a config is an object literal keyed by output path, each entry giving its
        // component list.
        FileUtils.write(new File(webRoot, "only.js"), "{ '/y.js': { components: ['js/a.js'] } }",
                StandardCharsets.UTF_8);
        // -c takes both file names that follow it; each is resolved against the web root, and the
        // two configs are merged.
        FileAssembler.main(new String[] {"-w", webRoot, "-c", "only.xml", "only.js", "-o", out});
        assertTrue(new File(out, "x.js").exists());
        assertEquals(read(webRoot + "/js/a.js") + "\n", read(out + "/y.js"));
        // Only the two given configs are read, so nothing from the web app's default config is
        // built.
        assertFalse(new File(out, "assembled").exists());

        // A config file that does not exist fails with this exact message, naming the file as it
        // was given.
        assertEquals("Specified configFile: nope.xml does not exist",
                assertThrows(Exception.class, () -> FileAssembler.main(new String[] {"-w", webRoot, "-c", "nope.xml"})).getMessage());
        assertEquals("Specified webRoot '" + webRoot + "/nope' does not exist",
                assertThrows(Exception.class, () -> FileAssembler.main(new String[] {"-w", webRoot + "/nope"})).getMessage());

        // with syntax scanning on, a JS syntax error stops the assembly naming the file
        set("FileAssembler.syntaxScanComponentFiles", "true");
        // b.js is overwritten only after the valid runs above; the scan runs only because the key
        // was set just before.
        FileUtils.write(new File(webRoot, "js/b.js"), "var b = ;\n", StandardCharsets.UTF_8);
        Exception e = assertThrows(Exception.class,
                () -> FileAssembler.main(new String[] {"-w", webRoot, "-c", "only.xml", "-o", out + "2"}));
        // The message is passed as the failure text, so a mismatch shows what the assembler
        // actually reported.
        assertTrue(e.getMessage(), e.getMessage().contains(webRoot + "/js/b.js"));
    }

    @Test
    public void assembleVirtualComponent() throws Exception {
        // This test calls the interface directly rather than main, so the static web root is set
        // here, and restoreConfig resets it.
        FileAssembler.webRoot = webRoot;
        IAssembly fa = (IAssembly) InterfaceProvider.load("IAssembly");

        // For type "ds" the component is a DataSource ID, and the result is the path of the JS
        // file written under isomorphicCache/virtualXML/shared/ds.
        String ds = fa.assembleVirtualComponent("ds", "supplyItem");
        assertEquals(webRoot + "/isomorphicCache/virtualXML/shared/ds/supplyItem.ds.xml.js", ds);
        assertEquals("isc.DataSource.create({ID:\"supplyItem\",fields:[{name:\"itemID\",primaryKey:true,type:\"sequence\"},"
                + "{length:128,name:\"itemName\",type:\"text\"}]});\n", read(ds));

        // For type "xmlFile" the relative path is kept and ".js" is appended, under
        // isomorphicCache/virtualXML.
        String view = fa.assembleVirtualComponent("xmlFile", "views/panel.xml");
        assertEquals(webRoot + "/isomorphicCache/virtualXML/views/panel.xml.js", view);
        assertTrue(read(view).startsWith("isc.VLayout.create({ID:\"mainPanel\""));

        // An assembly key that appears in no config gives null, not an exception.
        assertNull(fa.assembleFile("/nope.js"));
    }

    @Test
    public void missingComponentLeavesNoPartialFiles() throws Exception {
        // the second component does not exist: each run fails, and no partial x.js or x.js.gz is left to
        // pass as up to date on the next run
        FileUtils.write(new File(webRoot, "miss.xml"), "<fileAssembly><assemblies><assembly key=\"/x.js\" compress=\"true\">"
                + "<components><component>js/a.js</component><component>js/nope.js</component></components>"
                + "</assembly></assemblies></fileAssembly>", StandardCharsets.UTF_8);
        // Two runs: if a failed first run had left its outputs, the second could treat them as up
        // to date.
        for (int run = 0; run < 2; run++) {
            Exception e = assertThrows(Exception.class,
                    () -> FileAssembler.main(new String[] {"-w", webRoot, "-c", "miss.xml", "-o", out}));
            assertTrue(e.getMessage(), e.getMessage().contains(webRoot + "/js/nope.js"));
            // Neither the plain output nor its compressed form may survive the failure.
            assertFalse(new File(out, "x.js").exists());
            assertFalse(new File(out, "x.js.gz").exists());
        }
    }
}

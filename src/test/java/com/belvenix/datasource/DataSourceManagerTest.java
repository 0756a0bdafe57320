/*
 * Tests DataSource loading, pooling, reloading after a file changes, and caching of failed
 * lookups, using ds.xml files written to a temporary folder that is placed first on
 * project.datasources. setUp writes a parent and an inheriting child before each test. tearDown
 * restores the search path, turns pooling back on and clears lookup caching in the shared global
 * config. Each DataSource taken is handed back with free so the pool stays consistent across
 * tests.
 */
package com.belvenix.datasource;

import static org.junit.Assert.*;

import com.belvenix.base.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 15: DataSources from .ds.xml files through DataSourceManager and PoolableDataSourceFactory. */
public class DataSourceManagerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is the shared global config, so changes reach later tests in the JVM unless tearDown
     * undoes them.
     */
    private Config config = Config.getGlobal();
    private String datasources;

    @Before
    public void setUp() throws Exception {
        datasources = config.getString("project.datasources");
        // Placed first so the temporary definitions are found before any of the project's own.
        config.put("project.datasources", tmp.getRoot().getPath() + "," + datasources);
        write("dsl_parent", "<DataSource ID=\"dsl_parent\"><fields><field name=\"id\" type=\"sequence\" primaryKey=\"true\"/>"
            + "<field name=\"note\" type=\"text\"/></fields></DataSource>");
        // dsl_item inherits id and note, redefines note as a password, and adds status with a
        // length and a value map.
        write("dsl_item", "<DataSource ID=\"dsl_item\" inheritsFrom=\"dsl_parent\"><fields>"
            + "<field name=\"status\" type=\"text\" length=\"1\"><valueMap><value key=\"A\">Active</value>"
            + "<value key=\"I\">Inactive</value></valueMap></field><field name=\"note\" type=\"password\"/></fields></DataSource>");
    }

    @After
    public void tearDown() {
        config.put("project.datasources", datasources);
        config.put("datasource.pool.enabled", "true");
        config.remove("datasource.cacheFailedLookups");
    }

    private File write(String id, String xml) throws Exception {
        File file = new File(tmp.getRoot(), id + ".ds.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void definitionIsReadFromDsXml() throws Exception {
        DataSource ds = DataSourceManager.getDataSource("dsl_item", null);
        try {
            assertTrue(ds instanceof BasicDataSource);
            // The inherited fields come first, in the parent's order, then the child's new field.
            assertEquals(Arrays.asList("id", "note", "status"), ds.getFieldNames());
            assertEquals(Arrays.asList("id"), ds.getPrimaryKeys());
            // id is taken from the parent unchanged; note is redefined in the child, so it is not
            // purely inherited.
            assertTrue(ds.isPureInherited(ds.getField("id")));
            assertFalse(ds.isPureInherited(ds.getField("note")));
            assertEquals(Integer.valueOf(1), ds.getField("status").getLength());
            assertEquals("Inactive", ((Map) ds.getField("status").get("valueMap")).get("I"));
            // password counts as a subtype of text, and sequence as a subtype of integer.
            assertTrue(ds.simpleTypeInheritsFrom(ds.getField("note").getType(), "text"));
            assertTrue(ds.simpleTypeInheritsFrom(ds.getField("id").getType(), "integer"));
        } finally {
            DataSourceManager.free(ds);
        }
    }

    @Test
    public void freedDataSourceReturnsToPoolUnlessPoolIsOff() throws Exception {
        // Neither instance has been freed, so the second request gets its own distinct instance.
        DataSource first = DataSourceManager.getDataSource("dsl_parent", new DSRequest());
        DataSource second = DataSourceManager.getDataSource("dsl_parent", new DSRequest());
        assertNotSame(first, second);
        DataSourceManager.free(first);
        DataSourceManager.free(second);
        DataSource again = DataSourceManager.getDataSource("dsl_parent", null);
        // With both freed, the next request reuses one of them from the pool.
        assertTrue(again == first || again == second);
        DataSourceManager.free(again);

        // With pooling off, each request builds a new instance, and free does not keep it for
        // reuse.
        config.put("datasource.pool.enabled", "false");
        DataSource unpooled = DataSourceManager.getDataSource("dsl_parent", null);
        DataSourceManager.free(unpooled);
        DataSource unpooledAgain = DataSourceManager.getDataSource("dsl_parent", null);
        assertNotSame(unpooled, unpooledAgain);
        assertFalse(unpooledAgain == first || unpooledAgain == second);
    }

    @Test
    public void staleDataSourceIsDiscardedAfterItsFileChanges() throws Exception {
        DataSource ds = DataSourceManager.getDataSource("dsl_item", null);
        DataSourceManager.free(ds);
        // An instance freed while its file is unchanged comes back from the pool.
        assertSame(ds, DataSourceManager.getDataSource("dsl_item", null));
        DataSourceManager.free(ds);

        File file = write("dsl_item", "<DataSource ID=\"dsl_item\"><fields><field name=\"code\" primaryKey=\"true\"/></fields></DataSource>");
        // Moving the time stamp 2 s ahead makes the change visible even if both writes land within
        // the file system's time stamp resolution.
        file.setLastModified(file.lastModified() + 2000);
        DataSource fresh = DataSourceManager.getDataSource("dsl_item", null);
        assertNotSame(ds, fresh);
        assertEquals(Arrays.asList("code"), fresh.getFieldNames());
        DataSourceManager.free(fresh);
    }

    @Test
    public void failedLookupsAreCachedWhenConfigured() throws Exception {
        // Without caching, a missing ID gives null and is looked up again, so a file written later
        // is found.
        assertNull(DataSourceManager.getDataSource("dsl_late", null));
        write("dsl_late", "<DataSource ID=\"dsl_late\"/>");
        DataSource found = DataSourceManager.getDataSource("dsl_late", null);
        assertNotNull(found);
        DataSourceManager.free(found);

        config.put("datasource.cacheFailedLookups", "true");
        assertNull(DataSourceManager.getDataSource("dsl_later", null));
        write("dsl_later", "<DataSource ID=\"dsl_later\"/>");
        // With caching on, the first failure is remembered, so the file written afterwards is
        // never read, even over ten lookups.
        for (int i = 0; i < 10; i++) assertNull(DataSourceManager.getDataSource("dsl_later", null));
    }
}

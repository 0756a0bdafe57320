package com.belvenix.sqladmin;

import static org.junit.Assert.*;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLDriver;
import com.belvenix.sql.SQLTableCreator;
import com.belvenix.util.DataTools;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 18: SQLTableCreator.createTable makes the table of a DataSource (src/test/resources/sqladmin)
 * on MariaDB, PostgreSQL and H2 standing in for SQL Server, and the DataSource then works on it.
 */
public class SQLTableCreatorTest {

    private static Object datasources;

    @BeforeClass
    public static void loadConfig() throws Exception {
        Config config = Config.getGlobal();
        config.load(SQLTableCreatorTest.class.getResourceAsStream("/sqladmin.properties"));
        datasources = config.getUninterpolated("project.datasources");
        config.put("project.datasources", datasources + ",src/test/resources/sqladmin");
    }

    @AfterClass
    public static void restoreConfig() {
        Config.getGlobal().put("project.datasources", datasources);
    }

    static void createTable(String dsName, boolean dropTables) throws Exception {
        SQLDataSource ds = (SQLDataSource) DataSourceManager.getDataSource(dsName, null);
        try {
            SQLTableCreator.createTable(ds, dropTables);
        } finally {
            DataSourceManager.freeDataSource(ds);
        }
    }

    static Map add(String dsName, String name) throws Exception {
        Map values = new HashMap();
        values.put("name", name);
        values.put("price", 2.5);
        values.put("created", new Date(1700000000000L));
        return new DSRequest(dsName, "add").setValues(values).execute().getDataMap();
    }

    static List fetch(String dsName) throws Exception {
        return new DSRequest(dsName, "fetch").execute().getDataList();
    }

    /** Creates the table, adds a row, creates it again with dropTables: the row is gone and keys start at 1 again. */
    private static void recreate(String dsName) throws Exception {
        createTable(dsName, true);
        add(dsName, "old");
        createTable(dsName, true);
        Map row = add(dsName, "new");
        assertEquals(1L, ((Number) row.get("id")).longValue());
        assertEquals("new", row.get("name"));
        assertEquals(2.5, ((Number) row.get("price")).doubleValue(), 0);
        assertEquals(new Date(1700000000000L), row.get("created"));
        assertEquals(1, fetch(dsName).size());

        // job 14 on the created table: a boolean (a text column, or one character Y/N) comes back as a
        // Boolean and matches in criteria; a float (PostgreSQL's real) comes back as it was given
        Map on = new DSRequest(dsName, "add").setValues(DataTools.buildMap("name", "on", "active", true, "price", 9.99, "yn", true))
                .execute().getDataMap();
        assertEquals(Boolean.TRUE, on.get("active"));
        assertEquals(Boolean.TRUE, on.get("yn"));
        assertEquals(9.99, on.get("price"));
        assertEquals(Arrays.asList(on), new DSRequest(dsName, "fetch").setCriteria(DataTools.buildMap("active", true, "yn", true)).execute().getDataList());
        on.put("yn", false);
        assertEquals(on, new DSRequest(dsName, "update").setValues(on).execute().getDataMap());
        assertEquals(Arrays.asList(on), new DSRequest(dsName, "fetch").setCriteria(DataTools.buildMap("yn", false)).execute().getDataList());
    }

    @Test
    public void createTableOnMariaDB() throws Exception {
        recreate("sa_orders_maria");
    }

    @Test
    public void createTableOnPostgreSQL() throws Exception {
        recreate("sa_orders_pg");
    }

    /** After createTable with dropTables, MariaDB's foreign key checks are on again on the pooled connection. */
    @Test
    public void foreignKeyChecksStayOnAfterDrop() throws Exception {
        SQLDriver.execute("DROP TABLE IF EXISTS sa_fk_child", null, "sa_maria", null);
        SQLDriver.execute("DROP TABLE IF EXISTS sa_fk_parent", null, "sa_maria", null);
        SQLDriver.execute("CREATE TABLE sa_fk_parent (id INT PRIMARY KEY) ENGINE=InnoDB", null, "sa_maria", null);
        SQLDriver.execute("CREATE TABLE sa_fk_child (id INT PRIMARY KEY, parent INT,"
                + " FOREIGN KEY (parent) REFERENCES sa_fk_parent (id)) ENGINE=InnoDB", null, "sa_maria", null);
        createTable("sa_orders_maria", true);
        try {
            SQLDriver.update("INSERT INTO sa_fk_child VALUES (1, 99)", "sa_maria", null);
            fail("orphan row accepted");
        } catch (SQLException expected) {
        }
    }

    /** SQLServerDriver on H2: an identity key comes back from the add, and the fetch finds the row. */
    @Test
    public void createTableAddAndFetchOnSQLServerStandIn() throws Exception {
        createTable("sa_orders_mssql", false);
        Map row = add("sa_orders_mssql", "h2");
        assertEquals(1L, ((Number) row.get("id")).longValue());
        List rows = fetch("sa_orders_mssql");
        assertEquals(1, rows.size());
        assertEquals("h2", ((Map) rows.get(0)).get("name"));
    }
}

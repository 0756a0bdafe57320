/*
 * Checks the autotest snapshot and restore on both databases through one shared helper. Config is
 * loaded and restored around the class by SQLTableCreatorTest, and autotestOff clears the autotest
 * and devenv keys after each test so none carry over. snapshotAndRestore builds a table with one
 * row, switches autotest on, adds and changes rows, and checks that the snapshot was listed. It
 * then requires restoreDB to bring back just the original row, and restoring a database with no
 * snapshot to throw.
 */
package com.belvenix.sqladmin;

import static org.junit.Assert.*;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.sql.SQLDriver;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 19: with devenv and autotest.running on, the first update through a wrapped connection
 * snapshots the database (database sa_autotest, with stubs/db) and SQLDriver.restoreDB puts it back.
 */
public class AutotestSnapshotTest {

    private static Config config = Config.getGlobal();

    @BeforeClass
    public static void loadConfig() throws Exception {
        SQLTableCreatorTest.loadConfig();
    }

    @AfterClass
    public static void restoreConfig() {
        SQLTableCreatorTest.restoreConfig();
    }

    @After
    public void autotestOff() {
        config.remove("autotest.running");
        config.remove("autotest.restoreDBList");
        config.remove("devenv");
    }

    /**
     * dsName is the DataSource under test, createDatabase the statement that makes the snapshot
     * database, adminDb the name it is run on, and db the prefix of the expected restore entry.
     */
    private static void snapshotAndRestore(String dsName, String createDatabase, String adminDb, String db) throws Exception {
        try {
            SQLDriver.update(createDatabase, adminDb, null);
        } catch (SQLException exists) {
            // PostgreSQL has no CREATE DATABASE IF NOT EXISTS
        }
        config.put("devenv", "true");
        SQLTableCreatorTest.createTable(dsName, true);
        // This row is added before autotest is on, so it exists when the snapshot is taken and is
        // what the restore must bring back.
        Map row = SQLTableCreatorTest.add(dsName, "one");

        // as README writes it in a config file: an empty list
        config.load(new ByteArrayInputStream("autotest.restoreDBList: ,\nautotest.running: true\n".getBytes()));
        SQLTableCreatorTest.add(dsName, "two");
        Map changed = new HashMap(row);
        changed.put("name", "changed");
        // Changes the original row too, so the restore must undo an update as well as the added
        // row.
        new DSRequest(dsName, "update").setValues(changed).execute();
        // The first update has registered db.sa_autotest, the entry restoreDB is later given.
        assertEquals(Arrays.asList(db + ".sa_autotest"), config.getList("autotest.restoreDBList"));
        assertEquals(2, SQLTableCreatorTest.fetch(dsName).size());

        SQLDriver.restoreDB(db + ".sa_autotest");
        // Restore leaves exactly the original row with its original name.
        assertEquals(Arrays.asList(row), SQLTableCreatorTest.fetch(dsName));
        try {
            SQLDriver.restoreDB(db + ".sa_nosnapshot");
            fail("a failed db command must fail the restore");
        } catch (Exception expected) {
        }
    }

    @Test
    public void snapshotAndRestoreOnMariaDB() throws Exception {
        snapshotAndRestore("sa_auto_maria", "CREATE DATABASE IF NOT EXISTS sa_autotest", "sa_maria", "sa_maria_auto");
    }

    @Test
    public void snapshotAndRestoreOnPostgreSQL() throws Exception {
        snapshotAndRestore("sa_auto_pg", "CREATE DATABASE sa_autotest", "sa_pg", "sa_pg_auto");
    }
}

/*
 * Runs raw SQL through SQLDriver's static calls on each configured database, passing null as the
 * connection so SQLDriver supplies one, except where a test brings its own from
 * SQLConnectionManager. setUp recreates sq_raw empty before every test, so each starts from zero
 * rows. The tests check return values, NULL handling, release of pooled connections over many
 * calls, propagation of failures, and a name resolved through JNDI.
 */
package com.belvenix.sql;

import static org.junit.Assert.*;

import com.belvenix.base.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Job 17: raw SQL through SQLDriver's static calls on the configured databases, pooled connections. */
@RunWith(Parameterized.class)
public class SQLDriverTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> databases() {
        return Arrays.asList(new Object[][] { { "mariadb" }, { "postgres" } });
    }

    private String db;

    public SQLDriverTest(String db) {
        this.db = db;
    }

    @Before
    public void setUp() throws Exception {
        SQLDriver.execute("DROP TABLE IF EXISTS sq_raw", null, db, null);
        // execute returns false here because CREATE TABLE produces no result set.
        assertFalse(SQLDriver.execute("CREATE TABLE sq_raw (id INT PRIMARY KEY, note VARCHAR(50))", null, db, null));
    }

    @Test(timeout = 20000)
    public void rawSqlOnConfiguredDatabase() throws Exception {
        // update returns the affected row count, 1 for each statement.
        assertEquals(1, SQLDriver.update("INSERT INTO sq_raw (id, note) VALUES (1, 'one')", db, null));
        assertEquals(1, SQLDriver.update("INSERT INTO sq_raw (id, note) VALUES (?, ?)", Arrays.asList(2, "it's two"), db, null));
        // A null in the parameter list is bound as SQL NULL, read back as null below.
        assertEquals(1, SQLDriver.update("UPDATE sq_raw SET note = ? WHERE id = ?", Arrays.asList(null, 1), db, null));

        List rows = SQLDriver.getTransformedResults("SELECT id, note FROM sq_raw ORDER BY id", db, null);
        assertEquals(2, rows.size());
        assertNull(((Map) rows.get(0)).get("note"));
        assertEquals("it's two", ((Map) rows.get(1)).get("note"));
        assertEquals(2L, ((Number) SQLDriver.getScalarResult("SELECT COUNT(*) FROM sq_raw", db, null)).longValue());
        // A query with no row gives a null scalar instead of an exception.
        assertNull(SQLDriver.getScalarResult("SELECT note FROM sq_raw WHERE id = 3", db, null));
        // true because the SELECT produces a result set.
        assertTrue(SQLDriver.execute("SELECT * FROM sq_raw", null, db, null));
    }

    /** More calls than the pool has connections (8): each call frees the connection it took. */
    @Test(timeout = 20000)
    public void repeatedCallsDoNotExhaustThePool() throws Exception {
        // 20 rounds of three calls each is 60 connection uses against a pool of 8, which would
        // stall until the timeout if one were kept.
        for (int i = 0; i < 20; i++) {
            // The loop index as key gives 20 distinct rows, counted at the end.
            SQLDriver.update("INSERT INTO sq_raw (id, note) VALUES (?, 'n')", Arrays.asList(i), db, null);
            SQLDriver.getTransformedResults("SELECT * FROM sq_raw", db, null);
            SQLDriver.getScalarResult("SELECT COUNT(*) FROM sq_raw", db, null);
        }
        assertEquals(20L, ((Number) SQLDriver.getScalarResult("SELECT COUNT(*) FROM sq_raw", db, null)).longValue());
    }

    /** execute on a connection the caller passed in leaves it to the caller, open. */
    @Test(timeout = 20000)
    public void executeLeavesTheCallersConnectionOpen() throws Exception {
        // A connection taken from the pool directly, so the finally block must give it back.
        java.sql.Connection conn = SQLConnectionManager.getConnection(db);
        try {
            SQLDriver.execute("INSERT INTO sq_raw (id, note) VALUES (1, 'a')", conn, db, null);
            // The same connection still runs a statement after execute, so execute has not closed
            // it.
            assertTrue(conn.createStatement().execute("SELECT * FROM sq_raw"));
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    /** A failed statement is retried once on a new connection and the error then reaches the caller. */
    @Test(timeout = 20000)
    public void failingStatementReachesTheCaller() throws Exception {
        try {
            // Both rows share key 1, so the statement fails as a whole and the count below shows
            // neither row was stored.
            SQLDriver.update("INSERT INTO sq_raw (id, note) VALUES (1, 'a'), (1, 'b')", db, null);
            fail("duplicate key accepted");
        } catch (java.sql.SQLException expected) {
        }
        assertEquals(0L, ((Number) SQLDriver.getScalarResult("SELECT COUNT(*) FROM sq_raw", db, null)).longValue());

        // a stream parameter that cannot be read fails the statement
        java.io.InputStream unreadable = new java.io.InputStream() {
            public int read() throws java.io.IOException { throw new java.io.IOException("unreadable"); }
        };
        try {
            SQLDriver.update("INSERT INTO sq_raw (id, note) VALUES (1, ?)", Arrays.asList(unreadable), db, null);
            fail("unreadable stream taken as saved");
        } catch (java.sql.SQLException expected) {
        }
    }

    /**
     * A dbName without sql.<name> settings is a JNDI DataSource of that name (here in Jetty's in-memory
     * JNDI), its type derived from the database.
     */
    @Test(timeout = 20000)
    public void jndiConnectionWithDerivedConfig() throws Exception {
        // Only the PostgreSQL run sets this up; the MariaDB run returns at once and passes.
        if (!"postgres".equals(db)) return;
        org.postgresql.ds.PGSimpleDataSource pg = new org.postgresql.ds.PGSimpleDataSource();
        pg.setServerNames(new String[] { "127.0.0.1" });
        pg.setDatabaseName("test");
        pg.setUser("postgres");
        // rebind replaces any earlier binding of the name instead of failing on it.
        new InitialContext().rebind("sq_jndi_pg", pg);

        assertEquals(2L, ((Number) SQLDriver.getScalarResult("SELECT COUNT(*) FROM (SELECT 1 UNION SELECT 2) x", "sq_jndi_pg", null)).longValue());
        // After first use, the derived database type is recorded in the global Config under the
        // JNDI name.
        assertEquals("postgresql", Config.getGlobal().getString("sql.sq_jndi_pg.database.type"));
    }
}

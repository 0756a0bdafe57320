/*
 * Runs DSRequest operations on two SQL DataSources, one run per database. The constructor drops
 * and recreates sq_item with that database's auto-increment key syntax, and addItems adds three
 * fixed records before every test, keeping their generated keys in ids. JUnit builds a new
 * instance for each test method, so each test starts from a new table holding the same three rows.
 * The tests cover criteria, sorting, paging, text operators, update and remove, and name lists are
 * compared in order.
 */
package com.belvenix.sql;

import static org.junit.Assert.*;

import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Job 14: DSRequests on the shipped SQL DataSources sq_item (MariaDB) and sq_item_pg (PostgreSQL). */
@RunWith(Parameterized.class)
public class SQLDataSourceTest {

    /**
     * Each row gives the DataSource ID, the database name SQLDriver uses, and the key column
     * definition for that database.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> dataSources() {
        return Arrays.asList(new Object[][] {
            { "sq_item", "mariadb", "id INT AUTO_INCREMENT PRIMARY KEY" },
            { "sq_item_pg", "postgres", "id SERIAL PRIMARY KEY" } });
    }

    private String ds;
    /**
     * One slot per seeded item, in the order of items in addItems.
     */
    private Object[] ids = new Object[3];

    public SQLDataSourceTest(String ds, String db, String key) throws Exception {
        this.ds = ds;
        // Dropping first lets CREATE succeed when an earlier run left the table; null means
        // SQLDriver supplies the connection.
        SQLDriver.execute("DROP TABLE IF EXISTS sq_item", null, db, null);
        SQLDriver.execute("CREATE TABLE sq_item (" + key + ", name VARCHAR(100), qty INT, price DOUBLE PRECISION,"
                + " status VARCHAR(1), created TIMESTAMP NULL)", null, db, null);
    }

    @Before
    public void addItems() throws Exception {
        // The third name holds % and _ so textMatching can check that they match only themselves.
        Object[][] items = { { "Widget", 5, "A" }, { "Gadget", 12, "O" }, { "50%_off Gizmo", 3, "X" } };
        for (int i = 0; i < items.length; i++) {
            Map added = new DSRequest(ds, "add").setValues(DataTools.buildMap("name", items[i][0], "qty", items[i][1],
                    "price", 2.5, "status", items[i][2])).execute().getDataMap();
            // The key is generated by the database and read from the record that add returns.
            ids[i] = added.get("id");
            assertNotNull("generated key", ids[i]);
            assertEquals(items[i][0], added.get("name"));
            assertEquals(2.5, added.get("price"));
        }
        // Distinct keys show that the key really is generated per row.
        assertNotEquals(ids[0], ids[1]);
    }

    /**
     * Keeps response order, so assertions on these lists also check sorting.
     */
    private List names(DSResponse response) {
        List names = new ArrayList();
        for (Object record : response.getDataList()) names.add(((Map) record).get("name"));
        return names;
    }

    private DSResponse fetch(Object criteria, String sortBy) throws Exception {
        return new DSRequest(ds, "fetch").setCriteria(criteria).setSortBy(sortBy).execute();
    }

    @Test
    public void fetchWithCriteriaSortAndPaging() throws Exception {
        assertEquals(Arrays.asList("Gadget"), names(fetch(DataTools.buildMap("name", "Gadget"), null)));
        assertEquals(Arrays.asList(ids[1]), Arrays.asList(((Map) fetch(DataTools.buildMap("id", ids[1]), null).getDataList().get(0)).get("id")));

        AdvancedCriteria lessThan = new AdvancedCriteria(DefaultOperators.And, new SimpleCriterion("qty", "lessThan", 10));
        // Gadget (qty 12) is excluded; by name "50%_off Gizmo" sorts before "Widget" because '5'
        // comes before 'W'.
        assertEquals(Arrays.asList("50%_off Gizmo", "Widget"), names(fetch(lessThan, "name")));

        // by display value: Available (A), Discontinued (X), Ordered (O)
        assertEquals(Arrays.asList("Widget", "50%_off Gizmo", "Gadget"), names(fetch(null, "status")));
        // A leading "-" reverses the sort on the same display values.
        assertEquals(Arrays.asList("Gadget", "50%_off Gizmo", "Widget"), names(fetch(null, "-status")));

        // Sorted by qty the rows are Gizmo 3, Widget 5, Gadget 12; startRow 1 to endRow 2 returns
        // only Widget, while totalRows still counts all 3.
        DSResponse page = new DSRequest(ds, "fetch").setSortBy("qty").setStartRow(1).setEndRow(2).execute();
        assertEquals(Arrays.asList("Widget"), names(page));
        assertEquals(3, page.getTotalRows());
        assertEquals(1, page.getStartRow());
        assertEquals(2, page.getEndRow());
    }

    /** Text operators: case-insensitive matching, and % and _ in the value match only themselves. */
    @Test
    public void textMatching() throws Exception {
        assertEquals(Arrays.asList("50%_off Gizmo"), names(fetch(new AdvancedCriteria(DefaultOperators.And,
                new SimpleCriterion("name", "iContains", "gIZMO")), null)));
        // Matches only if %_ is compared literally at the start of the name.
        assertEquals(Arrays.asList("50%_off Gizmo"), names(fetch(new AdvancedCriteria(DefaultOperators.And,
                new SimpleCriterion("name", "startsWith", "50%_")), null)));
        // Only "50%_off Gizmo" holds an underscore; if _ acted as a wildcard all three names would
        // match.
        assertEquals(1, fetch(new AdvancedCriteria(DefaultOperators.And,
                new SimpleCriterion("name", "contains", "_")), null).getDataList().size());
        // Or of qty > 10 (Gadget) and names ending in get (Gadget, Widget), which returns each row
        // once, sorted by name.
        assertEquals(Arrays.asList("Gadget", "Widget"), names(fetch(new AdvancedCriteria(DefaultOperators.Or,
                new SimpleCriterion("qty", "greaterThan", 10), new SimpleCriterion("name", "endsWith", "get")), "name")));
    }

    /** README's example removes only the rows it added, by their keys. */
    @Test
    public void exampleLeavesOtherRows() throws Exception {
        com.belvenix.example.Example.main(new String[] { ds });
        // All three rows added by addItems must still be there after the example runs.
        assertEquals(Arrays.asList("50%_off Gizmo", "Gadget", "Widget"), names(fetch(null, "name")));
    }

    @Test
    public void updateAndRemove() throws Exception {
        // qty is sent as the string "7" and must be stored as the number 7.
        Map updated = new DSRequest(ds, "update").setCriteria(DataTools.buildMap("id", ids[0]))
                .setValues(DataTools.buildMap("qty", "7", "status", "O")).execute().getDataMap();
        // Compared through longValue so the check does not depend on which Number class the driver
        // returns.
        assertEquals(7L, ((Number) updated.get("qty")).longValue());
        assertEquals("O", updated.get("status"));
        assertEquals("Gadget", ((Map) fetch(DataTools.buildMap("id", ids[1]), null).getDataList().get(0)).get("name"));

        // After the update Widget has qty 7 and Gizmo 3, so qty < 10 removes exactly those two.
        DSResponse removed = new DSRequest(ds, "remove").setCriteria(new AdvancedCriteria(DefaultOperators.And,
                new SimpleCriterion("qty", "lessThan", 10))).execute();
        assertEquals(2, removed.getRowCount());
        assertEquals(Arrays.asList("Gadget"), names(fetch(null, null)));

        try {
            // A remove with no criteria must throw instead of deleting; the count below shows
            // Gadget survived.
            new DSRequest(ds, "remove").execute();
            fail("remove without criteria");
        } catch (Exception expected) {
        }
        assertEquals(1, fetch(null, null).getDataList().size());
    }
}

/*
 * Runs the DSRequest API end to end against the DataSource named by the first argument. For the
 * REST DataSource it adds, updates, fetches and removes one record, then stops. Otherwise it picks
 * the database from the name's suffix and creates the sq_item table with a key column in that
 * database's syntax. It then adds three items, keeping their generated ids, and runs a paged
 * sorted fetch, an update by id, a fetch by name and one remove that covers every id.
 */
package com.belvenix.example;

import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.sql.SQLDriver;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs DSRequests on a shipped SQL DataSource: sq_item (MariaDB, the default) or sq_item_pg
 * (PostgreSQL), given as the first argument. The table is created first if it is missing.
 * With the argument restItem, it runs them on the shipped REST DataSource instead (see README).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String ds = args.length > 0 ? args[0] : "sq_item";
        if (ds.equals("restItem")) {
            Map added = new DSRequest(ds, "add").setValues(DataTools.buildMap("name", "Drill", "price", 30)).execute().getDataMap();
            System.out.println("add    -> " + added);
            // The update reuses the whole added record, so its returned key identifies the row to
            // change.
            added.put("price", 35);
            System.out.println("update -> " + new DSRequest(ds, "update").setValues(added).execute().getDataMap());
            System.out.println("fetch  -> " + new DSRequest(ds, "fetch").execute().getDataList());
            System.out.println("remove -> " + new DSRequest(ds, "remove").setValues(added).execute().isSuccess());
            return;
        }
        String db = ds.endsWith("_pg") ? "postgres" : "mariadb";
        // Only the key column differs between the databases: PostgreSQL uses SERIAL, MariaDB uses
        // AUTO_INCREMENT.
        String key = "postgresql".equals(SQLDriver.getDBType(db)) ? "id SERIAL PRIMARY KEY" : "id INT AUTO_INCREMENT PRIMARY KEY";
        SQLDriver.update("CREATE TABLE IF NOT EXISTS sq_item (" + key + ", name VARCHAR(100), qty INT,"
                + " price DOUBLE PRECISION, status VARCHAR(1), created TIMESTAMP NULL)", db, null);

        Object[][] items = { { "Widget", 5, 2.5, "A" }, { "Gadget", 12, 9.99, "O" }, { "Gizmo", 3, 4.75, "X" } };
        List ids = new ArrayList();
        for (Object[] item : items) {
            Map added = new DSRequest(ds, "add").setValues(DataTools.buildMap("name", item[0], "qty", item[1],
                    "price", item[2], "status", item[3], "created", new Date())).execute().getDataMap();
            System.out.println("add    -> " + added);
            ids.add(added.get("id"));
        }

        // In a fresh table only Widget (qty 5) and Gizmo (qty 3) match qty < 10; rows 0 to 1 are
        // requested, while getTotalRows reports how many matched.
        DSResponse page = new DSRequest(ds, "fetch")
                .setCriteria(new AdvancedCriteria(DefaultOperators.And, new SimpleCriterion("qty", "lessThan", 10)))
                .setSortBy("status").setStartRow(0).setEndRow(1).execute();
        System.out.println("fetch  qty < 10, sorted by status (display value), rows 0-1 of " + page.getTotalRows()
                + " -> " + page.getDataList());

        // Changes the first added item, Widget, from qty 5 to 7, locating it by the id kept from
        // its add.
        Map updated = new DSRequest(ds, "update").setCriteria(DataTools.buildMap("id", ids.get(0)))
                .setValues(DataTools.buildMap("qty", 7)).execute().getDataMap();
        System.out.println("update -> " + updated);

        System.out.println("fetch  name = Widget -> "
                + new DSRequest(ds, "fetch").setCriteria(DataTools.buildMap("name", "Widget")).execute().getDataList());

        // The list of ids as the criteria value removes all three added rows in a single request.
        DSResponse removed = new DSRequest(ds, "remove").setCriteria(DataTools.buildMap("id", ids)).execute();
        System.out.println("remove -> " + removed.getRowCount() + " rows");
    }
}

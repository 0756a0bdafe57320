/*
 * Runs the web app in embedded Jetty against a local MariaDB test database and checks bearer-token
 * and HTTP Basic access through AuthenticationFilter. start first loads the shipped table scripts
 * and seeds a user and tokens whose expiry times are set relative to now. It then puts the
 * authenticator settings into the global config, mounts two filters and starts the server. Finally
 * it waits for the reaper to remove the stale token and adds an expired token afterwards. The
 * tests share the server, its base URL and the database connection, and expect the token table to
 * be in that state.
 */
package com.belvenix.bearer;

import static org.junit.Assert.assertEquals;

import com.belvenix.auth.AuthenticationFilter;
import com.belvenix.base.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import com.belvenix.web.EmbeddedWebApp;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bearer tokens (job 10) and the expired-token reaper the web app starts (job 11), in the web app
 * of src/main/webapp on the shipped bt_token/bt_user tables in MariaDB; and the
 * DataSourceAuthenticator under it, checking HTTP Basic credentials against bt_user.
 */
public class BearerTokenTest {

    static EmbeddedWebApp webApp;
    static String base;
    static Connection db;

    @BeforeClass
    public static void start() throws Exception {
        // Needs a MariaDB server on localhost port 3306 with a test database, and the MariaDB JDBC
        // driver on the classpath.
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
        // Each table's script is run as one statement.
        for (String table : new String[] {"bt_user", "bt_token"}) {
            db.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/sql/" + table + ".sql")), StandardCharsets.UTF_8));
        }
        // Removes rows left by earlier runs, so the inserts below do not collide and the reaper
        // test sees only this run's tokens.
        db.createStatement().execute("DELETE FROM bt_token WHERE access_token LIKE 'bt-test-%'");
        db.createStatement().execute("DELETE FROM bt_user WHERE username = 'bt_test_user'");
        db.createStatement().execute("INSERT INTO bt_user VALUES ('bt_test_user', 'secret', 'bt@example.com')");
        // Expiry times are epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        // Expired 600 s ago, beyond the 60 s drift set below, so the reaper is expected to delete
        // it.
        insertToken("bt-test-stale", now - 600);
        // Expired 30 s ago, within the 60 s drift, so it is still accepted and kept by the reaper.
        insertToken("bt-test-drift", now - 30);
        insertToken("bt-test-valid", now + 3600);
        // A null expiry is a token that never expires.
        insertToken("bt-test-forever", null);
        // a drift wide enough for the app's start; the reaper takes it from the authenticator
        Config.getGlobal().put("authenticator.bearer.allowableDriftSeconds", "60");
        // HTTP Basic credentials checked against the bt_user DataSource, for /index.html
        Config.getGlobal().put("authenticator.btUsers", "com.belvenix.datasource.DataSourceAuthenticator");
        // The user authenticator checks credentials against rows of the bt_user DataSource and
        // reads them from HTTP Basic headers.
        Config.getGlobal().put("authenticator.btUsers.datasource", "bt_user");
        Config.getGlobal().put("authenticator.btUsers.basicAuth", "true");

        // tokens of bt_token_owner, whose user column is the field "owner", for /views/
        Config.getGlobal().put("project.datasources", Config.getGlobal().getUninterpolated("project.datasources") + ",src/test/resources/bearer");
        // The owner authenticator looks tokens up in bt_token_owner, whose user column is the
        // owner field, and reads users from bt_user; the DataSource path above is extended so
        // bt_token_owner can be found.
        Config.getGlobal().put("authenticator.btOwner", "com.belvenix.auth.BearerTokenAuthenticator");
        Config.getGlobal().put("authenticator.btOwner.tokenDataSource", "bt_token_owner");
        Config.getGlobal().put("authenticator.btOwner.tokenUserNameField", "owner");
        Config.getGlobal().put("authenticator.btOwner.datasource", "bt_user");

        webApp = new EmbeddedWebApp("src/main/webapp");
        FilterHolder btOwner = new FilterHolder(AuthenticationFilter.class);
        btOwner.setInitParameter("authenticator", "btOwner");
        // With no login page, the tests expect a rejected request to get 401.
        btOwner.setInitParameter("loginPage", "NONE");
        webApp.app.addFilter(btOwner, "/views/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder btUsers = new FilterHolder(AuthenticationFilter.class);
        btUsers.setInitParameter("authenticator", "btUsers");
        btUsers.setInitParameter("loginPage", "NONE");
        webApp.app.addFilter(btUsers, "/index.html", EnumSet.of(DispatcherType.REQUEST));
        // start returns the base URL that get uses; after it, the test polls up to 100 times at
        // 100 ms, about 10 s, for the reaper to remove the stale token.
        base = webApp.start();

        // the reaper runs as the app starts
        for (int i = 0; i < 100 && tokens().contains("bt-test-stale"); i++) Thread.sleep(100);
        // Inserted after the reaper has run, so it stays in the table, yet at 600 s past expiry it
        // is beyond the drift and must still be refused.
        insertToken("bt-test-expired", now - 600);
    }

    @AfterClass
    public static void stop() throws Exception {
        webApp.server.stop();
        // Only the drift key is removed; the other authenticator keys stay in the global config.
        Config.getGlobal().remove("authenticator.bearer.allowableDriftSeconds");
        db.close();
    }

    /**
     * The columns are token, user and expiry; setObject with a null Long writes SQL NULL.
     */
    static void insertToken(String token, Long expires) throws Exception {
        PreparedStatement s = db.prepareStatement("INSERT INTO bt_token VALUES (?, 'bt_test_user', ?)");
        s.setString(1, token);
        s.setObject(2, expires);
        s.execute();
    }

    static List<String> tokens() throws Exception {
        List<String> tokens = new ArrayList<String>();
        // Sorted so the reaper test can compare the list with a fixed string.
        ResultSet rs = db.createStatement().executeQuery("SELECT access_token FROM bt_token WHERE access_token LIKE 'bt-test-%' ORDER BY access_token");
        while (rs.next()) tokens.add(rs.getString(1));
        return tokens;
    }

    HttpURLConnection get(String authorization) throws Exception {
        // whoami.jsp answers with the name of the authenticated user.
        return get("/bearer/whoami.jsp", authorization);
    }

    HttpURLConnection get(String path, String authorization) throws Exception {
        // openConnection sends nothing yet; the request goes out when the caller reads the
        // response code.
        HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
        if (authorization != null) c.setRequestProperty("Authorization", authorization);
        return c;
    }

    @Test
    public void unexpiredTokenGivesTheResourceWithTheUsersIdentity() throws Exception {
        // unexpired, expired within the drift, never expiring
        for (String token : new String[] {"bt-test-valid", "bt-test-drift", "bt-test-forever"}) {
            HttpURLConnection c = get("Bearer " + token);
            assertEquals(token, 200, c.getResponseCode());
            // Every accepted token maps to the same seeded user.
            assertEquals("user: bt_test_user", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    public void tokenUserNameFieldNamesTheUserOfTheToken() throws Exception {
        // Passing means the owner authenticator found the token through its owner field and
        // accepted the user.
        assertEquals(200, get("/views/panel.xml", "Bearer bt-test-valid").getResponseCode());
    }

    @Test
    public void missingMalformedUnknownOrExpiredTokenGives401() throws Exception {
        // Cases are no header, a lower-case scheme, the Basic scheme carrying a token, an unknown
        // token and an expired one; each must give 401.
        for (String authorization : new String[] {null, "bearer bt-test-valid", "Basic bt-test-valid", "Bearer bt-test-nosuch", "Bearer bt-test-expired"}) {
            assertEquals(authorization, 401, get(authorization).getResponseCode());
        }
    }

    @Test
    public void reaperStartedByTheAppRemovesTokensExpiredBeyondTheDrift() throws Exception {
        // The stale token is gone; the expired one is present only because it was inserted after
        // the reaper's run.
        assertEquals("[bt-test-drift, bt-test-expired, bt-test-forever, bt-test-valid]", tokens().toString());
    }

    @Test
    public void dataSourceAuthenticatorChecksThePasswordOfTheUserRow() throws Exception {
        String[][] cases = {{"bt_test_user:secret", "200"}, {"bt_test_user:wrong", "401"}, {"bt_nosuch_user:secret", "401"}};
        for (String[] test : cases) {
            // A Basic header is the Base64 of "user:password"; cases are the right password, a
            // wrong one and an unknown user.
            String basic = "Basic " + Base64.getEncoder().encodeToString(test[0].getBytes("UTF-8"));
            assertEquals(test[0], Integer.parseInt(test[1]), get("/index.html", basic).getResponseCode());
        }
    }
}

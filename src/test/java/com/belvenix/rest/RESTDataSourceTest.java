/*
 * Runs RESTDataSource operations against a local HttpServer on a free port and checks two things:
 * what the client sends, and how responses become DSResponse data. start() launches the server and
 * points the global Config's project.datasources and rest.itemsURL at a temp directory and at the
 * server; stop() puts the saved values back. The server records every request in received and
 * answers from routes. Tests write definitions with ds(), run them, then read last() for the
 * method, URI, headers and body the server saw. routes and received are static and shared by every
 * test, so a route set in one test stays for later ones.
 */
package com.belvenix.rest;

import static org.junit.Assert.*;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RESTDataSource (job 16) against an HTTP endpoint the test runs on 127.0.0.1. The DataSources are
 * .ds.xml files written to a directory added to project.datasources.
 */
public class RESTDataSourceTest {

    static HttpServer server;
    static String url;
    static File dsDir;
    /**
     * Config values as they were before start(), read uninterpolated so stop() writes back the raw
     * setting text, not its expanded form.
     */
    static Object datasources, itemsURL;
    // method, URI, Authorization, Content-Type, body of each request received
    static List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
    // path -> response body (others get an empty one); paths starting with /fail answer 500
    static Map<String, Supplier<String>> routes = new HashMap<String, Supplier<String>>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole body is read before anything is recorded, so each entry holds a string
            // (empty for a GET) in slot 4.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The URI is kept with its query string, which the criteria test compares against;
            // getFirst returns null for an absent header, as the POST assertion expects for
            // Authorization.
            received.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("Content-Type"), body});
            // getPath drops the query, so /items?name=Hammer is still answered by the /items
            // route.
            String path = exchange.getRequestURI().getPath();
            // The supplier runs per request, after received.add above, so a route can use a
            // counter or call last() to see the very request it is answering; unknown paths get an
            // empty body.
            byte[] out = (routes.containsKey(path) ? routes.get(path).get() : "").getBytes(StandardCharsets.UTF_8);
            // The status depends only on the /fail prefix, not on routes; the length passed is the
            // exact byte count of the body.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        dsDir = Files.createTempDirectory("restds").toFile();
        datasources = Config.getGlobal().getUninterpolated("project.datasources");
        itemsURL = Config.getGlobal().getUninterpolated("rest.itemsURL");
        // The existing list is kept and dsDir is appended after a comma, so the shipped restItem
        // DataSource still loads alongside the files ds() writes.
        Config.getGlobal().put("project.datasources", Config.getGlobal().getString("project.datasources") + "," + dsDir.getPath());
        // Points rest.itemsURL at /items on this server, which is where the restItem requests are
        // expected to arrive.
        Config.getGlobal().put("rest.itemsURL", url + "/items");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        Config.getGlobal().put("project.datasources", datasources);
        Config.getGlobal().put("rest.itemsURL", itemsURL);
    }

    static void ds(String id, String serverConfig) throws Exception {
        Files.write(new File(dsDir, id + ".ds.xml").toPath(), ("<DataSource ID=\"" + id + "\" serverType=\"rest\">"
            + "<serverConfig>" + serverConfig.replace("~", url) + "</serverConfig></DataSource>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * values may be null, as the plain fetches pass.
     */
    static DSResponse run(String id, String op, Map values) throws Exception {
        return new DSRequest(id, op).setValues(values).execute();
    }

    /**
     * Fails with IndexOutOfBoundsException if no request has been recorded yet.
     */
    static String[] last() {
        return received.get(received.size() - 1);
    }

    /**
     * Takes alternating keys and values: map("id", 1, "name", "a") gives {id=1, name=a}; an odd
     * count runs past the array end.
     */
    static Map map(Object... keyValues) {
        Map map = new HashMap();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void shippedDataSourceChoosesMethodAndURL() throws Exception {
        // The fetched list is compared to maps holding Integer ids, so the JSON numbers must come
        // back as equal Integer values.
        routes.put("/items", () -> "[{\"id\": 1, \"name\": \"a\"}, {\"id\": 2, \"name\": \"b\"}]");
        DSResponse fetched = run("restItem", "fetch", null);
        assertTrue(fetched.isSuccess());
        assertEquals(Arrays.asList(map("id", 1, "name", "a"), map("id", 2, "name", "b")), fetched.getData());
        assertEquals("GET /items", last()[0] + " " + last()[1]);

        // Replacing the route makes add receive one object, which becomes the response data as a
        // map.
        routes.put("/items", () -> "{\"id\": 7, \"name\": \"x\"}");
        DSResponse added = run("restItem", "add", map("name", "x"));
        assertEquals(map("id", 7, "name", "x"), added.getData());
        // Expected: no Authorization header, JSON content type with charset, and a compact body
        // holding only the values given.
        assertArrayEquals(new String[] {"POST", "/items", null, "application/json; charset=UTF-8", "{\"name\":\"x\"}"}, last());

        // Update and remove put the key in the path; /items/7 has no route, so these get an empty
        // 200 reply.
        run("restItem", "update", map("id", 7, "name", "y"));
        assertEquals("PUT /items/7", last()[0] + " " + last()[1]);
        run("restItem", "remove", map("id", 7));
        assertEquals("DELETE /items/7", last()[0] + " " + last()[1]);
    }

    @Test
    public void fetchWithCriteriaGetsOnlyTheMatchingRecord() throws Exception {
        // like json-server, the endpoint filters by the query parameters
        routes.put("/items", () -> last()[1].equals("/items?name=Hammer") ? "[{\"id\": 1, \"name\": \"Hammer\"}]"
            : "[{\"id\": 1, \"name\": \"Hammer\"}, {\"id\": 2, \"name\": \"Saw\"}]");
        DSResponse fetched = new DSRequest("restItem", "fetch").setCriteria(map("name", "Hammer")).execute();
        assertEquals(Arrays.asList(map("id", 1, "name", "Hammer")), fetched.getData());
    }

    @Test
    public void formatsXPathAndTemplates() throws Exception {
        // recordXPath data takes the record from under the response's data property.
        ds("restXPath", "<fetchURL>~/one</fetchURL><recordXPath>data</recordXPath>");
        routes.put("/one", () -> "{\"data\": {\"id\": 1}}");
        assertEquals(Arrays.asList(map("id", 1)), run("restXPath", "fetch", null).getData());

        // The params block supplies defaults a=1 and b=2; request values join them and override:
        // add with b=3 posts a=1&b=3 form-encoded, and fetch with c=4 sends a GET with a=1&b=2&c=4
        // in the query.
        ds("restParams", "<dataURL>~/params</dataURL><requestFormat>params</requestFormat><params><a>1</a><b>2</b></params>");
        run("restParams", "add", map("b", "3"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", last()[3]);
        // Sorted because the order of the parameters is not part of what is checked.
        assertEquals(Arrays.asList("a=1", "b=3"), sorted(last()[4].split("&")));
        run("restParams", "fetch", map("c", "4"));
        assertEquals("GET", last()[0]);
        assertEquals(Arrays.asList("a=1", "b=2", "c=4"), sorted(last()[1].replace("/params?", "").split("&")));

        // The request template, written with unquoted keys and single quotes, still yields a JSON
        // body, its name 'none' replaced by the request's x. The response template's fields are
        // laid over the server record: source becomes template and label is data.name followed by
        // "!", here "srv!".
        ds("restTemplates", "<dataURL>~/templates</dataURL><requestTemplate>{kind: 'item', name: 'none'}</requestTemplate>"
            + "<responseTemplate>{\"label\": \"$dsResponse.data.name!\", \"source\": \"template\"}</responseTemplate>");
        routes.put("/templates", () -> "[{\"name\": \"srv\", \"source\": \"server\"}]");
        DSResponse response = run("restTemplates", "add", map("name", "x"));
        assertEquals(map("kind", "item", "name", "x"), new ObjectMapper().readValue(last()[4], Map.class));
        assertEquals(map("name", "srv", "source", "template", "label", "srv!"), response.getData());
    }

    /**
     * Sorts the given array in place and returns a list view of it.
     */
    static List<String> sorted(String[] items) {
        Arrays.sort(items);
        return Arrays.asList(items);
    }

    @Test
    public void failures() throws Exception {
        // /fail answers 500 with this text, which the failed response carries as its data.
        routes.put("/fail", () -> "no such item");
        ds("restFail", "<dataURL>~/fail</dataURL>");
        DSResponse failed = run("restFail", "fetch", null);
        assertFalse(failed.isSuccess());
        assertEquals("no such item", failed.getData());

        // Port 1 on the loopback is expected to refuse the connection, which yields the fixed
        // unreachable message instead of an exception.
        ds("restDown", "<dataURL>http://127.0.0.1:1/x</dataURL>");
        DSResponse down = run("restDown", "fetch", null);
        assertFalse(down.isSuccess());
        assertEquals("Server unreachable", down.getData());
    }

    @Test
    public void basicAuth() throws Exception {
        ds("restBasic", "<dataURL>~/basic</dataURL><auth><username>ann</username><password>secret</password></auth>");
        run("restBasic", "fetch", null);
        // Basic auth is the Base64 of username:password from the auth block.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes()), last()[2]);
    }

    @Test
    public void bearerTokenIsReusedUntilItExpires() throws Exception {
        AtomicInteger tokens = new AtomicInteger();
        // Each token request returns the next t1, t2, … with a 2 second lifetime; renewWindow 0
        // means no renewal before that lifetime ends.
        routes.put("/token", () -> "{\"access_token\": \"t" + tokens.incrementAndGet() + "\", \"expires_in\": 2, \"refresh_token\": null}");
        ds("restToken", "<fetchURL>~/token</fetchURL>");
        ds("restBearer", "<dataURL>~/bearer</dataURL><auth><type>bearerToken</type><dataSource>restToken</dataSource>"
            + "<renewWindow>0</renewWindow></auth>");
        run("restBearer", "fetch", null);
        assertEquals("Bearer t1", last()[2]);
        // The second call within the lifetime must reuse t1 without asking /token again.
        run("restBearer", "fetch", null);
        assertEquals("Bearer t1", last()[2]);
        // 2.1 seconds passes the 2 second lifetime, so the next call must fetch t2.
        Thread.sleep(2100);
        run("restBearer", "fetch", null);
        assertEquals("Bearer t2", last()[2]);
        assertEquals(2, tokens.get());

        // an absolute expiry is read as epoch milliseconds: one a second ago has passed
        AtomicInteger fetches = new AtomicInteger();
        // The expiry is always one second in the past, so every use finds the header expired: two
        // calls make two fetches and the second sends Token x2.
        routes.put("/token2", () -> "{\"authorizationHeader\": \"Token x" + fetches.incrementAndGet() + "\", \"expires\": "
            + (System.currentTimeMillis() - 1000) + "}");
        ds("restToken2", "<fetchURL>~/token2</fetchURL>");
        ds("restAuthHeader", "<dataURL>~/h</dataURL><auth><type>authHeader</type><dataSource>restToken2</dataSource></auth>");
        run("restAuthHeader", "fetch", null);
        run("restAuthHeader", "fetch", null);
        assertEquals("Token x2", last()[2]);
        assertEquals(2, fetches.get());
    }

    @Test
    public void jwtSignedWithHS256AndRS256() throws Exception {
        // A 32-byte secret, handed to the DataSource Base64-encoded as its signature.
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes();
        ds("restJwtHS", "<dataURL>~/jwt</dataURL><headers><Authorization>Bearer $jwt</Authorization></headers>"
            + "<auth><jwt><algorithm>HS256</algorithm><signature>" + Base64.getEncoder().encodeToString(secret)
            + "</signature><claims><sub>u1</sub></claims></jwt></auth>");
        run("restJwtHS", "fetch", null);
        // substring(7) strips "Bearer "; parsing with the same secret verifies the HS256 signature
        // before the subject is read.
        assertEquals("u1", Jwts.parser().setSigningKey(secret).parseClaimsJws(last()[2].substring(7)).getBody().getSubject());

        // A fresh RSA pair; getEncoded on the private key gives its PKCS#8 DER form.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] pkcs8 = keys.getPrivate().getEncoded();
        // PKCS#8 and the PKCS#1 key inside it
        String[] pems = {pem("PRIVATE KEY", pkcs8), pem("RSA PRIVATE KEY", Arrays.copyOfRange(pkcs8, 26, pkcs8.length))};
        // Each PEM form is written as its own DataSource, and both must give a token that verifies
        // against the public key.
        for (int i = 0; i < pems.length; i++) {
            ds("restJwtRS" + i, "<dataURL>~/jwt</dataURL><headers><Authorization>Bearer $jwt</Authorization></headers>"
                + "<auth><jwt><algorithm>RS256</algorithm><signature>" + Base64.getEncoder().encodeToString(pems[i].getBytes())
                + "</signature><claims><sub>u2</sub></claims></jwt></auth>");
            run("restJwtRS" + i, "fetch", null);
            assertEquals("u2", Jwts.parser().setSigningKey(keys.getPublic()).parseClaimsJws(last()[2].substring(7)).getBody().getSubject());
        }
    }

    static String pem(String type, byte[] der) {
        // The MIME encoder breaks the Base64 into lines of at most 76 characters, the layout a PEM
        // body uses.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }
}

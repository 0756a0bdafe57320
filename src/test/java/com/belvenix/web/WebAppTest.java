/*
 * Runs the webapp from src/main/webapp in an embedded Jetty shared by all tests and drives it over
 * HTTP to check its filters: blocked paths, response headers, form login that returns to the
 * requested page, Basic credentials, logout, a login-attempt limit and role rules. The request
 * helper sends the stored session cookie and captures any new one, so the steps of one test share
 * a login state. JUnit makes a new instance per test, so session starts null in each. Redirects
 * are never followed, so assertRedirect can see the 302 itself.
 */
package com.belvenix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/** The web app of src/main/webapp, with its web.xml, in Jetty, driven over HTTP (jobs 4-9). */
public class WebAppTest {

    /**
     * The rule starts the server once before the first test and stops it after the last; base is
     * only set once start has run.
     */
    @ClassRule public static EmbeddedWebApp webApp = new EmbeddedWebApp("src/main/webapp");

    /** This test's session cookie. */
    String session;

    HttpURLConnection request(String method, String path, String form, String user) throws Exception {
        return request(method, path, "application/x-www-form-urlencoded", form, user);
    }

    /**
     * Calling getHeaderFields sends the request and reads the status and headers, so the returned
     * connection already holds the response. user is sent as Basic credentials in user:password
     * form.
     */
    HttpURLConnection request(String method, String path, String type, String form, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(webApp.base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (session != null) c.setRequestProperty("Cookie", session);
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        List<String> cookies = c.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                // For example, "JSESSIONID=abc; Path=/app" is stored as "JSESSIONID=abc" and sent
                // back as the Cookie header on the next call.
                if (cookie.startsWith("JSESSIONID=")) session = cookie.split(";")[0];
            }
        }
        return c;
    }

    HttpURLConnection get(String path) throws Exception {
        return request("GET", path, null, null);
    }

    HttpURLConnection login(String username, String password) throws Exception {
        // The values go into the form unencoded, so they must not contain characters that need
        // URL-encoding.
        return request("POST", "/login.html", "username=" + username + "&password=" + password, null);
    }

    static String body(HttpURLConnection c) throws Exception {
        // Statuses of 400 and up are read from the error stream, which may be null and then gives
        // an empty string.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void assertRedirect(String path, HttpURLConnection c) throws Exception {
        assertEquals(302, c.getResponseCode());
        // Only the end of the Location is compared, so it may be absolute or relative; the
        // assertion message shows the actual Location.
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/app" + path));
    }

    @Test
    public void blockedURIsGive404AndEveryResponseCarriesTheHeaders() throws Exception {
        // Each case pairs a path with its expected status. Only the 200 case may show the public
        // text, and all three headers are expected even on a 404.
        String[][] cases = {{"/internal/status.html", "404"}, {"/notes.bak", "404"}, {"/index.html", "200"}};
        for (String[] test : cases) {
            HttpURLConnection c = get(test[0]);
            assertEquals(test[0], Integer.parseInt(test[1]), c.getResponseCode());
            assertEquals(test[1].equals("200"), body(c).contains("Public page"));
            assertEquals("SAMEORIGIN", c.getHeaderField("X-Frame-Options"));
            assertEquals("nosniff", c.getHeaderField("X-Content-Type-Options"));
            assertEquals("noindex", c.getHeaderField("X-Robots-Tag"));
        }
    }

    @Test
    public void privatePageRedirectsToLoginAndLoginReturnsToIt() throws Exception {
        // The refused GET stores the requested page in the session, so the login that follows
        // redirects back to that page.
        assertRedirect("/login.html", get("/private/index.html"));
        assertRedirect("/private/index.html", login("alice", "alicepass"));
        HttpURLConnection c = get("/private/index.html");
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("Private page"));
    }

    @Test
    public void initialTargetParamIsFollowedOnlyWhenALocalPath() throws Exception {
        String form = "username=alice&password=alicepass";
        assertRedirect("/private/index.html", request("POST", "/login.html?initialTarget=/app/private/index.html", form, null));
        // Clearing the session makes the second login start fresh; a protocol-relative target to
        // another host is not followed, and the login falls back to the root.
        session = null;
        assertRedirect("/", request("POST", "/login.html?initialTarget=//evil.example/", form, null));
    }

    @Test
    public void loginPageDeliversTheCallbackOfAMultipartTransaction() throws Exception {
        // The _transaction part carries a jscallback. Posting it unauthenticated leads to login,
        // and the next login page runs that callback from ONLOAD with its quotes HTML-escaped. The
        // third GET gets the plain page, so the callback is delivered only once.
        String part = "--b\r\nContent-Disposition: form-data; name=\"_transaction\"\r\n\r\n"
            + "<transaction><operations>x</operations><jscallback>parent.done(\"x\")</jscallback></transaction>\r\n--b--\r\n";
        assertRedirect("/login.html", request("POST", "/private/index.html", "multipart/form-data; boundary=b", part, null));
        String page = body(get("/login.html"));
        assertTrue(page, page.startsWith("<HTML><BODY ONLOAD=\"parent.done(&quot;x&quot;)\">") && page.contains("<form"));
        assertTrue(page.endsWith("</BODY></HTML>\n"));
        assertTrue(body(get("/login.html")).startsWith("<!DOCTYPE"));
    }

    @Test
    public void wrongPasswordStaysOut() throws Exception {
        assertRedirect("/login.html", get("/private/index.html"));
        HttpURLConnection c = login("alice", "wrong");
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("<form"));
        assertRedirect("/login.html", get("/private/index.html"));
    }

    @Test
    public void basicCredentialsAndLoginPageNONE() throws Exception {
        // The API answers 401 rather than redirecting to login, and correct Basic credentials work
        // without any session.
        assertEquals(401, get("/api/hello.html").getResponseCode());
        assertEquals(401, request("GET", "/api/hello.html", null, "bob:wrong").getResponseCode());
        HttpURLConnection c = request("GET", "/api/hello.html", null, "bob:bobpass");
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("API hello"));
    }

    @Test
    public void logoutEndsTheLogin() throws Exception {
        login("alice", "alicepass");
        assertEquals(200, get("/private/index.html").getResponseCode());
        // Logout answers with a page rather than a redirect, and the same cookie is then refused
        // the private page.
        HttpURLConnection c = get("/logout.html");
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("Logged out"));
        assertRedirect("/login.html", get("/private/index.html"));
    }

    @Test
    public void maxTriesRedirectsToTheMaxLoginAttemptsPage() throws Exception {
        // The third failure switches to the max-attempts redirect; after that, even the right
        // password and the private page are sent there.
        assertEquals(200, login("alice", "wrong1").getResponseCode());
        assertEquals(200, login("alice", "wrong2").getResponseCode());
        assertRedirect("/maxLoginAttempts.html", login("alice", "wrong3"));
        assertRedirect("/maxLoginAttempts.html", login("alice", "alicepass"));
        assertRedirect("/maxLoginAttempts.html", get("/private/index.html"));
        assertTrue(body(get("/maxLoginAttempts.html")).contains("Too many login attempts"));
    }

    @Test
    public void roleRulesAdmitTheRoleOrTheSuperUserRoleAndRefuseOthers() throws Exception {
        login("alice", "alicepass");
        assertTrue(body(get("/private/index.html")).contains("Private page"));
        // alice (role staff) lacks admin: the filter refuses the request, the page is not served
        HttpURLConnection denied = get("/private/admin.html");
        assertEquals(403, denied.getResponseCode());
        assertFalse(body(denied).contains("Admin page"));
        // bob has the super-user role (authenticator.basicConfig.superUserRole) but not admin
        assertTrue(body(request("GET", "/api/admin.html", null, "bob:bobpass")).contains("API admin"));
    }
}

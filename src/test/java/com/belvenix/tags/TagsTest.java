/*
 * Requests JSP pages from an EmbeddedWebApp started once for the class, then pulls the arguments
 * of generated isc.*.create(...) calls out of the HTML and checks their settings. get() adds Basic
 * credentials or a session cookie when those fields are set, asserts the status, and returns the
 * body from the normal or error stream. JUnit makes a new instance per test, so credentials and
 * session start null and only tests that set them send them.
 */
package com.belvenix.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belvenix.web.EmbeddedWebApp;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The JSP tags (jobs 12, 13) in the web app of src/main/webapp with JSP support; the pages of
 * src/test/webapp add the cases its own page does not show.
 */
public class TagsTest {

    /**
     * As a ClassRule the web app is started once before the first test and stopped after the last.
     */
    @ClassRule public static EmbeddedWebApp webApp = new EmbeddedWebApp("src/main/webapp", "src/test/webapp");

    /** HTTP Basic credentials sent, if set */
    String credentials;

    /** Session cookie sent, if set */
    String session;

    String get(String path, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(webApp.base + path).openConnection();
        if (credentials != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        }
        if (session != null) c.setRequestProperty("Cookie", session);
        // The path is the assertion message, so a wrong status names the page.
        assertEquals(path, status, c.getResponseCode());
        // For status 400 and above getInputStream throws, so the body is read from the error
        // stream.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The argument of each statement "constructor(...);" in the page, with its keys unquoted. */
    static List<String> definitions(String page, String constructor) {
        // Turns "key": into key: so assertions can write ID:"animal" whatever the key quoting; the
        // values keep their quotes.
        String js = page.replaceAll("\"(\\w+)\":", "$1:");
        // The reluctant match ends at the first ");" followed by isc., whitespace or the end, so
        // ");" inside a definition that is followed by other text does not cut it short; DOTALL
        // lets a definition span lines.
        Matcher m = Pattern.compile(Pattern.quote(constructor) + "(.*?)\\);(?=isc\\.|\\s|$)", Pattern.DOTALL).matcher(js);
        List<String> list = new ArrayList<String>();
        while (m.find()) list.add(m.group(1));
        return list;
    }

    @Test
    public void pageWritesEachDataSourceOnceParentFirstThenTheSimpleTypeAndTheProject() throws Exception {
        String page = get("/tags.jsp", 200);
        List<String> ds = definitions(page, "isc.DataSource.create(");
        assertEquals(page, 2, ds.size());
        // Parent first: animal is written before pet, which inherits from it.
        assertTrue(ds.get(0), ds.get(0).contains("ID:\"animal\"") && ds.get(0).contains("primaryKey:true"));
        assertTrue(ds.get(1), ds.get(1).contains("ID:\"pet\"") && ds.get(1).contains("inheritsFrom:\"animal\""));
        assertFalse(page.contains("mockMode"));
        // no user, so no role: the field that requires one is hidden, the others are not
        assertTrue(ds.get(1), ds.get(1).matches(".*\\{name:\"owner\"[^}]*canView:false.*"));
        assertFalse(ds.get(1), ds.get(1).matches(".*\\{name:\"zip\"[^}]*canView.*"));

        List<String> types = definitions(page, "isc.SimpleType.create(");
        assertEquals(1, types.size());
        assertTrue(types.get(0), types.get(0).contains("name:\"zipCode\""));

        // get(0) throws if the page has no Project definition.
        String project = definitions(page, "isc.Project.create(").get(0);
        assertTrue(project, project.contains("ID:\"demo\"") && project.contains("currentScreenName:\"petList\"")
                && project.contains("drawFirstScreen:true") && project.contains("screenNames:[\"petList\",\"petEditor\"]")
                && project.contains("petList:\"isc.VLayout.create(") && project.contains("petEditor:\"isc.DynamicForm.create("));
    }

    @Test
    public void aUserWithOneOfTheRolesSeesTheField() throws Exception {
        credentials = "bob:bobpass";
        String ds = definitions(get("/api/pet.jsp", 200), "isc.DataSource.create(").get(0);
        assertTrue(ds, ds.contains("name:\"owner\"") && !ds.contains("canView"));
    }

    @Test
    public void aUserLoggedInThroughTheFormWithOneOfTheRolesSeesTheField() throws Exception {
        HttpURLConnection login = (HttpURLConnection)new URL(webApp.base + "/login.html").openConnection();
        // Redirects are not followed, so the 302 of a successful login stays visible along with
        // its cookie.
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        login.getOutputStream().write("username=alice&password=alicepass".getBytes("UTF-8"));
        assertEquals(302, login.getResponseCode());
        // Keeps only name=value of the JSESSIONID cookie, which get() then sends on the protected
        // page.
        for (String cookie : login.getHeaderFields().get("Set-Cookie")) {
            if (cookie.startsWith("JSESSIONID=")) session = cookie.split(";")[0];
        }
        String ds = definitions(get("/private/pet.jsp", 200), "isc.DataSource.create(").get(0);
        assertTrue(ds, ds.contains("name:\"owner\"") && !ds.contains("canView"));
    }

    @Test
    public void mockModeIsSetInEveryDataSourceWritten() throws Exception {
        List<String> ds = definitions(get("/tagtest/mockMode.jsp", 200), "isc.DataSource.create(");
        assertEquals(2, ds.size());
        for (String definition : ds) assertTrue(definition, definition.contains("mockMode:true"));
    }

    @Test
    public void anUnknownIDFailsTheTag() throws Exception {
        // The tag failure gives a 500 whose body names the unknown ID.
        assertTrue(get("/tagtest/unknown.jsp", 500).contains("Unable to load DataSource for ID: noSuchDS"));
    }

    @Test
    public void virtualizeWritesAScriptTagForTheAssembledFileWhichIsServed() throws Exception {
        String page = get("/tagtest/virtualize.jsp", 200);
        assertFalse(page.contains("isc.DataSource.create("));
        // The captured path leaves out /app because get() prepends webApp.base.
        Matcher script = Pattern.compile("<script src=\"/app(/[^\"]+)\"></script>").matcher(page);
        assertTrue(page, script.find());
        String file = get(script.group(1), 200);
        // The served file must contain the pet definition that the page itself left out.
        assertTrue(file, definitions(file, "isc.DataSource.create(").get(0).contains("ID:\"pet\""));
    }

    @Test
    public void loadProjectWritesTheLoadScriptWithItsSettings() throws Exception {
        String project = definitions(get("/tagtest/project.jsp", 200), "isc.Project.create(").get(0);
        for (String setting : new String[] {"screenNames:[\"petEditor\"]", "currentScreenName:\"petEditor\"",
                "ownerId:\"bob\"", "shareId:\"s1\"", "locale:\"de\"", "drawFirstScreen:false", "petEditor:\"isc.DynamicForm.create("}) {
            assertTrue(setting + " in " + project, project.contains(setting));
        }
        // Only petEditor is loaded, so petList appears nowhere in the project script.
        assertFalse(project, project.contains("petList"));
    }
}

package com.belvenix.servlet;

import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.store.DataStructCache;
import com.belvenix.xml.XML;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A project: <code>&lt;ID&gt;.app.xml</code> in a <code>project.apps</code> directory, holding
 * its ID and the names of its screens, e.g.
 * <pre>
 * &lt;Project ID="demo"&gt;
 *     &lt;screens&gt;&lt;screen&gt;main&lt;/screen&gt;&lt;screen&gt;details&lt;/screen&gt;&lt;/screens&gt;
 * &lt;/Project&gt;
 * </pre>
 * Each screen is a component definition in <code>&lt;screen&gt;.ui.xml</code> in a
 * <code>project.ui</code> directory.
 */
public class Project {

    /**
     * The JS that creates the project on the client: <code>isc.Project.create({...})</code> with
     * the project file's properties, the settings, and the JS of each screen loaded (the
     * settings' screenNames, else all) as a string under <code>screens</code>. The current screen
     * defaults to the first one, drawFirstScreen to true.
     */
    public static String getLoadScript(String ID, ProjectLoadSettings settings) throws Exception {
        String file = DataStructCache.getInstanceFile(ID, "apps", "app");
        // A null file means no project with this ID; the load fails rather than returning empty
        // JS.
        if (file == null) throw new Exception("Unable to load project for ID: " + ID);
        // Copied into a new LinkedHashMap so the puts below never change the map loadInstance
        // returned, and key order is kept.
        Map project = new LinkedHashMap((Map) DataStructCache.loadInstance(file, ID, "app"));

        List screenNames = settings.getScreenNames();
        // Screens come from the settings, else the project file, else none at all.
        if (screenNames == null) screenNames = (List) project.get("screens");
        if (screenNames == null) screenNames = new ArrayList();
        Map screens = new LinkedHashMap();
        for (Object name : screenNames) {
            String screenFile = DataStructCache.getInstanceFile((String) name, "ui", "ui");
            // One missing screen fails the whole load; it is not skipped.
            if (screenFile == null) throw new Exception("Unable to load screen " + name + " of project " + ID);
            StringWriter screen = new StringWriter();
            XML.toJS(ISCFile.newInstance(screenFile), screen);
            // Each screen's JS is stored as a string under its name, in load order.
            screens.put(name, screen.toString());
        }

        String current = settings.getCurrentScreenName();
        // With no screens loaded, currentScreenName stays null.
        if (current == null && !screenNames.isEmpty()) current = (String) screenNames.get(0);
        project.put("currentScreenName", current);
        // Unlike the other settings, drawFirstScreen defaults to true rather than null.
        project.put("drawFirstScreen", settings.getDrawFirstScreen() != null ? settings.getDrawFirstScreen() : Boolean.TRUE);
        project.put("ownerId", settings.getOwnerId());
        project.put("shareId", settings.getShareId());
        project.put("locale", settings.getLocale());
        project.put("screenNames", screenNames);
        // These puts overwrite same-named properties of the project file; its own screens list is
        // replaced by the map of screen JS.
        project.put("screens", screens);

        StringWriter out = new StringWriter();
        out.write("isc.Project.create(");
        // Example output: isc.Project.create({ID:"demo", ..., screens:{main:"...",
        // details:"..."}});
        JSTranslater.get().toJS(project, out);
        out.write(");\n");
        return out.toString();
    }
}

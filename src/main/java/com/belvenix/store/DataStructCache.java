package com.belvenix.store;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.IOUtil;
import com.belvenix.xml.XML;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data structures read from files: .js data files, and definition files (e.g. supplyItem.ds.xml)
 * found in the directories the config lists under project.<location> (e.g. project.datasources).
 * Parsed files are cached until the file changes.
 */
public class DataStructCache {

    /**
     * Each entry is an Object[] of {Long lastModified, parsed data}, keyed by the file name
     * exactly as passed. Two threads that miss at the same time may both parse the file; the later
     * put wins.
     */
    private static Map cache = new ConcurrentHashMap();

    /** the JS object literal a .js data file holds */
    public static Map getSingleDataMap(String fileName) throws Exception {
        // The .js file must hold an object literal, or this cast throws ClassCastException.
        return (Map) cached(fileName);
    }

    /** the canonical path of <name>.<type>.xml in the project.<location> directories, or null */
    public static String getInstanceFile(String name, String location, String type) throws Exception {
        List dirs = Config.getGlobal().getList("project." + location, new ArrayList());
        for (Iterator i = dirs.iterator(); i.hasNext();) {
            // The directories are tried in config order, and the first that holds the file wins.
            // For example, name "supplyItem" and type "ds" look for supplyItem.ds.xml.
            ISCFile file = ISCFile.newInstance(i.next() + "/" + name + "." + type + ".xml");
            if (file.exists()) return file.getCanonicalPath();
        }
        return null;
    }

    /** the records of a definition file (see XML.toDSRecords), or null if it is missing */
    public static Object loadInstance(String file, String name, String type) throws Exception {
        // A missing file returns null and leaves the cache untouched.
        return ISCFile.newInstance(file).exists() ? cached(file) : null;
    }

    /** The lines of a text file, trimmed, blank lines left out. */
    public static List getSingleList(String absolutePath) throws Exception {
        List list = new ArrayList();
        for (String line : Files.readAllLines(Paths.get(absolutePath), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0) list.add(line.trim());
        }
        return list;
    }

    private static Object cached(String fileName) throws Exception {
        ISCFile file = ISCFile.newInstance(fileName);
        // The timestamp is read before parsing, so a change made during the parse gives a
        // different timestamp next time and is parsed again.
        long lastModified = file.lastModified();
        Object[] entry = (Object[]) cache.get(fileName);
        // Any difference in the timestamp reloads the file, not only a newer one, so a file
        // restored with an older timestamp is also reparsed.
        if (entry == null || ((Long) entry[0]).longValue() != lastModified) {
            Object data;
            if (fileName.endsWith(".js")) {
                Reader reader = file.getReader();
                try {
                    data = JSTranslater.instance().fromJS(IOUtil.readerToString(reader));
                } finally {
                    // The reader is closed even when the translation throws.
                    reader.close();
                }
            } else {
                data = XML.toDSRecords(fileName, true);
            }
            entry = new Object[] {Long.valueOf(lastModified), data};
            cache.put(fileName, entry);
        }
        return entry[1];
    }
}

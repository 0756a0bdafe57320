package com.belvenix.store;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DataStructCache {

    /** The lines of a text file, trimmed, blank lines left out. */
    public static List getSingleList(String absolutePath) throws Exception {
        List list = new ArrayList();
        for (String line : Files.readAllLines(Paths.get(absolutePath), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0) list.add(line.trim());
        }
        return list;
    }
}

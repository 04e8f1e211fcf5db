package com.adventnet.persistence.fos;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's FOSUtil. */
public class FOSUtil {

    /** The comma-separated names, each with the prefix before it; empty names are left out. */
    public static List<String> getList(String prefix, String commaSeparated) {
        List<String> list = new ArrayList<>();
        if (commaSeparated != null) {
            for (String s : commaSeparated.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(prefix + s.trim());
                }
            }
        }
        return list;
    }
}

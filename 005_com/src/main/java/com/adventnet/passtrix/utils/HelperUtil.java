package com.adventnet.passtrix.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;

/**
 * Small helpers shared by the password actions.
 */
public class HelperUtil {

    public static final Predicate<String> isNonEmptyString = value -> value != null && !value.trim().isEmpty();

    private HelperUtil() {
    }

    /**
     * The array's values as strings, in order.
     */
    public static ArrayList<String> getArrayList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * The host name that the address resolves back to; the address itself when it has none.
     */
    public static String reverseDns(String ipAddress) {
        try {
            return InetAddress.getByName(ipAddress).getCanonicalHostName();
        } catch (Exception exception) {
            return ipAddress;
        }
    }
}

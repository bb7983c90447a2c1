package com.welbelix.lib;

import java.util.Map;

public class MapHelper {
    /** The value under key as a string, or null when there is none. */
    public static String readString(Map<String, ?> dic, String key) {
        Object value = dic == null ? null : dic.get(key);
        return value == null ? null : value.toString();
    }
}

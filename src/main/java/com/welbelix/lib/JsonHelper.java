/*
 * Turns JSON text into plain Java collections: toMap parses the text into a root JSONObject and
 * hands it to toValue. toValue rebuilds objects and arrays recursively and returns every other
 * value as org.json gave it.
 */
package com.welbelix.lib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonHelper {
    /**
     * Parses a JSON object: nested objects become Map<String, Object>, arrays List<Object>.
     * Returns null when the text is not a JSON object.
     */
    public static Map<String, Object> toMap(String json) {
        try {
            // This unchecked cast holds because toValue always returns a HashMap for a JSONObject.
            return (Map<String, Object>) toValue(new JSONObject(json));
        } catch (JSONException e) {
            // A parse error and a failed get inside the recursion both end here as null.
            return null;
        }
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(obj.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged, and a JSON null stays
        // JSONObject.NULL rather than Java null.
        return value;
    }
}

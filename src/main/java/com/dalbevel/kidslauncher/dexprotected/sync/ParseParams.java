package com.dalbevel.kidslauncher.dexprotected.sync;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cloud function parameters as the served Parse SDK (1.13.1) can encode them: it takes maps and
 * lists but no JSONObject or JSONArray, which the app's callers hand it.
 */
public class ParseParams {

    /** The params with every JSONObject made a map and every JSONArray a list, at any depth. */
    public static HashMap<String, Object> of(Map<String, ?> params) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            result.put(entry.getKey(), convert(entry.getValue()));
        }
        return result;
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(convert(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value;
    }
}

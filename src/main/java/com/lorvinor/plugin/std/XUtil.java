/*
 * Converts in both directions between org.json trees and plain Java Map and List trees. The public
 * mapToJson and jsonToMap walk one object's entries and pass each value to a private helper, which
 * calls back into them for nested objects and descends into arrays. At the leaves, Java null and
 * JSONObject.NULL are swapped, so a round trip keeps keys whose value is null.
 */
package com.lorvinor.plugin.std;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 自用的通用工具类
public class XUtil {
    // Map => JSON，嵌套的 Map 和 List 一并转换
    public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            json.put(entry.getKey(), doValueToJson(entry.getValue()));
        }
        return json;
    }

    // JSON => Map，嵌套的对象和数组一并转换
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // A HashMap, so the key order of the JSON object is not kept.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, doValueFromJson(json.get(key)));
        }
        return map;
    }

    /**
     * The casts are unchecked, so a Map whose keys are not Strings fails with ClassCastException
     * inside mapToJson.
     */
    @SuppressWarnings("unchecked")
    private static Object doValueToJson(Object value) throws JSONException {
        if (value instanceof Map) {
            return mapToJson((Map<String, Object>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<Object>) value) {
                array.put(doValueToJson(item));
            }
            return array;
        }
        // Numbers, strings and booleans go in unchanged. null becomes JSONObject.NULL because
        // JSONObject.put with a null value removes the key instead of storing it.
        return value == null ? JSONObject.NULL : value;
    }

    private static Object doValueFromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(doValueFromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL turns back into Java null, so the map still holds the key with a null
        // value.
        return value == JSONObject.NULL ? null : value;
    }
}

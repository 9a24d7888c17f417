/*
 * Wraps one Gson instance, built once in the static initializer, to convert between JSON text or
 * org.json objects and Java types.
 */
package com.pelvonor.chat.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class JSONUtil {
    private final static Gson GSON;

    static {
        GSON = new GsonBuilder().create();
    }

    private JSONUtil() {
    }

    public static <T> T fromJSON(JSONObject json, Class<T> clazz) {
        // The org.json object is first serialized to text, then parsed by Gson.
        return fromJSON(json.toString(), clazz);
    }

    public static <T> T fromJSON(String jsonString, Class<T> clazz) {
        return GSON.fromJson(jsonString, clazz);
    }

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }
}

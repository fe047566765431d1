/*
 * Converts between objects and JSON text or Gson trees through one Gson instance created when the
 * class loads. Each method passes straight to it, so all conversions share Gson's default
 * settings.
 */
package com.cyvitro.girlsecret.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gson conversions with one shared Gson.
 */
public class GsonUtil {

    /**
     * Gson instances are thread-safe, so this one instance serves callers on any thread.
     */
    private static final Gson sGson = new Gson();

    public static String toJson(Object obj) {
        return sGson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return sGson.fromJson(json, clazz);
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        return sGson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return sGson.fromJson(json, type);
    }

    public static <T> T fromJson(JsonElement json, Type type) {
        return sGson.fromJson(json, type);
    }

    /**
     * type is the list type, e.g. new TypeToken&lt;List&lt;Sentence&gt;&gt;(){}.getType().
     */
    public static <T> List<T> fromJsonToList(String json, Type type) {
        // Gson builds the list from type alone, so the element class must be part of it; plain
        // List.class would give untyped elements.
        return sGson.fromJson(json, type);
    }
}

package com.selbenia.qq.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selbenia.qq.App;

import java.lang.reflect.Type;

/**
 * JSON conversion, and a local store of JSON values under a key (the preferences file "gson").
 */
public final class GsonUtils {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static void serialize(String key, Object value) {
        // apply writes to disk in the background; a read straight after still sees the new value.
        store().edit().putString(key, gson.toJson(value)).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static <T> T deserialize(String key, Type type) {
        String json = store().getString(key, null);
        if (json == null)
            return null;
        // Lists come back with typed elements only when the Type carries its generic arguments.
        return gson.fromJson(json, type);
    }

    /**
     * Drops the feeds cached for the previous account; called after each sign-in. Drafts stay.
     */
    public static void init() {
        store().edit().remove("posts").remove("my").apply();
    }

    private static SharedPreferences store() {
        return App.get().getSharedPreferences("gson", Context.MODE_PRIVATE);
    }
}

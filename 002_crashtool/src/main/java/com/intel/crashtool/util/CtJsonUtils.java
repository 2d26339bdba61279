package com.intel.crashtool.util;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * Gson conversions of the beans, with Gson's default settings.
 */
public class CtJsonUtils {

    /**
     * Gson instances are thread-safe, so this one instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * @throws com.google.gson.JsonParseException (unchecked) if the content is not valid JSON for
     *         the class
     */
    public static <T> T fromJson(Reader reader, Class<T> classOfT) {
        // A reader already at end of input gives null, not an exception.
        return GSON.fromJson(reader, classOfT);
    }
}

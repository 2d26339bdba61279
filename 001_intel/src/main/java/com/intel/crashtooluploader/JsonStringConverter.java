package com.intel.crashtooluploader;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes empty strings as null, so that a Gson without serializeNulls leaves them out of the JSON
 * just like the null ones.
 */
public class JsonStringConverter implements JsonSerializer<String> {

    @Override
    public JsonElement serialize(String src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the empty string maps to null. A blank string such as " " is written as it is.
        if (src.isEmpty()) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(src);
    }
}

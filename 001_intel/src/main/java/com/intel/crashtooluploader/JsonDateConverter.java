/*
 * Gson serializer that turns each Date into one JSON string, formatted with the timestamp pattern
 * from CtDateConstants.
 */
package com.intel.crashtooluploader;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.intel.crashtool.constant.CtDateConstants;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes dates as "yyyy-MM-dd HH:mm:ss" in the JSON output.
 */
public class JsonDateConverter implements JsonSerializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        // A new formatter is built on each call because SimpleDateFormat holds mutable state;
        // formatting uses the JVM default time zone.
        return new JsonPrimitive(new SimpleDateFormat(CtDateConstants.PATTERN_TIMESTAMP).format(date));
    }
}

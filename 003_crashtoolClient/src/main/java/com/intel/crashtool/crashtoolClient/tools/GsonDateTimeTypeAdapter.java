/*
 * Writes each Date as a JSON string produced by DateTools.dateToString, not in Gson's default
 * form. It implements only JsonSerializer, so reading JSON back into a Date is not handled here.
 */
package com.intel.crashtool.crashtoolClient.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Serializes dates as strings using DateTools.
 */
public class GsonDateTimeTypeAdapter implements JsonSerializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, 
    		                     JsonSerializationContext context) {
        return new JsonPrimitive(DateTools.dateToString(date));
    }
    
}

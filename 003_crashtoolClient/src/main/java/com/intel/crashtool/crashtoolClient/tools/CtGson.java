/*
 * Builds a fresh Gson on each call, with the date adapter registered so Date values are written as
 * DateTools strings.
 */
package com.intel.crashtool.crashtoolClient.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class CtGson {
    
    public static Gson createGson() {
        GsonBuilder gsonB = new GsonBuilder();
    	// To handle correctly Date serialization
        gsonB.registerTypeAdapter(Date.class, new GsonDateTimeTypeAdapter());
        return gsonB.create();
    }
}

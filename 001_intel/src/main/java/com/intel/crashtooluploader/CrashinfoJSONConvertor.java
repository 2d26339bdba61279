/*
 * Deserializes one crashinfo event JSON string into a crashtool Event with Gson, then sets its
 * origin and attaches the given log file. Null, blank or undeserializable input gives null, and a
 * failure is logged.
 */
package com.intel.crashtooluploader;

import com.google.gson.GsonBuilder;
import com.intel.crashtooluploader.LogHelper.LOG_LEVEL;
import com.intel.crashtoolserver.bean.Event;

import java.io.File;

public class CrashinfoJSONConvertor {
    
    public static Event convertJSONToCTEvent(String json, File logfile) {       
        if (json != null && !json.trim().isEmpty()) {
            
            LogHelper.getInstance().log(LOG_LEVEL.DEBUG,
                    "Crashtool Event will be built from JSON");
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Event cte = gsonBuilder.create().fromJson(json, Event.class);
    
                if (cte != null) {
                    Event.Origin origin = Event.Origin.GENE;
                    try{
                        // The calling application name must equal an Event.Origin constant name
                        // exactly. Any other name, or an exception from Options, leaves GENE.
                        origin = Event.Origin.valueOf(Options.getInstance().getCallingApplicationName());
                    }
                    catch(Exception e){
                        LogHelper.getInstance().log(LOG_LEVEL.DEBUG, "The origin will be GENE");
                    }
                    cte.setOrigin(origin);                    
                    cte.setLogFile(logfile);
                }
                
                return cte;
            }
            catch(Exception e){
                LogHelper.getInstance().log(LOG_LEVEL.ERROR,
                        "Unable to deserialize the JSON into com.intel.crashtoolserver.bean.Event",
                        e);
                return null;
            }
        }
        return null;
    }
}

/*
 * Loads settings from a conf.properties file once and shares them through a lazily created single
 * instance. Callers get the instance, then read raw strings or parsed int and boolean values, with
 * missing keys logged as fatal unless suppressed.
 */
package com.intel.crashtool.crashtoolDb.shared;

import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * PropertiesHelper is a class to get application properties
 */
public class PropertiesHelper implements ApplicationPropertiesHelper {
    private static final Logger logger = Logger.getLogger(PropertiesHelper.class);

    private static PropertiesHelper instance = null;
    private Properties props = null;

    public static PropertiesHelper getInstance() throws IOException {
        if (instance == null) {
            instance = new PropertiesHelper();
        }
        return instance;
    }

    private PropertiesHelper() throws IOException {
        props = new Properties();
        InputStream in = null;
        String filename = "conf.properties";
        // Tries conf/, then src/main/resources/, then two absolute server paths in order. Only the
        // last FileNotFoundException reaches the caller, so construction fails when no location
        // has the file.
        try {
            in = new FileInputStream("conf/" + filename);
        } catch (FileNotFoundException e) {
            try {
                in = new FileInputStream("src/main/resources/" + filename);
            } catch (FileNotFoundException e1) {
                try {
                    in = new FileInputStream("C:/srv/crashtoolserver/conf/" + filename);
                } catch (FileNotFoundException e2) {
                    in = new FileInputStream("/srv/crashtoolserver/conf/" + filename);
                }
            }
        }

        try {
            props.load(in);
        } finally {
            // The finally block closes the stream even when load throws on bad input.
            in.close();
        }
    }

    public String getProperty(String key) {
        return getProperty(key, true);
    }

    /**
     * With logFatal false, a missing key returns null silently, so callers can probe optional
     * settings.
     */
    public String getProperty(String key, boolean logFatal) {
        String result = props.getProperty(key);
        if (result == null && logFatal) {
            logger.fatal("property key : " + key + " not found in property file");
        }
        return result;
    }

    public Properties getProperties() {
        return props;
    }

    public int getIntProperty(String key) {
        // "12" gives 12. A missing key passes null to parseInt, which throws
        // NumberFormatException.
        return Integer.parseInt(getProperty(key));
    }

    public boolean getBooleanProperty(String key) {
        // A missing key gives false, since Boolean.parseBoolean(null) is false. Only "true", in
        // any case, gives true.
        return Boolean.parseBoolean(getProperty(key));
    }
}

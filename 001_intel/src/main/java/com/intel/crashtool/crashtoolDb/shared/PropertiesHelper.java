/*
 * Loads a properties file once into a lazily created singleton and serves typed lookups over it.
 * The constructor tries four fixed locations in order, and the first that opens is loaded. If none
 * opens, the last FileNotFoundException reaches the caller of getInstance. All lookups go through
 * getProperty(key, logFatal). Indexed entries named key.1, key.2 and onward are gathered into
 * lists up to the first gap.
 */
package com.intel.crashtool.crashtoolDb.shared;

import com.intel.crashtool.crashtoolDb.bean.util.DateUtils;
import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The properties reader for the conf.properties file.
 */
public class PropertiesHelper implements ApplicationPropertiesHelper {

	private static final Logger logger = Logger.getLogger(PropertiesHelper.class);

	/** Filename */
	private static final String FILENAME = "conf.properties";

	/** Singleton */
	private static PropertiesHelper instance = null;

	/** properties */
	private Properties props = null;

	/**
	 * Get the PropertyHelper singleton
	 * 
	 * @return the singleton PropertiesHelper
	 * @throws IOException
	 */
	public static PropertiesHelper getInstance() throws IOException {
		// If construction throws, instance stays null, so the next call repeats the whole file
		// search.
		if (instance == null) {
			instance = new PropertiesHelper();
		}
		return instance;
	}

	/**
	 * Constructor. Looks for the properties file in several known locations.
	 * 
	 * @throws IOException
	 */
	private PropertiesHelper() throws IOException {
		props = new Properties();
		InputStream in = null;

		// Locations are tried relative to the working directory first (conf/, then
		// src/main/resources/), then two absolute paths; only the last attempt is allowed to
		// throw.
		try {
			in = new FileInputStream("conf/" + FILENAME);
		} catch (FileNotFoundException e) {
			try {
				in = new FileInputStream("src/main/resources/" + FILENAME);
			} catch (FileNotFoundException e1) {
				try {// windows
					in = new FileInputStream("C:/srv/crashtoolserver/conf/" + FILENAME);
				} catch (FileNotFoundException e2) {
					in = new FileInputStream("/srv/crashtoolserver/conf/" + FILENAME);
				}
			}
		}

		try {
			props.load(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Get the property with the key setted from conf.properties file.
	 * 
	 * @param key
	 *            String the searched key
	 * @return String the value and null if not found
	 */
	@Override
	public String getProperty(String key) {
		return getProperty(key, true);
	}

	@Override
	public String getProperty(String key, boolean logFatal) {
		String result = props.getProperty(key);
		// Only an absent key is reported; a key present with an empty value is returned as an
		// empty string without logging.
		if (result == null && logFatal) {
			logger.fatal("property key : " + key + " not found in property file");
		}
		return result;
	}

	@Override
	public Properties getProperties() {
		return props;
	}

	/**
	 * Replaces the loaded set outright, so every later lookup on the shared singleton sees only
	 * these properties.
	 */
	public void setProperties(Properties properties) {
		this.props = properties;
	}

	/**
	 * @see PropertiesHelper#getProperty(String).
	 */
	@Override
	public int getIntProperty(String key) {
		// A missing key is logged as fatal, then parseInt receives null and throws
		// NumberFormatException.
		return Integer.parseInt(getProperty(key));
	}

	/**
	 * @see PropertiesHelper#getProperty(String).
	 */
	public long getLongProperty(String key) {
		return Long.parseLong(getProperty(key));
	}

	/**
	 * @see PropertiesHelper#getProperty(String).
	 */
	@Override
	public boolean getBooleanProperty(String key) {
		// A missing key yields false, since parseBoolean returns true only for a case-insensitive
		// "true".
		return Boolean.parseBoolean(getProperty(key));
	}

	public Date getDateProperty(String key) {
		Date date = null;
		try {
			// logFatal is false so an absent date key is not logged; a ParseException is swallowed
			// and the method returns null.
			String dateStr = getProperty(key, false);
			date = DateUtils.parseDate(dateStr);
		} catch (ParseException e) {
			// must return null
		}
		return date;
	}

	@Override
	public List<String> getListStringProperty(String property) {
		return getListStringProperty(property, true);
	}

	public List<String> getListStringProperty(String property, boolean logFatal) {
		List<String> result = new ArrayList<String>();
		String values = getProperty(property, logFatal);
		// A null or blank value leaves the empty ArrayList; otherwise "a, b ,c" becomes [a, b, c]
		// in a fixed-size list from Arrays.asList.
		if (StringUtils.isNotBlank(values)) {
			String[] valuesTab = values.split(",");
			for (int i = 0; i < valuesTab.length; i++) {
				valuesTab[i] = valuesTab[i].trim();
			}
			result = Arrays.asList(valuesTab);
		}
		return result;
	}

	@Override
	public List<String> getListStringFromPropertyEntries(String property) {
		int index = 1;
		boolean exists = true;
		List<String> allValues = new ArrayList<String>();
		// Stops at the first missing index: with keys x.1 and x.3 set, only the value of x.1 is
		// returned.
		while (exists) {
			String propertyPath = property + "." + index;
			String value = getProperty(propertyPath, false);
			exists = (value != null);
			if (exists) {
				allValues.add(value);
			}
			index++;
		}
		return allValues;
	}

	@Override
	public List<Map<String, String>> getListMapFromPropertyEntries(String property, List<String> subProperties) {
		int index = 1;
		boolean exists = true;
		List<Map<String, String>> allValues = new ArrayList<Map<String, String>>();
		while (exists) {
			String propertyPath = property + "." + index;
			Map<String, String> mapSubProperties = new TreeMap<String, String>();
			for (String subProperty : subProperties) {
				String subPropertyValue = getProperty(propertyPath + "." + subProperty, false);
				if (subPropertyValue != null) {
					mapSubProperties.put(subProperty, subPropertyValue);
				}
			}
			// An index counts as present if any one sub-property is set, so s.2.host alone yields
			// the map {host=value}; the TreeMap keeps keys sorted by name.
			exists = !mapSubProperties.isEmpty();
			if (exists) {
				allValues.add(mapSubProperties);
			}
			index++;
		}
		return allValues;
	}
}

package com.intel.crashtool.able;

import java.util.List;
import java.util.Map;

/**
 * Contract for beans exported as CSV: getHeaders gives the column order and getValues gives, for
 * each key, one list of values.
 */
public interface CSVAble<T> {
	   /**
     * Get the CSV headers
     */
    public List<String> getHeaders();
    /**
     * Get the list of values represented with a map for each row (key / value)
     */
    public Map<String, List<T>> getValues();
}

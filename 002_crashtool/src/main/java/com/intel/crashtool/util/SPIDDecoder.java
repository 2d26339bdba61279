package com.intel.crashtool.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes a SPID of six hexadecimal groups separated by '-', such as "0000-0000-0000-0004-0004-0004":
 * vendor, manufacturer, customer, product line, hardware, then the platform group whose high byte is
 * the platform family and low byte the platform type.
 */
public class SPIDDecoder {

    private static final String[] GROUP_KEYS = {"Vendor", "Manufacturer", "Customer", "Product line", "Hardware"};

    private final String spid;

    public SPIDDecoder(String spid) {
        this.spid = spid;
    }

    /**
     * @return the 7 decoded values by name, or an empty map if the SPID does not have six groups
     * @throws NumberFormatException if a group is not hexadecimal
     */
    public Map<String, Integer> decodeSpid() {
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        // Surrounding spaces are trimmed. A null SPID is treated like one with no groups and gives
        // an empty map.
        String[] groups = spid == null ? new String[0] : spid.trim().split("-");
        // Exactly six groups: the five named ones plus the platform group.
        if (groups.length != GROUP_KEYS.length + 1) {
            return result;
        }
        for (int i = 0; i < GROUP_KEYS.length; i++) {
            result.put(GROUP_KEYS[i], Integer.parseInt(groups[i], 16));
        }
        int platform = Integer.parseInt(groups[GROUP_KEYS.length], 16);
        // Example: platform group "0A03" is 0x0A03 = 2563, giving family 10 and type 3.
        result.put("Platform family", platform >> 8);
        result.put("Platform type", platform & 0xFF);
        return result;
    }
}

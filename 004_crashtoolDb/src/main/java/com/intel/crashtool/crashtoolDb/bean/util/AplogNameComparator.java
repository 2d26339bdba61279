/*
 * Orders aplog file names so that numbered rotations sort by their number rather than as text.
 * Nulls sort first. Names outside the aplog pattern, or with a number too large for an int, fall
 * back to plain string order.
 */
package com.intel.crashtool.crashtoolDb.bean.util;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AplogNameComparator implements Comparator<String> {
    private final static Logger logger = Logger.getLogger(AplogNameComparator.class);
    private Pattern p = Pattern.compile("aplog(?:\\.(\\d+))?_.*");

    public int compare(String name1, String name2) {
        if (name1 == null && name2 == null) return 0;
        if (name1 == null) return -1;
        if (name2 == null) return 1;

        Matcher m1 = p.matcher(name1);
        Matcher m2 = p.matcher(name2);

        if (m1.matches() && m2.matches()) {
            String aplogNb1 = m1.group(1);
            String aplogNb2 = m2.group(1);

            // An unnumbered name such as "aplog_main" sorts before any numbered one.
            if (StringUtils.isEmpty(aplogNb1) && StringUtils.isEmpty(aplogNb2)) return 0;
            if (StringUtils.isEmpty(aplogNb1)) return -1;
            if (StringUtils.isEmpty(aplogNb2)) return 1;

            Integer nb1 = 0;
            Integer nb2 = 0;
            try {
                nb1 = Integer.parseInt(aplogNb1);
                nb2 = Integer.parseInt(aplogNb2);
            } catch (NumberFormatException e) {
                logger.warn("Couldn't compare both aplogNames, aplog number extracted from name is not an Integer : " + name1 + ", " + name2);
                return name1.compareTo(name2);
            }

            // Numeric order puts "aplog.2_x" before "aplog.10_x", which string order would
            // reverse.
            return nb1.compareTo(nb2);
        }
        // Reached when either name fails the pattern, so a matching name and a non-matching name
        // are compared as plain text.
        return name1.compareTo(name2);
    }

}

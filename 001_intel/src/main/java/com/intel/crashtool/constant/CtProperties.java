package com.intel.crashtool.constant;

public class CtProperties {

    /**
     * Property giving crashtool's temporary path 
     */
    public static final String CRASHTOOL_TMP_PATH = "crashtool.tmp";
    
}

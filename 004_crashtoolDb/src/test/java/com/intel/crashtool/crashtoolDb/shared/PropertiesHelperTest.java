package com.intel.crashtool.crashtoolDb.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PropertiesHelperTest {

    @Test
    public void readsTheSettingsShippedInConf() throws Exception {
        PropertiesHelper props = PropertiesHelper.getInstance();
        assertEquals("com.mysql.jdbc.Driver", props.getProperty("db.driver"));
        assertEquals(3306, props.getIntProperty("db.server.port"));
        assertEquals(10, props.getIntProperty("db.pool.maxConnections"));
        assertFalse(props.getBooleanProperty("db.driver"));
        assertNull(props.getProperty("no.such.key", false));
    }
}

/*
 * Checks that the settings PropertiesHelper loads define every key the data layer reads, and that
 * an unknown key gives null when getProperty's second argument is false.
 */
package com.intel.crashtool.crashtoolDb.shared;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PropertiesHelperTest {

    @Test
    public void shippedSettingsHoldEveryKeyTheDataLayerReads() throws Exception {
        PropertiesHelper props = PropertiesHelper.getInstance();
        for (String key : new String[] {"db.driver", "db.user", "db.password", "db.server.name", "db.server.port",
                "db.name", "db.url", "db.pool.maxConnections", "db.dbping.period", "file.path"}) {
            // The key is the failure message, so a failed run names the missing key.
            assertNotNull(key, props.getProperty(key, false));
        }
        assertNull(props.getProperty("no.such.key", false));
    }
}

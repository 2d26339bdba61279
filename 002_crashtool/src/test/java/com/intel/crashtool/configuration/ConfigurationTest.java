/*
 * Tests Configuration.load on beans marked @Config: fields tagged @Property are filled from
 * sample.properties, a missing key fails with a cause that names the key and the file, and a class
 * without @Config is refused.
 */
package com.intel.crashtool.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class ConfigurationTest {

    @Config(file = "sample.properties")
    public static class AppConfig {
        @Property(key = "app.name")
        private String name;
        /**
         * STRING_MAP fills a map, and the test reads its host and path entries.
         */
        @Property(key = "server", type = PropertyType.STRING_MAP)
        private Map<String, String> server;

        public void setName(String name) {
            this.name = name;
        }

        public void setServer(Map<String, String> server) {
            this.server = server;
        }
    }

    @Config(file = "sample.properties")
    public static class PortConfig {
        @Property(key = "app.timeout")
        private String timeout;
        /**
         * The resource lacks a value for this int field, so loading must throw instead of leaving
         * an earlier value in it, which the fail message would print.
         */
        @Property(key = "app.port")
        private int port;

        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

    @Test
    public void loadsBeanFromPropertiesResource() throws Exception {
        AppConfig config = Configuration.load(AppConfig.class);
        assertEquals("uploader", config.name);
        assertEquals("127.0.0.1", config.server.get("host"));
        assertEquals("/push", config.server.get("path"));
    }

    @Test
    public void nonStringValueFieldDoesNotTakePreviousValue() {
        try {
            fail("loaded port " + Configuration.load(PortConfig.class).port);
        } catch (ConfigurationException e) {
            assertEquals("app.port not found in sample.properties", e.getCause().getMessage());
        }
    }

    @Test(expected = IllegalStateException.class)
    public void beanWithoutConfigAnnotationIsRefused() throws Exception {
        Configuration.load(String.class);
    }
}

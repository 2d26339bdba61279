/*
 * Checks how BugTrackerManager builds tracker instances from dotted properties. A tracker points
 * to a shared instance entry for its URL, password and connector class, and each mapper names the
 * tracker it belongs to. Connections are made by instantiating the connector class and opening it
 * with the built instance. The tests exercise lookups by tracker id and by mapper name, and the
 * error messages for incomplete configuration.
 */
package com.intel.crashtool.bugtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.Test;

public class BugTrackerManagerTest {

    private static ApplicationPropertiesHelper properties() {
        final Properties p = new Properties();
        p.setProperty("bugtracker.instance.main.url", "https://127.0.0.1/jira");
        p.setProperty("bugtracker.instance.main.password", "shared");
        p.setProperty("bugtracker.instance.main.connectorClass", SampleConnection.class.getName());
        p.setProperty("bugtracker.jira.instance", "main");
        p.setProperty("bugtracker.jira.name", "Jira");
        p.setProperty("bugtracker.jira.connectionActive", "true");
        p.setProperty("bugtracker.jira.mappers", "crash,user");
        p.setProperty("bugtracker.bz.instance", "other");
        p.setProperty("bugtracker.bz.name", "Bugzilla");
        p.setProperty("bugtracker.mapper.crash.tracker", "jira");
        p.setProperty("bugtracker.mapper.crash.active", "false");
        p.setProperty("bugtracker.mapper.user.tracker", "jira");
        p.setProperty("bugtracker.mapper.user.active", "true");
        // The proxy handler ignores the method and its arguments, so every
        // ApplicationPropertiesHelper call returns the same Properties object; a method with
        // another return type would fail with ClassCastException.
        return (ApplicationPropertiesHelper) Proxy.newProxyInstance(BugTrackerManagerTest.class.getClassLoader(),
                new Class<?>[] {ApplicationPropertiesHelper.class}, (proxy, method, args) -> p);
    }

    @Test
    public void opensTrackersByIdOrByMapper() throws Exception {
        // The manager creates SampleConnection from the instance's connectorClass and calls open,
        // which keeps the built instance, so the cast gives access to it.
        BugTrackerInstance byId = ((SampleConnection) BugTrackerManager.getConnection(properties(), "jira")).instance;
        assertEquals("Jira", byId.getName());
        assertEquals("https://127.0.0.1/jira", byId.getUrl());
        assertEquals(SampleConnection.class.getName(), byId.getConnectorClassName());
        assertEquals("shared", byId.getPassword());
        assertEquals(2, byId.getMappers().size());
        assertTrue(byId.isConnectionActive());

        BugTrackerInstance byMapper =
                ((SampleConnection) BugTrackerManager.getConnection(properties(), null, "crash")).instance;
        assertEquals("jira", byMapper.getId());
        assertEquals("crash", byMapper.getMapper().getName());
        assertFalse(byMapper.isConnectionActive());

        BugTrackerConfiguration configuration = BugTrackerManager.getConfiguration(properties());
        assertEquals("[crash, user]", configuration.getBugTrackerProjects().keySet().toString());
        assertEquals(2, configuration.getBugInstanceIdList().size());
        assertEquals("jira", BugTrackerManager.getTracker(properties(), "user").getId());
        assertEquals("Jira", BugTrackerManager.getTrackerProject(properties(), "jira", "user").getName());
    }

    @Test
    public void trackerWithoutConnectorOrConfigurationFails() throws Exception {
        try {
            // Tracker bz names instance other, which has no properties. The message then uses the
            // tracker's display name, while for an unknown id such as nope it shows the id.
            BugTrackerManager.getConnection(properties(), "bz");
            fail();
        } catch (BugTrackerConnectionException e) {
            assertEquals("Cannot find configuration for tracker Bugzilla", e.getMessage());
        }
        try {
            BugTrackerManager.getConnection(properties(), "nope");
            fail();
        } catch (BugTrackerConnectionException e) {
            assertEquals("Cannot find configuration for tracker nope", e.getMessage());
        }
    }

    @Test
    public void mappingExposesFieldMappings() {
        BugTrackerMapping mapping = new BugTrackerMapping();
        assertTrue(mapping.isEmpty());
        mapping.put("priority", "P1", "Blocker");
        assertFalse(mapping.isEmpty());
        assertEquals("Blocker", mapping.get("priority", "P1"));
        assertEquals("{P1=Blocker}", mapping.getFieldMapping("priority").toString());
    }
}

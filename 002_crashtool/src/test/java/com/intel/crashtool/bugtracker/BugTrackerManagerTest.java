/*
 * Tests how BugTrackerManager reads tracker settings keyed by tracker id, creates the connector
 * class named there, hands it the filled BugTrackerInstance, reports unknown ids and missing
 * classes, and sets the JVM-wide HTTPS hostname check; it also tests BugTrackerMapping lookups.
 */
package com.intel.crashtool.bugtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.crashtool.helper.ApplicationPropertiesHelper;

import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.Test;

public class BugTrackerManagerTest {

    /**
     * Configures two trackers, jira and bz; bz names a class that does not exist, so only jira can
     * be opened.
     */
    private static ApplicationPropertiesHelper properties() {
        final Properties p = new Properties();
        p.setProperty("bugtracker.jira.name", "Jira");
        p.setProperty("bugtracker.jira.url", "https://127.0.0.1/jira");
        p.setProperty("bugtracker.jira.password", "secret");
        p.setProperty("bugtracker.jira.connectorClass", SampleConnection.class.getName());
        p.setProperty("bugtracker.bz.name", "Bugzilla");
        p.setProperty("bugtracker.bz.url", "http://127.0.0.1/bz");
        p.setProperty("bugtracker.bz.connectorClass", "com.example.NoSuchConnector");
        // Every method called on the proxy returns this same Properties object, so the proxy
        // serves only the helper's properties accessor; edits to that object show in later calls
        // through the same proxy.
        return (ApplicationPropertiesHelper) Proxy.newProxyInstance(BugTrackerManagerTest.class.getClassLoader(),
                new Class<?>[] {ApplicationPropertiesHelper.class}, (proxy, method, args) -> p);
    }

    @Test
    public void opensTheConnectorNamedInTheProperties() throws Exception {
        // The id jira is the middle segment of the bugtracker.jira.* keys; the manager creates
        // SampleConnection by reflection and passes the filled instance to open.
        BugTrackerConnection connection = BugTrackerManager.getConnection(properties(), "jira");

        BugTrackerInstance instance = ((SampleConnection) connection).instance;
        assertEquals("jira", instance.getId());
        assertEquals("Jira", instance.getName());
        assertEquals("https://127.0.0.1/jira", instance.getUrl());
        assertEquals(SampleConnection.class.getName(), instance.getConnectorClassName());
        assertEquals("secret", instance.getPassword());
        // Both configured trackers are listed, including bz, whose class is missing.
        assertEquals(2, BugTrackerManager.getConfiguration(properties()).getBugTrackerIdList().size());
        try {
            // SampleConnection leaves getIssue to the abstract base, which rejects it with a
            // NotImplementedException ending in " (1)".
            connection.getIssue("1");
            fail();
        } catch (NotImplementedException e) {
            assertTrue(e.getMessage().endsWith(" (1)"));
        }
    }

    @Test
    public void unknownTrackerAndMissingConnectorClassFail() throws Exception {
        try {
            BugTrackerManager.getConnection(properties(), "nope");
            fail();
        } catch (BugTrackerConnectionException e) {
            assertEquals("Cannot find configuration for tracker nope", e.getMessage());
        }
        try {
            BugTrackerManager.getConnection(properties(), "bz");
            fail();
        } catch (BugTrackerException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    @Test
    public void certificateDnsIsCheckedUnlessTurnedOff() throws Exception {
        ApplicationPropertiesHelper helper = properties();
        BugTrackerManager.getConnection(helper, "jira");
        // With no checkCertDNS setting, the verifier that getConnection installs rejects this
        // host, here with a null session.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", null));
        // With the check turned off, the next getConnection installs a verifier that accepts the
        // host; the verifier is static JVM state and stays set after the test ends.
        helper.getProperties().setProperty("bugtracker.jira.ssl.checkCertDNS", "false");
        BugTrackerManager.getConnection(helper, "jira");
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", null));
    }

    @Test
    public void mappingTranslatesKnownValuesOnly() {
        BugTrackerMapping mapping = new BugTrackerMapping();
        mapping.put("priority", "P1", "Blocker");
        assertEquals("Blocker", mapping.get("priority", "P1"));
        try {
            // A value with no entry under the field is an error and is not passed through
            // unchanged.
            mapping.get("priority", "P2");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("No mapping defined for value P2"));
        }
    }
}

/*
 * Integration tests of DbWrapper's static save, lookup and update methods against a database that
 * TestDb creates once for the class and drops after its last test. Each test saves events through
 * DbWrapper, then reads the stored rows back with TestDb.value, usually as one concat_ws string so
 * a single assertEquals checks several columns of joined tables. All tests share that database, so
 * each one uses its own event, build and device ids to keep their rows apart. Tests that call
 * methods taking an OperationHelper give it a connection from Db.getConnection and end with
 * Db.finalizeOperation.
 */
package com.intel.crashtool.crashtoolDb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.crashtool.crashtoolDb.TestDb;
import com.intel.crashtool.util.CtJsonUtils;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Crashtype;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.Ingredients;
import com.intel.crashtoolserver.bean.Project;
import com.intel.crashtoolserver.bean.Variant;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DbWrapperTest {

    private static final String DB = "crashtool_test_dbwrapper";

    /**
     * Fingerprint whose slash-separated parts hold 'vara' and 'MAIN-123'; with the rows inserted
     * at setup, builds carrying it are expected to get variant VARA and mainline id 3.
     */
    private static final String FP = "intel/vara/x/y/MAIN-123/z:user";

    @BeforeClass
    public static void createDatabase() throws Exception {
        // Maps the fingerprint token 'vara' to variant VARA (id 2) and the buildbot version MAIN
        // to mainline id 3; builds whose fingerprint matches neither get variant 'unknown' and
        // mainline 1, as unknownVariantAndMainlineGetTheDefaults checks.
        TestDb.create(DB, "INSERT INTO variant (id, name) VALUES (2, 'VARA');"
                + "INSERT INTO variant_in_fingerprint VALUES ('vara', 2);"
                + "INSERT INTO mainline (id, buildbotVersion) VALUES (3, 'MAIN');");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDb.drop(DB);
    }

    private static String value(String sql, Object... params) throws Exception {
        return TestDb.value(DB, sql, params);
    }

    /**
     * Type, data strings, origin CLOTA and the current date are fixed, so only the id, name,
     * uptime, build and device differ between events.
     */
    private static Event event(String eventId, String name, long uptime, Build build, Device device) {
        return new Event(eventId, name, "JAVACRASH", "d0", null, "d2", null, null, null, new Date(), uptime, null, build,
                Event.Origin.CLOTA, device, 1L, "pd");
    }

    private static boolean save(String eventId, String name, long uptime, Build build, String deviceId) {
        // A null device id gives an event without a device;
        // duplicateAndInvalidEventsAreNotStoredAgain expects saveEvent to return true for it yet
        // store nothing.
        return DbWrapper.saveEvent(event(eventId, name, uptime, build, deviceId == null ? null : new Device(deviceId, null, null)));
    }

    /**
     * Build with its firmware and modem versions as separate arguments, unlike ingredientsBuild,
     * which passes them as one ingredients JSON string.
     */
    private static Build legacyBuild(String buildId, String fingerPrint) {
        return new Build(buildId, fingerPrint, "kernel", "user@host", "XMM_1", "ifwi", "iafw", "scu", "punit", "val");
    }

    private static Build ingredientsBuild(String buildId) {
        Ingredients ingredients = new Ingredients("ifwi", "bios", "gop", "sec", "mrc", "ucode", "pmc", "chaabi", "iafw",
                "scu", "punit", "XMM_1", "val");
        // The ingredients travel as JSON made by CtJsonUtils; savesAnEventAndItsLogFile expects
        // the build row's secVersion to come out of it as 'sec'.
        return new Build(Arrays.asList("ifwi", "modem"), buildId, FP, "kernel", "user@host",
                CtJsonUtils.toJson(ingredients), "user");
    }

    @Test
    public void savesAnEventAndItsLogFile() throws Exception {
        // One minute before now, so the event saved next falls inside the window
        // countInsertedEvent counts from.
        Date start = new Date(System.currentTimeMillis() - 60000);
        Device device = new Device("DEV-C1", "123456789012347", "SSN1", "gcm", "0000-0000-0000-0004-0004-0104");
        Event event = event("C1", "CRASH", 100, ingredientsBuild("B-C1"), device);
        // The origin is changed after construction; countInsertedEvent with origin MPTA then finds
        // exactly this event.
        event.setOrigin("MPTA");
        assertTrue(DbWrapper.saveEvent(event));
        event.setLogFileName("log.zip");
        event.setFileOrigin("CLOTA");
        // updateEventLogFile finds the stored event by its event id and writes the log file name;
        // an unknown id gives false, as the last assertion shows.
        assertTrue(DbWrapper.updateEventLogFile(event));

        // Traced: build id B-C1, variant VARA and mainline 3 derived from FP through the setup
        // rows, and secVersion 'sec' taken from the ingredients JSON.
        assertEquals("B-C1 VARA 3 sec", value("SELECT concat_ws(' ', b.buildId, b.variant, b.mainlineId, b.secVersion) "
                + "FROM event e JOIN build b ON e.buildId = b.id WHERE e.eventId = 'C1'"));
        // The inner joins to uptime and crashtype return a row only if saveEvent also created
        // those linked rows; imei and ssn come from the Device, logFile from the update.
        assertEquals("123456789012347 SSN1 4 log.zip", value("SELECT concat_ws(' ', d.imei, d.ssn, d.spidHardware, e.logFile) "
                + "FROM event e JOIN device d ON e.deviceId = d.id JOIN uptime u ON e.uptimeId = u.id "
                + "JOIN crashtype c ON e.crashtypeId = c.id WHERE e.eventId = 'C1'"));
        assertEquals(1, DbWrapper.countInsertedEvent(false, "MPTA", start));
        assertEquals(1, DbWrapper.countInsertedEvent(true, "MPM", start));
        assertEquals(1, DbWrapper.ping());
        // value returns text, so the label id is compared as a String.
        assertEquals(value("SELECT id FROM label WHERE label = 'other'"), String.valueOf(DbWrapper.getHwTypeLabelId("other")));
        // A team label with no row gives null rather than an exception.
        assertNull(DbWrapper.getTeamLabelId("nobody"));
        assertFalse(DbWrapper.updateEventLogFile(event("UNKNOWN", "CRASH", 0, null, null)));
    }

    @Test
    public void retriesAfterALostConnection() throws Exception {
        assertTrue(save("K1", "CRASH", 1, legacyBuild("B-K", FP), "DEV-K"));
        Event event = event("K1", "CRASH", 0, null, null);
        event.setLogFileName("k.zip");
        // The next pooled connection is dead, yet updateEventLogFile is expected to return true
        // and still store k.zip.
        killNextPooledConnection();
        assertTrue(DbWrapper.updateEventLogFile(event));
        assertEquals("k.zip", value("SELECT logFile FROM event WHERE eventId = ?", "K1"));
        // Same for ping: after a dead connection it must still give 1.
        killNextPooledConnection();
        assertEquals(1, DbWrapper.ping());
    }

    /** Kills the physical connection that the pool hands out next. */
    private static void killNextPooledConnection() throws Exception {
        try (Connection killed = Db.getConnection(true)) {
            TestDb.kill(killed);
        }
    }

    @Test
    public void insertsACrashtypeAndSetsItsBugzillaId() throws Exception {
        OperationHelper oh = new OperationHelper();
        // The helper's connection is set directly; the same helper then carries insertCrashtype
        // and updateBugzillaId until finalizeOperation.
        oh.conn = Db.getConnection(true);
        Crashtype crashtype = new Crashtype();
        crashtype.setEvent("BZ");
        crashtype.setVariant(variant());
        crashtype.setBugzilla(42);
        Long id = DbWrapper.insertCrashtype(crashtype, oh);
        // The inserted row is already visible to TestDb's own query before finalizeOperation runs.
        assertEquals("42", value("SELECT bugzillaId FROM crashtype WHERE id = ?", id));
        DbWrapper.updateBugzillaId(id, 43L, oh);
        Db.finalizeOperation(oh);
        assertEquals("43", value("SELECT bugzillaId FROM crashtype WHERE id = ?", id));
    }

    @Test
    public void findsOrInsertsBuildDeviceAndUptime() throws Exception {
        assertTrue(save("R1", "CRASH", 100, legacyBuild("B-R", FP), "DEV-R"));
        assertTrue(save("R2", "REBOOT", 200, legacyBuild("B-R", FP), "DEV-R"));
        assertTrue(save("R3", "CRASH", 1, ingredientsBuild("B-RI"), "DEV-R"));
        assertTrue(save("R4", "CRASH", 1, ingredientsBuild("B-RI"), "DEV-R"));

        // Four saves on two build ids and one device id must leave 2 build rows and 1 device row,
        // so existing rows are found and reused rather than inserted again.
        assertEquals("2 1", value("SELECT concat_ws(' ', count(*), (SELECT count(*) FROM device WHERE deviceId = 'DEV-R')) "
                + "FROM build WHERE buildId IN ('B-R', 'B-RI')"));
        // One uptime row per build: the REBOOT event R2 leaves 200 in uptimeReboot, while
        // uptimeOther is 0 even though the CRASH event R1 was saved with uptime 100.
        assertEquals("1 200 0", value("SELECT concat_ws(' ', count(*), max(u.uptimeReboot), max(u.uptimeOther)) "
                + "FROM uptime u JOIN build b ON u.buildId = b.id WHERE b.buildId = 'B-R'"));
        // R1 (legacy build) and R3, R4 (ingredients build) are CRASH events with the same fixed
        // data and fingerprint FP, and all three point to one crashtype.
        assertEquals("1", value("SELECT count(DISTINCT crashtypeId) FROM event WHERE eventId IN ('R1', 'R3', 'R4')"));
    }

    @Test
    public void unknownVariantAndMainlineGetTheDefaults() throws Exception {
        assertTrue(save("U1", "CRASH", 1, legacyBuild("B-U", "foo"), "DEV-U"));
        // Fingerprint 'foo' gives variant 'unknown', mainline 1 and crashtype variant id 1, the
        // same pair that variant() builds.
        assertEquals("unknown 1 1", value("SELECT concat_ws(' ', b.variant, b.mainlineId, c.variantId) FROM event e "
                + "JOIN build b ON e.buildId = b.id JOIN crashtype c ON e.crashtypeId = c.id WHERE e.eventId = 'U1'"));
    }

    @Test
    public void duplicateAndInvalidEventsAreNotStoredAgain() throws Exception {
        assertTrue(save("D1", "CRASH", 1, legacyBuild("B-D", FP), "DEV-D"));
        assertTrue(save("D1", "OTHER", 1, legacyBuild("B-D", FP), "DEV-D"));
        assertTrue(save("D2", "CRASH", 1, legacyBuild("B-D", FP), null));
        // Only the first D1's CRASH is found: neither the repeated D1 with another name nor the
        // device-less D2 was stored, though every save returned true.
        assertEquals("CRASH", value("SELECT group_concat(event) FROM event WHERE eventId LIKE 'D%'"));
    }

    @Test
    public void crashtypeLookupAcceptsANullData0() throws Exception {
        // A bare build whose project carries only the variant is enough for fillEventCrashType.
        Build build = new Build();
        build.setProject(new Project());
        build.getProject().setVariant(variant());
        Event event = new Event("N1", "CRASH", "T", null, null, null, null, null, null, new Date(), null, build, null);
        OperationHelper oh = new OperationHelper();
        oh.conn = Db.getConnection(true);
        // fillEventCrashType is expected to attach to the event a crashtype with a stored id and
        // event name CRASH, even with null data0.
        DbWrapper.fillEventCrashType(event, oh);
        Db.finalizeOperation(oh);
        assertEquals("CRASH", value("SELECT event FROM crashtype WHERE id = ?", event.getCrashtype().getId()));
    }

    /**
     * Same id 1 and name 'unknown' as the default variant the database gives builds with an
     * unrecognised fingerprint.
     */
    private static Variant variant() {
        Variant variant = new Variant();
        variant.setId(1L);
        variant.setName("unknown");
        return variant;
    }
}

/*
 * Runs DbWrapper against a throwaway MySQL database on the local server. Setup loads the
 * crashtool.sql schema plus seed rows for a variant, a mainline and a modem variant, points the
 * db.url property at that database and starts Db. Each test saves events or modems through
 * DbWrapper and reads the resulting rows back with plain JDBC queries. After the class, the
 * database is dropped and any copied configuration removed.
 */
package com.intel.crashtool.crashtoolDb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;
import com.intel.crashtool.util.CtJsonUtils;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Device;
import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.Ingredients;
import com.intel.crashtoolserver.bean.Modem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The uploader's DbWrapper on a database made from crashtool.sql, with the settings of
 * 004_crashtoolDb/conf/conf.properties (copied to conf/ for the run when conf/ has none).
 */
public class DbWrapperTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DB = "crashtool_test_uploader";
    /**
     * allowMultiQueries lets one execute run the whole schema script and the seed inserts as a
     * single string.
     */
    private static final String OPTIONS = "?useSSL=false&allowMultiQueries=true";
    private static final File CONF = new File("conf/conf.properties");
    private static final String FP = "intel/vara/x/y/MAIN-123/z:user";
    /**
     * True only when setup copied the configuration file, so teardown removes the conf directory
     * only in that case.
     */
    private static boolean confCopied;

    @BeforeClass
    public static void createDatabase() throws Exception {
        if (!CONF.exists()) {
            FileUtils.copyFile(new File("../004_crashtoolDb/conf/conf.properties"), CONF);
            confCopied = true;
        }
        PropertiesHelper.getInstance().getProperties().setProperty("db.url", URL + DB + OPTIONS);
        // An empty database name makes the URL end in /?, connecting to the server without a
        // schema, which the drop and create need.
        execute("", "DROP DATABASE IF EXISTS " + DB + "; CREATE DATABASE " + DB);
        execute(DB, IOUtils.toString(DbWrapperTest.class.getResourceAsStream("/crashtool.sql"), StandardCharsets.UTF_8)
                + "INSERT INTO variant (id, name) VALUES (2, 'VARA'); INSERT INTO variant_in_fingerprint VALUES ('vara', 2);"
                + "INSERT INTO mainline (id, buildbotVersion, organizationId) VALUES (3, 'MAIN', 2);"
                + "INSERT INTO modem_variant (id) VALUES (2); INSERT INTO modem_variant_in_roswconfinfo VALUES ('XMM', 2);");
        Db.start();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        execute("", "DROP DATABASE IF EXISTS " + DB);
        if (confCopied) {
            FileUtils.deleteDirectory(CONF.getParentFile());
        }
    }

    private static void execute(String db, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL + db + OPTIONS, "root", "")) {
            c.createStatement().execute(sql);
        }
    }

    private static String value(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(URL + DB + OPTIONS, "root", "");
                PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Returns the first column of the first row as text, or null when the query finds no
            // row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static boolean save(String eventId, Build build, String deviceId) {
        return DbWrapper.saveEvent(new Event(eventId, "CRASH", "T", "d0", null, null, null, null, null, new Date(), 1L,
                null, build, Event.Origin.GENE, new Device(deviceId, null, null), 1L, "pd"));
    }

    private static Build build(String buildId, String fingerPrint, String ingredientsJson, String organization) {
        // Unique key components are given only together with ingredients; with null ingredients
        // both stay null.
        List<String> components = ingredientsJson == null ? null : Arrays.asList("ifwi", "modem");
        return new Build(components, buildId, fingerPrint, "kernel", "u@h", ingredientsJson, "user", organization);
    }

    @Test
    public void savesAnEventWithItsModemAndReadsItBack() throws Exception {
        Ingredients ingredients = new Ingredients("iafw", "mia", "ifwi", "ia32", "scu", "scubs", "punit", "val", "chaabi",
                "pmicNvm", "ucode", "pmic", "bios", "gop", "sec", "mrc", "pmc", "XMM_1", "EXT_1", "");
        assertTrue(save("M1", build("B-M", FP, CtJsonUtils.toJson(ingredients), "mcg"), "DEV-M"));

        // Expected: modem XMM_1 gets modem variant 2 from the seed, EXT_1 gets variant 1, the MAIN
        // part of the fingerprint gives mainline 3, and mrc is stored as the mrc version. The join
        // also requires the event and the build to reference the same modem row.
        assertEquals("XMM_1 2 EXT_1 1 3 mrc", value("SELECT concat_ws(' ', m.name, m.modemVariantId, x.name, x.modemVariantId, "
                + "b.mainlineId, b.mrcVersion) FROM event e JOIN build b ON e.buildId = b.id JOIN modem m ON e.modemId = m.id "
                + "AND b.modemId = m.id JOIN modem x ON b.modemExtId = x.id WHERE e.eventId = 'M1'"));
        Event known = new Event();
        known.setEventId("M1");
        assertTrue(DbWrapper.exists(known, null));
        known.setEventId("M0");
        assertFalse(DbWrapper.exists(known, null));
        Event read = DbWrapper.getEventLogFileAndVariantFromEventId("M1", null);
        // The vara segment of the fingerprint maps to seeded variant 2, which is read back by
        // name.
        assertEquals("VARA", read.getBuild().getVariant());
        assertNull(DbWrapper.getEventLogFileAndVariantFromEventId("M0", null));
    }

    @Test
    public void savesABuildWithoutIngredientsOnce() throws Exception {
        assertTrue(save("L1", build("B-L", FP, null, "mcg"), "DEV-L"));
        assertTrue(save("L2", build("B-L", FP, null, "mcg"), "DEV-L"));
        // Two events with the same build id leave a single build row.
        assertEquals("1", value("SELECT count(*) FROM build WHERE buildId = 'B-L'"));
    }

    @Test
    public void unknownMainlineGetsTheDefaultOfItsOrganization() throws Exception {
        assertTrue(save("O1", build("B-O1", "foo", null, "mcg"), "DEV-O"));
        assertTrue(save("O2", build("B-O2", "foo", null, "ACME Corp"), "DEV-O"));
        // Fingerprint foo yields no known mainline, so the organization decides: mcg gets mainline
        // 2 and the other organization gets mainline 1, listed in event id order O1, O2.
        assertEquals("2 1", value("SELECT group_concat(b.mainlineId ORDER BY e.eventId SEPARATOR ' ') FROM event e "
                + "JOIN build b ON e.buildId = b.id WHERE e.eventId IN ('O1', 'O2')"));
    }

    @Test
    public void fillModemFindsTheModemVariant() throws Exception {
        String pattern = "^([A-Za-z0-9]+)_";
        Modem byRoSwconfInfo = DbWrapper.fillModem(new Modem("MDM_1"), "XMM", pattern, null);
        Modem byPattern = DbWrapper.fillModem(new Modem("XMM_2"), null, pattern, null);
        Modem byDefault = DbWrapper.fillModem(new Modem("ZZZ"), "unknown", pattern, null);
        Modem again = DbWrapper.fillModem(new Modem("ZZZ"), null, pattern, null);
        // MDM_1 takes variant 2 from the seeded roSwconfInfo XMM. XMM_2 has none, so the pattern's
        // capture XMM gives 2. ZZZ matches nothing, since the pattern needs an underscore, and
        // gets variant 1.
        assertEquals("MDM_1:2 XMM_2:2 ZZZ:1", value("SELECT group_concat(concat(name, ':', modemVariantId) ORDER BY id SEPARATOR ' ') "
                + "FROM modem WHERE id IN (?, ?, ?)", byRoSwconfInfo.getId(), byPattern.getId(), byDefault.getId()));
        // Filling the same unknown modem name again returns the existing row instead of inserting
        // another.
        assertEquals(byDefault.getId(), again.getId());
    }

    @Test
    public void extractsTheMainlineFromAFingerprintPart() {
        // A dash ends the mainline, so MTE2 keeps its digit, while in the colon cases only the
        // leading letters remain.
        assertEquals("MTE2", DbWrapper.extractMainlineFromFingerprint("MTE2-master09-20181121-eng.intel."));
        assertEquals("ab", DbWrapper.extractMainlineFromFingerprint("ab1123456x:1"));
        assertEquals("ab", DbWrapper.extractMainlineFromFingerprint("ab12345:1"));
        assertEquals("master", DbWrapper.extractMainlineFromFingerprint("master09:20181121"));
    }
}

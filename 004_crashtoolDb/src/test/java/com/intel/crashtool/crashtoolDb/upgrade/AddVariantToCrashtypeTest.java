/*
 * Runs AddVariantToCrashtype's main with each option on a database rebuilt from the same rows
 * before every test, then reads the crashtype, bug and event rows back as group_concat strings. No
 * argument runs every step; --extract-bugs, --unique-variant and --multi-variant each run one, and
 * --help changes nothing.
 */
package com.intel.crashtool.crashtoolDb.upgrade;

import static org.junit.Assert.assertEquals;

import com.intel.crashtool.crashtoolDb.TestDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Crashtype 1 has events of variant V1 only, crashtype 2 events of V1, V2 and of a variant without
 * row, crashtype 3 (bugzillaId above a signed int) events of V2 only.
 */
public class AddVariantToCrashtypeTest {

    private static final String DB = "crashtool_test_upgrade";

    /**
     * Rebuilt per test rather than per class, since each step rewrites the rows the next test
     * would start from.
     */
    @Before
    public void createDatabase() throws Exception {
        // Variant rows V1 (id 2) and V2 (id 3); build b3 names NONE, which has no variant row.
        TestDb.create(DB, "INSERT INTO variant (id, name) VALUES (2, 'V1'), (3, 'V2');"
                + "INSERT INTO build (id, buildId, variant) VALUES (1, 'b1', 'V1'), (2, 'b2', 'V2'), (3, 'b3', 'NONE');"
                + "INSERT INTO crashtype (id, event, type, bugzillaId, bugzillaStatus, bugzillaLastChangeDate) VALUES "
                + "(1, 'CRASH', 'T1', 100, 'NEW', '2020-01-01'), (2, 'CRASH', 'T2', 200, 'OPEN', '2020-02-01'), "
                + "(3, 'CRASH', 'T3', 3000000000, NULL, NULL);"
                + "INSERT INTO event (eventId, buildId, crashtypeId) VALUES "
                + "('e1', 1, 1), ('e2', 1, 1), ('e3', 1, 2), ('e4', 2, 2), ('e5', 3, 2), ('e6', 2, 3);");
    }

    @After
    public void dropDatabase() throws Exception {
        TestDb.drop(DB);
    }

    private static String value(String sql) throws Exception {
        return TestDb.value(DB, sql);
    }

    /**
     * One token per crashtype as id:type:variantId:bugId, with '-' for null.
     */
    private static String crashtypes() throws Exception {
        return value("SELECT group_concat(concat_ws(':', id, type, ifnull(variantId, '-'), ifnull(bugId, '-')) "
                + "ORDER BY id SEPARATOR ' ') FROM crashtype");
    }

    private static String eventVariants() throws Exception {
        return value("SELECT group_concat(concat_ws(':', e.eventId, ifnull(c.variantId, '-')) ORDER BY e.eventId SEPARATOR ' ') "
                + "FROM event e LEFT JOIN crashtype c ON e.crashtypeId = c.id");
    }

    @Test
    public void runsAllStepsWithoutArgument() throws Exception {
        AddVariantToCrashtype.main(new String[0]);
        // Bug rows copy bugzillaId and bugzillaStatus of crashtypes 1 and 2; 3000000000 is above
        // Integer.MAX_VALUE (2147483647), so crashtype 3 gets no bug row.
        assertEquals("100:NEW 200:OPEN", value("SELECT group_concat(concat_ws(':', bugId, status) ORDER BY bugId SEPARATOR ' ') FROM bug"));
        assertEquals("e1:2 e2:2 e3:2 e4:3 e5:- e6:3", eventVariants());
        // Only crashtype 2 is left without a variant, holding just e5, whose build names a variant
        // with no row.
        assertEquals("2:e5", value("SELECT group_concat(concat_ws(':', c.id, e.eventId)) FROM crashtype c "
                + "LEFT JOIN event e ON e.crashtypeId = c.id WHERE c.variantId IS NULL"));
    }

    @Test
    public void extractBugsLinksOnlyBugzillaIdsThatFitAnInt() throws Exception {
        AddVariantToCrashtype.main(new String[] {"--extract-bugs"});
        // bugId points at the new bug row's id while variantId stays null.
        assertEquals("1:T1:-:" + value("SELECT id FROM bug WHERE bugId = 100") + " 2:T2:-:"
                + value("SELECT id FROM bug WHERE bugId = 200") + " 3:T3:-:-", crashtypes());
    }

    @Test
    public void uniqueVariantSetsTheVariantOfSingleVariantCrashtypes() throws Exception {
        AddVariantToCrashtype.main(new String[] {"--unique-variant"});
        // Crashtype 1 (only V1 events) gets variant 2 and crashtype 3 (only V2) gets 3; crashtype
        // 2, with mixed events, keeps none.
        assertEquals("1:T1:2:- 2:T2:-:- 3:T3:3:-", crashtypes());
    }

    @Test
    public void multiVariantSplitsCrashtypesPerVariant() throws Exception {
        AddVariantToCrashtype.main(new String[] {"--multi-variant"});
        assertEquals("e1:2 e2:2 e3:2 e4:3 e5:- e6:3", eventVariants());
        // Among ids up to 3 only crashtype 2 remains, with e5 alone; concat_ws would still list an
        // emptied crashtype 1 or 3 as its bare id, so those rows are gone, and e1, e2, e3, e4 and
        // e6 now sit on crashtypes with higher ids that carry their variant.
        assertEquals("2:e5", value("SELECT group_concat(concat_ws(':', c.id, e.eventId)) FROM crashtype c "
                + "LEFT JOIN event e ON e.crashtypeId = c.id WHERE c.id <= 3"));
    }

    @Test
    public void anotherArgumentChangesNothing() throws Exception {
        AddVariantToCrashtype.main(new String[] {"--help"});
        // --help leaves every crashtype unchanged.
        assertEquals("1:T1:-:- 2:T2:-:- 3:T3:-:-", crashtypes());
    }
}

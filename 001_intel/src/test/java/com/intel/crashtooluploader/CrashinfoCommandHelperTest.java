/*
 * Feeds crashinfo output to CrashinfoCommandHelper in both its forms, a pipe-separated table and a
 * JSON array, and checks the CrashEvents produced. Rows come back in reverse order, fields are
 * normalized, numeric status codes become EVENT_STATUS values, and malformed input gives null.
 */
package com.intel.crashtooluploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.intel.crashtooluploader.CrashEvent.EVENT_STATUS;

/** The rules by which crashinfo output becomes events. */
public class CrashinfoCommandHelperTest {

    /**
     * The 17 columns the table parser needs; dataReady may be appended as an optional 18th.
     */
    private static final String HEADER = "_id | eventId | eventName | date | type | data0 | data1 | data2 | data3 | data4"
            + " | data5 | buildId | deviceId | crashdir | uptime | uploaded | logsuploaded";

    private final CrashinfoCommandHelper helper = new CrashinfoCommandHelper(null);

    @Test
    public void removeWarningsDropsWarningLinesAndTrims() {
        // Lines with upper-case WARNING before a colon are dropped even when indented or spaced,
        // lower-case warning lines stay, and trailing blank lines are trimmed.
        assertEquals("Api version : 3\nwarning: kept",
                CrashinfoCommandHelper.removeWarnings("WARNING: x\n  WARNING : y\nApi version : 3\nwarning: kept\n\n"));
    }

    @Test
    public void tableRowsJoinContinuationLinesAndComeBackReversed() {
        // Row 7's data0 breaks over two lines and is rejoined as multiline; buildId B1,x is cut to
        // B1; uptime 0001:02:03 is 3600 + 120 + 3 = 3723 seconds. Status codes: 1 is YES, 0 NO, -1
        // ERROR, 5 UNKNOWN; dataReady 1 and 0 give true and false.
        CrashEvent[] events = helper.parseGetEventFull(HEADER + " | dataReady\n"
                + "7 | e7 | CRASH | 2020-01-02/03:04:05 | JAVACRASH | multi\nline |  |  |  |  |  | B1,x | D | /logs/c0 | 0001:02:03 | 1 | 0 | 0\n"
                + "8 | e8 | REBOOT | 2020-01-02/03:05:00 | SW |  |  |  |  |  |  | B1 | D |  | 0000:00:10 | -1 | 5 | 1\n", false);
        assertEquals(2, events.length);
        assertEquals("8", events[0].getId());
        assertEquals(EVENT_STATUS.ERROR, events[0].getUploadedStatus());
        assertEquals(EVENT_STATUS.UNKNOWN, events[0].getLogsUploadedStatus());
        assertTrue(events[0].isDataReady());
        assertEquals("multiline", events[1].getData0());
        assertEquals("B1", events[1].getBuildID());
        assertEquals(EVENT_STATUS.YES, events[1].getUploadedStatus());
        assertEquals(EVENT_STATUS.NO, events[1].getLogsUploadedStatus());
        assertEquals(Boolean.FALSE, events[1].isDataReady());
        assertEquals(3723, events[1].getUptimeLong());
    }

    @Test
    public void tableWithoutDataReadyColumnLeavesItUnknown() {
        CrashEvent[] events = helper.parseGetEventFull(HEADER + "\n1 | e1 | INFO | d | t | a | b | c | d | e | f | B | D | /x | 0:0:1 | 0 | 0", false);
        assertNull(events[0].isDataReady());
    }

    @Test
    public void tableRowWithFewerValuesThanHeadersKeepsTheOtherRows() {
        // The short row is kept; its missing build id is empty and its uploaded status UNKNOWN,
        // and reversal puts it at index 1.
        CrashEvent[] events = helper.parseGetEventFull(HEADER + "\n1 | e1 | INFO | d | t\n"
                + "2 | e2 | INFO | d | t | a | b | c | d | e | f | B | D | /x | 0:0:1 | 1 | 0", false);
        assertEquals(2, events.length);
        assertEquals("", events[1].getBuildID());
        assertEquals(EVENT_STATUS.UNKNOWN, events[1].getUploadedStatus());
        assertEquals(EVENT_STATUS.YES, events[0].getUploadedStatus());
    }

    @Test
    public void tableWithoutARequiredColumnOrRowsIsRejected() {
        // The parse gives null for a missing logsuploaded column, for a header with no rows, and
        // for text before the header.
        assertNull(helper.parseGetEventFull(HEADER.replace(" | logsuploaded", "") + "\n1 | e1 | x", false));
        assertNull(helper.parseGetEventFull(HEADER + "\n", false));
        assertNull(helper.parseGetEventFull("getevent failed\n" + HEADER, false));
    }

    @Test
    public void jsonEventsComeBackReversedWithDataReady() {
        // rowId may be a number or a string, and a missing uploaded field gives NO. Uptime seconds
        // 3723 format as 0001:02:03, the key components array is kept as JSON text, and events[1]
        // reports data ready.
        CrashEvent[] events = helper.parseGetEventFull("[{\"rowId\":1,\"eventId\":\"e1\",\"uptime\":3723,\"uploaded\":1,"
                + "\"build\":{\"buildId\":\"B1,x\",\"uniqueKeyComponents\":[\"ifwi\"]}},{\"rowId\":\"2\",\"eventId\":\"e2\"}]", true);
        assertEquals(2, events.length);
        assertEquals("2", events[0].getId());
        assertEquals(EVENT_STATUS.NO, events[0].getUploadedStatus());
        assertEquals("1", events[1].getId());
        assertEquals("B1", events[1].getBuildID());
        assertEquals("0001:02:03", events[1].getUptime());
        assertEquals("[\"ifwi\"]", events[1].getUniqueKey());
        assertEquals(EVENT_STATUS.YES, events[1].getUploadedStatus());
        assertTrue(events[1].isDataReady());
    }

    @Test
    public void jsonEmptyArrayGivesNoEventsAndBadValuesGiveNull() {
        assertEquals(0, helper.parseGetEventFull("[]", true).length);
        // An uptime given as text or a null eventId makes the whole parse null, while an empty
        // array gives zero events.
        assertNull(helper.parseGetEventFull("[{\"uptime\":\"0001:02:03\"}]", true));
        assertNull(helper.parseGetEventFull("[{\"eventId\":null}]", true));
    }
}

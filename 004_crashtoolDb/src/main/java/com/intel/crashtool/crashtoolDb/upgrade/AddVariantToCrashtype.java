package com.intel.crashtool.crashtoolDb.upgrade;

import com.intel.crashtool.crashtoolDb.db.Db;
import com.intel.crashtoolserver.bean.Crashtype;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

public class AddVariantToCrashtype {

    private static final int UPDATE_BATCH_SIZE = 100;

    private static Logger logger = Logger.getLogger(AddVariantToCrashtype.class);

    /**
     * This sums the per-crashtype event counts over the crashtypes kept by the HAVING clause. The
     * variant comparison is left as a format placeholder.
     */
    private static String SQL_COUNT_EVENTS =
        "select sum(count) from ("
            // for each crashtype, count distinct variant of events
            + "select e.crashtypeId, count(e.eventId) count from event e inner join build b on e.buildId = b.id group by e.crashtypeId"
            // where number of variant %s 1
            + " having count(distinct b.variant) %s 1"
            + " ) s";

    /**
     * The "%s" placeholder is filled with ">" to count events of crashtypes that span several
     * variants.
     */
    private static String SQL_COUNT_EVENTS_WITH_MULTIVARIANT_CRASHTYPE = String.format(SQL_COUNT_EVENTS, ">");

    /**
     * The "%s" placeholder is filled with "=" to count events of crashtypes that have exactly one
     * variant.
     */
    private static String SQL_COUNT_EVENTS_WITH_UNIQUEVARIANT_CRASHTYPE = String.format(SQL_COUNT_EVENTS, "=");

    /** Global number of steps for current task */
    int globalCount;

    /** Current steps for current task */
    int currentCount;

    /** Last printed progress */
    int currentPercent;

    /**
     * Initialize crashtype.variantId attribute. <br>
     * It consists of 3 steps;<br>
     * <b>Extract bugzilla data</b> from crashtype table. From bugzillaId crashtype column, create a bug row with all available bugzilla infos. <br>
     * <b>Update crashtype with unique variant</b>. Set variantId using variant of its events : if an event has a crashtype with only one variant among its events, so the
     * crashtype can be updated with this variant. Events are not changed. <br>
     * <b>Create new crashtype for each variant</b>. Some crashtypes have events with more than one variant. So, we will create new crashtype from those crashtypes by variant.
     * Events linked to a new crashtype go to events that have crashtype variant with same variant. For example, given myCrashtype with three
     * events;<br/>
     * e1 with variant1 <br/>
     * e2 with no variant <br/>
     * e3 with variant2 <br/>
     * so, the two events e1 and e3 will go to two new crashtypes;<br/>
     * nc1 <br/>
     * nc2 <br/>
     * each one with their own variant. <br/>
     * Then, myCrashtype is deleted, unless an event (here e2) still points at it.
     */
    public static void main(String[] args) {
        try {
            Db.start();
            // This connection is used with explicit commits; every step commits its own work.
            Connection conn = Db.getConnection(false);

            AddVariantToCrashtype process = new AddVariantToCrashtype();
            // Exactly one argument runs a single step. Any other single argument prints the usage
            // and changes nothing.
            if (args.length == 1) {
                if (args[0].equals("--extract-bugs")) {
                    process.extractBugDataFromCrashtypeTable(conn);
                } else if (args[0].equals("--unique-variant")) {
                    process.updateAloneVariant(conn);
                } else if (args[0].equals("--multi-variant")) {
                    process.createMultiVariantCrashtypesAndUpdateTheirEvents(conn);
                } else {
                    System.out.println("Optional arg:");
                    System.out.println("--extract-bugs extract bugs information from crashtype table to bug table");
                    System.out.println("Or");
                    System.out.println("--unique-variant assign a variant to all crashtype with unique variant");
                    System.out.println("Or");
                    System.out
                            .println("--multi-variant split crashtype with many variant into many crashtype with their own variant and update events");
                }
            } else {
                // by default run all tasks
                process.extractBugDataFromCrashtypeTable(conn);
                // The order matters. Crashtypes with a unique variant must get their variantId
                // first, because the multi-variant step processes every crashtype whose variantId
                // is still null.
                process.updateAloneVariant(conn);
                process.createMultiVariantCrashtypesAndUpdateTheirEvents(conn);
            }

            // Shutdown is skipped when a step throws. The error is only logged.
            Db.shutdown();
        } catch (Exception ex) {
            logger.error("upgrade process stopped. ", ex);
        }
    }

    /**
     * Create bug rows based on bugzilla id stored in crashtype table with all available data.
     */
    @SuppressWarnings("static-method")
    private void extractBugDataFromCrashtypeTable(Connection conn) throws SQLException {

        // This uses the same filter as the insert below, so the logged count matches the bugs that
        // will be inserted.
        int bzToExtract = selectCount(conn,
                "select count(distinct bugzillaId) from crashtype where bugzillaId is not null and bugzillaId < 2147483648 and bugzillaId not in(select bugId from bug)");

        logger.info("Extract " + bzToExtract + " bugs from crashtype table to bug table");

        // Only one row per bugzillaId is inserted (group by), and the columns come from one row of
        // the group chosen by the database.
        String extractBugData = "insert into bug"
                + " (bugId, plateform, version, status, lastChangeDate, priority, severity, frequency)"
                + " select distinct "
                + " bugzillaId, bugzillaVariant, bugzillaMainLine, bugzillaStatus, "
                + "bugzillaLastChangeDate, bugzillaPriority, bugzillaSeverity, bugzillaFrequency"
                + " from crashtype"
                + " where"
                // ignore bugzillaId values that do not fit a signed int
                + " bugzillaId is not null "
                + "and bugzillaId < 2147483648 "
                // ignore already extracted bug
                + "and bugzillaId not in(select bugId from bug) "
                + "group by bugzillaId order by bugzillaLastChangeDate DESC";

        // This is committed separately from the link step. If the link step fails, the inserted
        // bugs remain, and a rerun skips them through the "not in bug" filter.
        conn.prepareStatement(extractBugData).executeUpdate();
        conn.commit();
        logger.info("Done.");

        logger.info("Link bugs to crashtype table...");
        // This sets bugId on every crashtype whose bugzillaId matches a bug, including bugs
        // extracted in earlier runs.
        String linkCrashtypeToBug = "update crashtype c join bug b on c.bugzillaId = b.bugId set c.bugId = b.id";

        conn.prepareStatement(linkCrashtypeToBug).executeUpdate();
        conn.commit();
        logger.info("Done.");
    }

    /**
     * If a crashtype has many events with many variant, then we need to create new crashtype for new variant<br/>
     * ex : c1 has e1, e2 and e3. e1 has variant1, e2 and e3 have variant2.<br/>
     * Create new crashtype c1v1 and c1v2.<br/>
     * Make e1 points on c1v1<br/>
     * Make e2 and e3 point on c1v2<br/>
     * And delete c1
     */
    @SuppressWarnings("static-method")
    private void createMultiVariantCrashtypesAndUpdateTheirEvents(Connection conn) throws SQLException {

        // The inner join on variant drops events whose build variant has no matching variant row.
        // Only crashtypes still without a variantId are selected, so this is meant to run after
        // the unique-variant step.
        String selectEvents = "select " + "c.id crashtypeId, " + "v.id variantId, " + "e.id eventId "
                + "from event e inner join crashtype c on e.crashtypeId = c.id " + "inner join build b on e.buildId = b.id "
                + "inner join variant v on v.name = b.variant " + "where c.variantId is null " + "order by c.id, v.id";

        logger.info("Init multi variant crashtype process..");
        int count = selectCount(conn, SQL_COUNT_EVENTS_WITH_MULTIVARIANT_CRASHTYPE);
        logger.info("Number of affected events : " + count);
        // This returns before initProgress when there is nothing to do, so refreshProgress never
        // divides by a zero total.
        if (count == 0) {
            return;
        }
        // This counts every crashtype with a null variantId, and the count is only logged.
        int crashtypeCount = selectCount(conn, "select count(*) from crashtype where variantId is null");
        logger.info("Number of multi variant crashtypes to duplicate with their own variant: " + crashtypeCount);
        initProgress(count);

        Statement stmtEvents = conn.createStatement();

        logger.info("Retreiving events..");
        stmtEvents.execute(selectEvents);
        ResultSet rsEvents = stmtEvents.getResultSet();

        String updateEvent = "update event set crashtypeId = ? where id = ?";
        PreparedStatement updateEventStmt = conn.prepareStatement(updateEvent);
        String insertCrashtype = "insert into crashtype (event, type, data0, data1, data2, variantId, bugId) " + "values(?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement insertCrashtypeStmt = conn.prepareStatement(insertCrashtype, Statement.RETURN_GENERATED_KEYS);
        String selectCrashtype = "select event, type, data0, data1, data2, bugId from crashtype where id = ?";
        PreparedStatement selectCrashtypeStmt = conn.prepareStatement(selectCrashtype);
        String removeOldCrashtype = "delete from crashtype where id = ? and not exists (select 1 from event e where e.crashtypeId = crashtype.id)";
        PreparedStatement removeOldCrashtypeStmt = conn.prepareStatement(removeOldCrashtype);

        int currentSignature = 0;
        int newSignature = 0;
        long newCrashtypeId = 0;
        long crashtypeId = 0;
        long variantId = 0;
        long eventId = 0;
        ResultSet ctRs = null;
        Crashtype currentOldCrashtype = new Crashtype();
        currentOldCrashtype.setId(0L);

        logger.info("Will create new crashtype for each variant, and update events rows.");
        // Rows arrive sorted by crashtype then variant, so each crashtype's events are contiguous
        // and each variant within it is contiguous. The change checks below rely on that order;
        // without it a crashtype would be deleted and recreated more than once.
        for (int i = 0; rsEvents.next(); i++) {
            crashtypeId = rsEvents.getLong("crashtypeId");
            variantId = rsEvents.getLong("variantId");
            eventId = rsEvents.getLong("eventId");

            // A different crashtype id means every event of the previous one has been read. Its
            // pending event updates are flushed before it is deleted, so no event is left pointing
            // at the removed row when the commit runs.
            if (currentOldCrashtype.getId() != crashtypeId) {
                // The id 0 set before the loop marks "no previous crashtype yet", so nothing is
                // deleted on the first row.
                if (currentOldCrashtype.getId() != 0) {
                    // ... remove previous crashtypes
                    updateEventStmt.executeBatch();
                    removeOldCrashtypeStmt.setLong(1, currentOldCrashtype.getId());
                    removeOldCrashtypeStmt.executeUpdate();
                    conn.commit();
                }
                // new crashtype encountered, retreive its data
                selectCrashtypeStmt.setLong(1, crashtypeId);
                ctRs = selectCrashtypeStmt.executeQuery();
                ctRs.next();

                currentOldCrashtype.setId(crashtypeId);
                currentOldCrashtype.setEvent(ctRs.getString("event"));
                currentOldCrashtype.setType(ctRs.getString("type"));
                currentOldCrashtype.setData0(ctRs.getString("data0"));
                currentOldCrashtype.setData1(ctRs.getString("data1"));
                currentOldCrashtype.setData2(ctRs.getString("data2"));
                currentOldCrashtype.setBugzilla(ctRs.getLong("bugId"));

            }

            // create new crashtype for each new variant in events of current crashtype
            newSignature = (crashtypeId + "/" + variantId).hashCode();
            if (currentSignature != newSignature) {
                currentSignature = newSignature;

                // ... insert crashtype row identical to current one without variant with pre-set variant id
                insertCrashtypeStmt.setString(1, currentOldCrashtype.getEvent());
                insertCrashtypeStmt.setString(2, currentOldCrashtype.getType());
                insertCrashtypeStmt.setString(3, currentOldCrashtype.getData0());
                insertCrashtypeStmt.setString(4, currentOldCrashtype.getData1());
                insertCrashtypeStmt.setString(5, currentOldCrashtype.getData2());
                insertCrashtypeStmt.setLong(6, variantId);
                // ResultSet.getLong returns 0 for a SQL NULL bugId, so 0 is written back as NULL
                // rather than as bug id 0.
                if (currentOldCrashtype.getBugzilla() != 0) {
                    insertCrashtypeStmt.setLong(7, currentOldCrashtype.getBugzilla());
                } else {
                    insertCrashtypeStmt.setNull(7, Types.INTEGER);
                }
                insertCrashtypeStmt.executeUpdate();
                // ... get generated id
                ResultSet pkRs = insertCrashtypeStmt.getGeneratedKeys();
                if (pkRs.next()) {
                    // The previous value of newCrashtypeId is kept if no key is returned, so
                    // events would then be linked to the last inserted crashtype.
                    newCrashtypeId = pkRs.getInt(1);
                }
            }

            // ... update event. It was pointing to c1 duplication that has no variant : get the correct variant duplication and
            // point on it
            updateEventStmt.setLong(1, newCrashtypeId);
            updateEventStmt.setLong(2, eventId);
            updateEventStmt.addBatch();
            // With i starting at 0, the first flush happens after one row, and the later ones
            // after every 100 rows (i = 100, 200, ...). Updates are only committed when a
            // crashtype is deleted or after the loop.
            if ((i % UPDATE_BATCH_SIZE) == 0) {
                updateEventStmt.executeBatch();
            }

            refreshProgress(i + 1);
        }

        // This flushes the updates still pending for the last crashtype, which the change check
        // inside the loop never sees.
        updateEventStmt.executeBatch();

        // remove last crashtype doublon
        removeOldCrashtypeStmt.setLong(1, crashtypeId);
        removeOldCrashtypeStmt.executeUpdate();
        conn.commit();

    }

    /**
     * Update variantId for crashtype where all its events have the same variant. This run after the bugzilla extraction task.
     */
    @SuppressWarnings("static-method")
    private void updateAloneVariant(Connection conn) throws SQLException {

        // Crashtypes whose events all map to one variant id are selected. Events with no matching
        // variant row are ignored by the joins.
        String getCrashtypeWithOneVariant =
            "select c.id crashtypeId, v.id variantId from event e "
                // get crashtype for each event
                + "inner join crashtype c on e.crashtypeId = c.id "
                // get event build
                + "inner join build b on e.buildId = b.id "
                // get variant id corresponding to build variant name
                + "inner join variant v on v.name = b.variant "
                + "where c.variantId is null "
                // for each key crashtype, check if all its event are the same variant
                + "group by e.crashtypeId having count(distinct v.id) = 1";

        logger.info("Init unique variant crashtype process..");

        // This counts the grouped rows, which is the number of crashtypes to update, and uses it
        // as the progress total.
        int count = countRows(conn, getCrashtypeWithOneVariant);
        logger.info("Number of crashtype to update : " + count);
        if (count == 0) {
            return;
        }
        int countEvents = selectCount(conn, SQL_COUNT_EVENTS_WITH_UNIQUEVARIANT_CRASHTYPE);
        logger.info("Number of affected events : " + countEvents);

        initProgress(count);

        logger.info("Computing crashtypes variant..");

        Statement stmt = conn.createStatement();
        stmt.execute(getCrashtypeWithOneVariant);

        ResultSet rs = stmt.getResultSet();

        String updateCrashtypeVariantId = "update crashtype c set c.variantId = ? where c.id = ?";

        PreparedStatement updateCrashtypeStmt = conn.prepareStatement(updateCrashtypeVariantId);

        logger.info("Update only crashtype rows.");
        for (int i = 0; rs.next(); i++) {
            long cid = rs.getLong("crashtypeId");
            long vid = rs.getLong("variantId");

            // ... update crashtype ...
            updateCrashtypeStmt.setLong(1, vid);
            updateCrashtypeStmt.setLong(2, cid);
            updateCrashtypeStmt.addBatch();
            // A commit after each flush keeps the updates made so far if a later batch fails. As
            // in the other loop, the first flush happens at i = 0.
            if ((i % UPDATE_BATCH_SIZE) == 0) {
                updateCrashtypeStmt.executeBatch();
                conn.commit();
            }

            refreshProgress(i + 1);
        }

        // This flushes and commits the remainder that did not reach a multiple of the batch size.
        updateCrashtypeStmt.executeBatch();
        conn.commit();

        logger.info("All variant have been assigned to crashtype with unique variant");

    }

    /**
     * Reinitialize progress display
     */
    private void initProgress(int globalCount) {
        this.globalCount = globalCount;
        this.currentCount = 0;
        this.currentPercent = 0;
    }

    /**
     * Display percents of processed data
     */
    private void refreshProgress(int currentCount) {
        // Integer division truncates the percentage. For example, 37 rows out of 200 gives 3700 /
        // 200 = 18. A line is printed only when the whole percent changes, so a run prints at most
        // about 100 lines.
        int newProgress = (currentCount * 100 / this.globalCount);
        if (newProgress != this.currentPercent) {
            this.currentPercent = newProgress;
            System.out.println(newProgress + "%");
        }
    }

    /**
     * @param query select count(*) from (<query>) as t
     */
    private int countRows(Connection conn, String query) throws SQLException {
        // The derived table needs an alias, here "t", for the outer count to be accepted.
        return selectCount(conn, "select count(*) from (" + query + ") as t");
    }

    /**
     * The first column of the first row is read as an int. A SQL NULL, such as sum() over no rows,
     * is read as 0.
     */
    private int selectCount(Connection conn, String query) throws SQLException {
        Statement stmtCount = conn.createStatement();
        stmtCount.execute(query);
        ResultSet rsCount = stmtCount.getResultSet();
        rsCount.next();
        return rsCount.getInt(1);
    }
}

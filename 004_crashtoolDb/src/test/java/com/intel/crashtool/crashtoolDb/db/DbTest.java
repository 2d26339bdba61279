/*
 * Integration tests for Db against a real database made by TestDb, created once for the class with
 * one build row and dropped afterwards. They cover one operation on a pooled connection that is
 * committed and then finalized, reconnecting and pinging, a commit that fails because its session
 * was killed, whether start() leaves connections outside the pool, and whether the pinger logs a
 * ping soon after it is created.
 */
package com.intel.crashtool.crashtoolDb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.crashtool.crashtoolDb.TestDb;
import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DbTest {

    private static final String DB = "crashtool_test_db";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDb.create(DB, "INSERT INTO build (buildId) VALUES ('B');");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDb.drop(DB);
    }

    @Test
    public void runsOperationsOnPooledConnectionsAndReconnects() throws Exception {
        Connection connection = Db.getConnection(false);
        // The statement is passed in so that finalizeOperation can close it; the two null
        // arguments are left unused by this test.
        OperationHelper oh = new OperationHelper(connection, connection.createStatement(), null, null);
        oh.s.executeUpdate("INSERT INTO label (labelType, label) VALUES ('team', 'a')");
        oh.commit();
        Db.finalizeOperation(oh);
        // After finalizeOperation the helper holds no connection and no statements, so it cannot
        // be used again by mistake.
        assertNull(oh.conn);
        assertTrue(oh.statements.isEmpty());
        // The id read straight from the table must equal the one DbWrapper looks up, which shows
        // the committed row is visible to other connections.
        assertEquals(TestDb.value(DB, "SELECT id FROM label WHERE label = 'a'"), String.valueOf(DbWrapper.getTeamLabelId("a")));

        assertTrue(Db.reconnect());
        assertEquals(1, DbWrapper.ping());
    }

    @Test
    public void aFailedCommitIsThrown() throws Exception {
        Connection connection = Db.getConnection(false);
        OperationHelper oh = new OperationHelper(connection, connection.createStatement(), null, null);
        oh.s.executeUpdate("INSERT INTO label (labelType, label) VALUES ('team', 'lost')");
        // The session is killed between the insert and the commit, so the commit has a dead link
        // to fail on.
        TestDb.kill(connection);
        try {
            oh.commit();
            fail("a failed commit passes for done");
        } catch (SQLException e) {
            // Finalized even after the failure, so the broken connection and its statement are
            // released.
            Db.finalizeOperation(oh);
        }
        // The uncommitted insert died with the session, so no row named lost exists.
        assertNull(TestDb.value(DB, "SELECT id FROM label WHERE label = ?", "lost"));
    }

    @Test
    public void startLeavesNoConnectionOutsideThePool() throws Exception {
        // Session ids grow as sessions open, so any id greater than this one belongs to a session
        // opened after this point.
        String since = TestDb.value(DB, "SELECT connection_id()");
        Db.start();
        // Counts this database's sessions opened after since, leaving out the session that runs
        // the count.
        String sessions = "SELECT count(*) FROM information_schema.processlist WHERE db = ? AND id > ? AND id <> connection_id()";
        // the new pool keeps the one connection that start() gave back
        for (int i = 0; i < 20 && !"1".equals(TestDb.value(DB, sessions, DB, since)); i++) {
            Thread.sleep(100);
        }
        assertEquals("1", TestDb.value(DB, sessions, DB, since));
    }

    @Test
    public void pingerPingsAtOnce() throws Exception {
        StringWriter log = new StringWriter();
        // The appender captures DbWrapper's log in memory, where the pinger's result line is
        // searched for.
        Logger.getLogger(DbWrapper.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        // The period is set before the pinger is created, so the pinger reads a period of 1.
        PropertiesHelper.getInstance().getProperties().setProperty("db.dbping.period", "1");
        new DBPinger();
        // Polls for up to about 5 seconds (50 tries of 100 ms) for the first ping result; the test
        // expects it well before then.
        for (int i = 0; i < 50 && !log.toString().contains("Ping DB : result : 1"); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.toString().contains("Ping DB : result : 1"));
    }
}

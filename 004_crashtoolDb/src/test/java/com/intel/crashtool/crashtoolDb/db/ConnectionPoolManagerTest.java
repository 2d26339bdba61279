/*
 * Checks the pool with a maximum of one connection against the local MySQL server, with no
 * database selected. It proves reuse by comparing connection_id() values, proves waiting by
 * blocking a second thread until the first connection is closed, and proves dropping by killing
 * the session from outside and then expecting a new physical connection with a different id.
 */
package com.intel.crashtool.crashtoolDb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.intel.crashtool.crashtoolDb.TestDb;
import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;
import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConnectionPoolManagerTest {

    private static String connectionId(Connection connection) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery("SELECT connection_id()");
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void reusesWaitsForAndDropsPhysicalConnections() throws Exception {
        MysqlConnectionPoolDataSource dataSource = new MysqlConnectionPoolDataSource();
        dataSource.setUrl(TestDb.url(""));
        dataSource.setUser(PropertiesHelper.getInstance().getProperty("db.user"));
        dataSource.setPassword(PropertiesHelper.getInstance().getProperty("db.password"));
        // A maximum of 1 forces every call to share, or wait for, the same physical connection.
        ConnectionPoolManager pool = new ConnectionPoolManager(dataSource, 1);

        Connection first = pool.getConnection();
        String id = connectionId(first);
        first.close();
        Connection second = pool.getConnection();
        // The same session id after close and reopen shows the physical connection came back from
        // the free list instead of being opened again.
        assertEquals(id, connectionId(second));

        // getConnection runs on another thread, because on this thread it would block the test
        // while the only connection is in use.
        FutureTask<Connection> waiting = new FutureTask<Connection>(pool::getConnection);
        new Thread(waiting).start();
        Thread.sleep(300);
        // After 300 ms the second caller must still be waiting, since the one connection is in
        // use.
        assertFalse(waiting.isDone());
        second.close();
        // Closing the second connection should hand the same physical connection to the waiter;
        // the 5 second limit stops a hang from blocking the test.
        Connection third = waiting.get(5, TimeUnit.SECONDS);
        assertEquals(id, connectionId(third));

        // The kill comes from a connection opened outside the pool, so the pool's own slot stays
        // occupied by the connection being killed.
        try (Connection other = dataSource.getConnection(); PreparedStatement kill = other.prepareStatement("KILL ?")) {
            kill.setString(1, id);
            kill.execute();
        }
        try {
            connectionId(third);
            fail("the killed connection still answers");
        } catch (SQLException e) {
            // Closed after the failed query; the next assertion expects the pool not to hand back
            // the killed session.
            third.close();
        }
        // A different id means the pool opened a new physical connection instead of reusing the
        // dead one.
        assertNotEquals(id, connectionId(pool.getConnection()));
    }
}

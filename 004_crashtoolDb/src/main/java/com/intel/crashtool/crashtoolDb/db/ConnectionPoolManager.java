/*
 * Limits how many physical database connections exist at once and reuses them. A caller gets a
 * free physical connection, or a new one while fewer than maxConnections are in use, or else waits
 * up to a minute. Each physical connection has this pool registered as its listener, so closing
 * the logical connection calls connectionClosed, which moves it from used to free and wakes the
 * waiters. A connection error, or a failed getConnection, drops the physical connection from both
 * sets, so a dead link is never handed out again. Every method that touches the two collections
 * holds the pool's monitor.
 */
package com.intel.crashtool.crashtoolDb.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.apache.log4j.Logger;

/**
 * Pool of physical connections. getConnection() hands out a logical connection whose close()
 * gives the physical one back to the pool.
 */
public class ConnectionPoolManager implements ConnectionEventListener {

	private static final Logger logger = Logger.getLogger(ConnectionPoolManager.class);

	/**
	 * Total wait allowed for one getConnection call, in milliseconds, counted from when the call
	 * starts.
	 */
	private static final long TIMEOUT = 60000;

	private final ConnectionPoolDataSource dataSource;
	private final int maxConnections;
	/**
	 * Returned connections go to the front and are taken from the front, so the most recently used
	 * physical connection is handed out first.
	 */
	private final LinkedList<PooledConnection> free = new LinkedList<PooledConnection>();
	private final Set<PooledConnection> used = new HashSet<PooledConnection>();

	public ConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections) {
		this.dataSource = dataSource;
		this.maxConnections = maxConnections;
	}

	/**
	 * @return a logical connection; waits while all the connections are in use
	 * @throws SQLException if no connection is free after the timeout, or on a connection failure
	 */
	public synchronized Connection getConnection() throws SQLException {
		// The deadline is fixed once, so wake-ups that find nothing free only shorten the
		// remaining wait and never extend it.
		long end = System.currentTimeMillis() + TIMEOUT;
		// New physical connections are created only when none is free and fewer than the maximum
		// are in use, so the count of physical connections never goes above maxConnections; with a
		// maximum of 1, a second caller waits here.
		while (free.isEmpty() && used.size() >= maxConnections) {
			long wait = end - System.currentTimeMillis();
			if (wait <= 0) {
				throw new SQLException("no free connection in the pool after " + TIMEOUT + " ms");
			}
			try {
				// wait() releases the monitor, which lets connectionClosed and drop run and call
				// notifyAll.
				wait(wait);
			} catch (InterruptedException e) {
				// The interrupt flag is set again before the failure is reported, so the caller
				// can still see the interrupt.
				Thread.currentThread().interrupt();
				throw new SQLException("interrupted while waiting for a connection", e);
			}
		}
		PooledConnection pooledConnection;
		if (free.isEmpty()) {
			pooledConnection = dataSource.getPooledConnection();
			// Registering the listener is what makes close() on the logical connection come back
			// to connectionClosed.
			pooledConnection.addConnectionEventListener(this);
			logger.debug("new pooled connection, " + (used.size() + 1) + " in use");
		} else {
			pooledConnection = free.removeFirst();
		}
		// Marked used before the logical connection is asked for, so drop can remove it if that
		// step fails.
		used.add(pooledConnection);
		try {
			return pooledConnection.getConnection();
		} catch (SQLException e) {
			// A physical connection that cannot give a logical one is closed and its slot
			// released, so the next caller can create a new one.
			drop(pooledConnection);
			throw e;
		}
	}

	@Override
	public synchronized void connectionClosed(ConnectionEvent event) {
		PooledConnection pooledConnection = (PooledConnection) event.getSource();
		// Only a connection still marked used goes back to free, so a dropped connection or a
		// repeated close event is never put into free.
		if (used.remove(pooledConnection)) {
			free.addFirst(pooledConnection);
			// Wakes every waiter; each one checks the loop condition again and only one of them
			// takes the freed connection.
			notifyAll();
		}
	}

	@Override
	public synchronized void connectionErrorOccurred(ConnectionEvent event) {
		logger.error("pooled connection dropped: " + event.getSQLException());
		drop((PooledConnection) event.getSource());
	}

	/**
	 * Removes the connection from both sets, so it is gone whether it was in use or free, and
	 * stops listening to it before closing it.
	 */
	private void drop(PooledConnection pooledConnection) {
		used.remove(pooledConnection);
		free.remove(pooledConnection);
		pooledConnection.removeConnectionEventListener(this);
		try {
			pooledConnection.close();
		} catch (SQLException e) {
			logger.debug("cannot close a dropped pooled connection", e);
		}
		// A slot under the maximum is open again, so waiting callers may now create a new physical
		// connection.
		notifyAll();
	}
}

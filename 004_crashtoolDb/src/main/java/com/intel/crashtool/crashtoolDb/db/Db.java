/*
 * Holds one process-wide database handle: start reads the connection settings from the properties,
 * checks them with a direct JDBC login and then builds a connection pool, which getConnection
 * hands out. Callers group an operation's connection, statements and result set in an
 * OperationHelper and pass it to finalizeOperation to close them. reconnect runs shutdown and
 * start again, with a shared counter that limits consecutive tries, and printSQLException logs a
 * whole chain of SQL errors.
 */
package com.intel.crashtool.crashtoolDb.db;

import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;
import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Main class of the data layer
 * manage sql connections and hide all data access operations
 *
 *
 */
public class Db {

	private static final Logger logger				= Logger.getLogger(Db.class);
	/**
	 * Shared by all reconnect calls and reset to 0 only after a successful start, so failed tries
	 * add up.
	 */
	private static int attempt = 0;
	private static final int MAX_ATTEMPT = 2;

	private final ConnectionPoolManager poolManager;
	/**
	 * Pool size; stays 10 when db.pool.maxConnections is missing or not a number, since the parse
	 * error is only logged.
	 */
	private int maxConnections 						= 10;
	/**
	 * Set only by start; a failed start leaves the previous value, because the constructor throws
	 * before the assignment.
	 */
	private static Db instance;

	private static String dbDriver;
	private String dbUser;
	private String dbPassword;
	private String dbServerName;
	private String port;
	private Integer dbServerPort;
	private String dbName;
	private String dbUrl;


	private Db() throws NamingException, IOException, SQLException {

		// read conf
		try {
			PropertiesHelper props = PropertiesHelper.getInstance();

			dbDriver = props.getProperty("db.driver");	
			dbUser = props.getProperty("db.user");
			dbPassword = props.getProperty("db.password");	
			dbServerName = props.getProperty("db.server.name");
			port = props.getProperty("db.server.port");
			dbName = props.getProperty("db.name");
			dbUrl = props.getProperty("db.url");

			//Number of connections in pool
			maxConnections = Integer.parseInt(props.getProperty("db.pool.maxConnections"));

		} catch (Exception e) {
			// A configuration error is only logged; fields not yet read stay null and the steps
			// below run with them.
			logger.error(e);
		}

		// connect database
		loadDriver();
		MysqlConnectionPoolDataSource dataSource = new MysqlConnectionPoolDataSource();

		// datasource
		dataSource.setUser(dbUser);
		dataSource.setPassword(dbPassword);
		dataSource.setServerName(dbServerName);
		// An empty port leaves the data source on its default port and dbServerPort null, which
		// the log line then prints; a value such as '3306' is parsed and set.
		if (!port.equals("")){
			dbServerPort = Integer.parseInt(port);
			dataSource.setPort(dbServerPort);
		}


		logger.info("dbDriver:" + dbDriver + ",dbUser: " + dbUser + ",dbServerName: " + dbServerName
				+ ",dbServerPort: " + dbServerPort + ",dbName: " + dbName);

		dataSource.setDatabaseName(dbName);
		dataSource.setCreateDatabaseIfNotExist(false);
		dataSource.setUrl(dbUrl);


		// Getting logged to server
		Connection connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
		// The connection opened just above only proves the URL and credentials; a failure there
		// throws SQLException out of the constructor before any pool is built.
		connection.close();

		//Create a pool of connections
		poolManager = new ConnectionPoolManager(dataSource, maxConnections);

		// One pooled connection is fetched and set to auto-commit as a first check of the pool; a
		// failure here is only logged, so start still succeeds.
		try {
			connection = poolManager.getConnection();
			connection.setAutoCommit(true);
			connection.close();

		} catch (SQLException e) {
			logger.error(e);
		}
	}

	/**
	 * Any failure in the constructor propagates to the caller, and instance keeps its previous
	 * value.
	 */
	public static void start() throws Exception {
		instance = new Db();
		logger.info("database connected ...");

	}

	public static boolean isStarted() {
		return instance != null;
	}

	public static void shutdown() {
		try {
			logger.info("Shutting down database...");
			if (isStarted()) {
				// Borrows one connection from the pool and closes it; instance is not cleared, so
				// isStarted still returns true afterwards.
				getConnection(false).close();
				logger.info("... database disconnected");
			} else {
				logger.info("... database not started");
			}
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	public static Connection getConnection(boolean autoCommit) throws SQLException {
		// start must have succeeded first, as instance is dereferenced without a null check; the
		// caller closes the connection, e.g. through finalizeOperation.
		Connection connection = instance.poolManager.getConnection();
		connection.setAutoCommit(autoCommit);

		return connection;
	}


	/**
	 * Finalize the operation, by closing all opened statements
	 * and connection
	 * 
	 * @param oh
	 * @param closeConnection should we close the connection
	 */
	public static void finalizeOperation(OperationHelper oh, boolean closeConnection) {

		// A null helper is a no-op.
		if(oh == null) {
			return;
		}

		try {
			if (oh.rs != null) {
				oh.rs.close();
				oh.rs = null;
			}
		} catch (SQLException sqle) {
			printSQLException(sqle);
		}

		// Statements are removed as they are closed, so a second call closes nothing twice; a
		// failure on one is logged and the rest are still closed, and null entries are skipped.
		while(!oh.statements.isEmpty()) {
			Statement st = oh.statements.remove(0);
			try {
				if (st != null) {
					st.close();
					st = null;
				}
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
		}

		// With false the connection stays open and remains in oh.conn for the caller.
		if (closeConnection) {
			if (oh.conn != null) {
				try {
					oh.conn.close();
					oh.conn = null;
				} catch (SQLException sqle) {
					printSQLException(sqle);
				}
			}
		}
	}

	/**
	 * Finalize the operation, by closing all opened statements
	 * and connection
	 * 
	 * @param oh
	 */
	public static void finalizeOperation(OperationHelper oh) {
		finalizeOperation(oh, true);
	}

	private void loadDriver() {
		/*
			 * The JDBC driver is loaded by loading its class.
			 */
		try {
			// Loading the class registers the driver with JDBC; a failure is only logged, so the
			// constructor goes on.
			Class.forName(dbDriver).newInstance();
			logger.info("loaded the appropriate driver");
		} catch (ClassNotFoundException e) {
			logger.error("unable to load the JDBC driver " + dbDriver);
			logger.error("Please check your CLASSPATH.");
			logger.error(e);
		} catch (InstantiationException e) {
			logger.error("unable to instantiate the JDBC driver " + dbDriver);
			logger.error(e);
		} catch (IllegalAccessException e) {
			logger.error("not allowed to access the JDBC driver " + dbDriver);
			logger.error(e);
		}
	}

	public static void printSQLException(SQLException e) {
		logger.error(getSQLException(e), e);
	}

	protected static String getSQLException(SQLException e) {
		String errMsg = "";
		// Walks the chain through getNextException, appending one block per exception: two chained
		// errors give two '----- SQLException -----' blocks, and a null argument gives an empty
		// string.
		while (e != null) {
			errMsg += "----- SQLException -----";
			errMsg += " SQL State:  " + e.getSQLState();
			errMsg += " Error Code: " + e.getErrorCode();
			errMsg += " Message:    " + e.getMessage();
			e = e.getNextException();
		}
		return errMsg;
	}

	public static boolean reconnect () {
		boolean success = false;
		try {
			// The count is compared before it is incremented: with MAX_ATTEMPT 2, tries at counts
			// 0, 1 and 2 go ahead and the next is refused until a successful start resets it; an
			// exception from start is logged and gives false.
			if (attempt++ <= MAX_ATTEMPT) {
				logger.info("trying to reconnect database attempt :" + attempt);
				shutdown();
				start();
				attempt = 0;
				success = true;
			} else {
				logger.info("stop trying to reconnect database attempt max limit 2 reached");
			}

		} catch (Exception e) {
			logger.error(e);
		}
		return success;
	}
}

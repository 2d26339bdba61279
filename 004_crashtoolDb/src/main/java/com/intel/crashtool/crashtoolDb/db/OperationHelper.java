package com.intel.crashtool.crashtoolDb.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class is designed to group connection, statements and result sets
 * into a single object for using them easily.
 * Moreover you can finalize all statement at once by passing an 
 * OperationHelper to Db.finalizeOperation(OperationHelper oh) method.
 */
public class OperationHelper {
	
	private static final Logger logger              = Logger.getLogger(OperationHelper.class);
	
	public Connection conn                          = null;
	public Statement s                              = null;
	public PreparedStatement ps                     = null;
	public ResultSet rs                             = null;
	/**
	 * Every statement that gets registered is closed by Db.finalizeOperation, which empties this
	 * list.
	 */
	public ArrayList<Statement> statements          = new ArrayList<Statement>();
	

	public OperationHelper() {
		
	}
	
	public OperationHelper(Connection conn, Statement s, PreparedStatement ps, ResultSet rs) {
		this.conn = conn;
		this.s = s;
		this.ps = ps;
		this.rs = rs;
		
		// add statements to list
		if(s != null) {
			statements.add(s);
		}
		if(ps != null) {
			statements.add(ps);
		}
	}
	
	public Connection getConn() {
		return conn;
	}
	
	public void setConn(Connection conn) {
		this.conn = conn;
	}
	
	public Statement getS() {
		return s;
	}
	
	public void setS(Statement s) {
		this.s = s;
		// Each setS or setPs call adds the statement again, so repeated calls queue duplicates;
		// closing one twice is harmless under JDBC.
		add(s);
	}
	
	public PreparedStatement getPs() {
		return ps;
	}
	
	public void add(Statement s) {
		statements.add(s);
	}
	
	public void setPs(PreparedStatement ps) {
		this.ps = ps;
		add(ps);
	}
	
	public ResultSet getRs() {
		return rs;
	}
	
	public void setRs(ResultSet rs) {
		this.rs = rs;
	}
	
	public ArrayList<Statement> getStatements() {
		return statements;
	}
	
	public void setStatements(ArrayList<Statement> statements) {
		// Replacing the list drops statements that were already registered, and they will not be
		// closed by finalizeOperation.
		this.statements = statements;
	}
	
	/**
	 * Commit on the connection
	 * @throws SQLException the commit failure, after the rollback
	 */
	public void commit() throws SQLException {
		try {
			// conn must be non-null and have autocommit off; on failure this rolls back, logs
			// the error and throws it to the caller.
			conn.commit();
			logger.debug("transaction commited");
		} catch (SQLException e) {
			rollback();
			logger.error("Commit failure : " + e);
			throw e;
		}
	}
	
	/**
	 * Rollback on the connection
	 */
	public void rollback() {
		try {
			if (conn != null) conn.rollback();
			// This is logged even when conn is null and nothing was rolled back.
			logger.error("transaction rollbacked");
		} catch (SQLException e) {
			logger.error("Commit failure : " + e);
		}
	}
	
}

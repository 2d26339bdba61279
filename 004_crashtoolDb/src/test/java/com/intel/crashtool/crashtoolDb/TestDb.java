/*
 * Test helper that builds and drops MySQL databases on the local server and runs queries on them.
 * create() drops and recreates a database, runs the crashtool.sql resource followed by the
 * caller's extra SQL, then points the shared properties at the new database and starts Db. Every
 * helper opens its own short connection through DriverManager, using the user and password from
 * the same properties, and closes it afterwards.
 */
package com.intel.crashtool.crashtoolDb;

import com.intel.crashtool.crashtoolDb.db.Db;
import com.intel.crashtool.crashtoolDb.shared.PropertiesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * A test database on 127.0.0.1:3306, made from crashtool.sql, with the settings of conf/conf.properties
 * pointed at it.
 */
public final class TestDb {

    public static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";

    /**
     * Appended to each URL; the helpers add further options after it with "&".
     */
    private static final String OPTIONS = "?useSSL=false&useUnicode=true&characterEncoding=UTF-8";

    private TestDb() {
    }

    /** Creates the database with the schema and the extra SQL, and starts Db on it. */
    public static void create(String name, String sql) throws Exception {
        // An empty name connects with no database selected; the drop and the create run in one
        // call, which needs the multi-query option added in execute.
        execute("", "DROP DATABASE IF EXISTS " + name + "; CREATE DATABASE " + name);
        try (InputStream schema = TestDb.class.getResourceAsStream("/crashtool.sql")) {
            // The schema and the extra SQL are joined into one string and run as one
            // multi-statement call.
            execute(name, IOUtils.toString(schema, StandardCharsets.UTF_8) + sql);
        }
        // The properties object is shared with Db, so the new URL and name must be set before
        // Db.start reads them.
        Properties props = PropertiesHelper.getInstance().getProperties();
        props.setProperty("db.url", url(name));
        props.setProperty("db.name", name);
        Db.start();
    }

    public static void drop(String name) throws Exception {
        execute("", "DROP DATABASE IF EXISTS " + name);
    }

    public static String url(String name) {
        return SERVER + name + OPTIONS;
    }

    public static void execute(String name, String sql) throws Exception {
        // allowMultiQueries lets one execute() run several statements separated by semicolons, as
        // create() needs.
        try (Connection c = connect(name + OPTIONS + "&allowMultiQueries=true"); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** @return the first column of the first row, or null without row */
    public static String value(String name, String sql, Object... params) throws Exception {
        try (Connection c = connect(name + OPTIONS); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, so params[0] binds the first "?".
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Kills the connection's session on the server, as a lost link would end it. */
    public static void kill(Connection connection) throws Exception {
        // The session id is read through the given connection itself, and the KILL runs on a
        // second connection with no database selected, since the target session cannot kill
        // itself.
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT connection_id()");
                Connection c = connect(OPTIONS); PreparedStatement kill = c.prepareStatement("KILL ?")) {
            rs.next();
            kill.setString(1, rs.getString(1));
            kill.execute();
        }
    }

    private static Connection connect(String path) throws SQLException, IOException {
        PropertiesHelper props = PropertiesHelper.getInstance();
        return DriverManager.getConnection(SERVER + path, props.getProperty("db.user"), props.getProperty("db.password"));
    }
}

/*
 * Stores string values under an (id, key) pair in a SQLite file named server.attr in the
 * configured config directory. Each public call opens its own connection, makes sure the
 * attributes table exists, runs one statement with bound parameters and then closes everything, so
 * no connection is shared between calls. Failures are logged and reported as null or false instead
 * of being thrown.
 */
package com.telnorio.t3simpleserver.util;

import com.telnorio.t3simpleserver.common.ApplicationConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentAttributesUtil {
	private static final Logger logger = LoggerFactory.getLogger(PersistentAttributesUtil.class);
	
	private static final String DATABASE_NAME = "server.attr";
	/**
	 * Computed once at class load by joining getConfigPath() directly to the file name, so any
	 * path separator has to come from that path.
	 */
	private static final String DATABASE_LOCATION = ApplicationConstants.getConfigPath() + DATABASE_NAME;
	private static final String DATABASE_URL = "jdbc:sqlite:" + DATABASE_LOCATION;
	
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_VALUE = "value";
	
	private static final String TABLE_NAME = "attributes";
	/**
	 * The columns have no declared types; the composite primary key on id and key is what lets
	 * replace into overwrite an existing pair.
	 */
	private static final String SQL_CREATETABLE = "create table if not exists " + TABLE_NAME +
			"(" + COLUMN_ID + ", " + COLUMN_KEY + ", " + COLUMN_VALUE + ", PRIMARY KEY (" + COLUMN_ID + ", " + COLUMN_KEY + "))";
	private static final String SQL_CHECKTABLE = "SELECT * FROM sqlite_master WHERE type='table' and name='" + TABLE_NAME +"'"; 
	/**
	 * SQLite's replace into deletes any row with the same id and key before inserting, which makes
	 * setAttribute an upsert.
	 */
	private static final String SQL_INSERTTABLEDATA = "replace into " + TABLE_NAME + "(" + COLUMN_ID + ", " + COLUMN_KEY + ", " + COLUMN_VALUE + ") values (?, ?, ?)";
	private static final String SQL_SELECT = "select " + COLUMN_VALUE + " from " + TABLE_NAME + " where " + COLUMN_ID + " = ? AND " + COLUMN_KEY + " = ?";
	private static final String SQL_CLEAR_ALL = "delete from " + TABLE_NAME;
	private static final String SQL_CLEAR = "delete from " + TABLE_NAME + " where " + COLUMN_ID + " = ?";
	private static final String SQL_DELETE = "delete from " + TABLE_NAME + " where " + COLUMN_ID + " = ? and " + COLUMN_KEY + " = ?";

	static {
		try 
		{
			// Loads the SQLite JDBC driver class once at class load; if the class is missing, the
			// error is only logged and later getConnection calls fail with SQLException.
			Class.forName("org.sqlite.JDBC");
		}
		catch (ClassNotFoundException e) 
		{
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Blocks instantiation, since every member is static.
	 */
	private PersistentAttributesUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Counts the rows in sqlite_master that match the table name and creates the table only when
	 * there are none; errors are only logged.
	 */
	private static void prepare(Statement statement) {
		ResultSet resultSet = null;
		try {
			resultSet = statement.executeQuery(SQL_CHECKTABLE);
	
			int tableCount = 0;
			while(resultSet.next()) tableCount++;
			if (tableCount == 0) {
				statement.executeUpdate(SQL_CREATETABLE);
			}
		}catch(SQLException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}finally {
			DbUtils.closeQuietly(resultSet);
		}
	}

	/**
	 * Returns null when the pair is absent or any SQL step fails. The primary key allows at most
	 * one row, so next() is checked once. A null id or key binds SQL NULL, which = never matches,
	 * so that also yields null.
	 */
	public static String getAttribute(String id, String key) {
		Connection connection = null;
		Statement statement = null;
		PreparedStatement prep = null;
		ResultSet resultSet = null;
		String result = null;
		try
		{
			connection = DriverManager.getConnection(DATABASE_URL);
			statement = connection.createStatement();
			prepare(statement);

			prep = connection.prepareStatement(SQL_SELECT);
			prep.setString(1, id);
			prep.setString(2, key);
			resultSet = prep.executeQuery();
			if (resultSet.next())
				result = resultSet.getString(COLUMN_VALUE);

		}catch(SQLException e){
			logger.error(ExceptionUtils.getStackTrace(e));
		}finally{
			DbUtils.closeQuietly(resultSet);
			DbUtils.closeQuietly(prep);
			DbUtils.closeQuietly(statement);
			DbUtils.closeQuietly(connection);
		}

		return result;
	}

	/**
	 * Deletes every row for every id; returns true only if at least one row was removed, so an
	 * empty table gives false.
	 */
	public static boolean clear(){
		return executeUpdate(SQL_CLEAR_ALL);
	}

	/**
	 * Null arguments are refused before the database is touched; false can also mean that no
	 * matching row existed.
	 */
	public static boolean removeAttribute(String id, String key) {
		if (id == null || key == null) {
			logger.warn("cannot remove attribute with {} and {}", id, key);
			return false;
		}

		return executeUpdate(SQL_DELETE, id, key);
	}

	public static boolean clearAttribute(String id) {
		if (id == null) {
			logger.warn("cannot clear attribute with {}", id);
			return false;
		}

		return executeUpdate(SQL_CLEAR, id);
	}

	/**
	 * All three arguments must be non-null; an existing pair is overwritten.
	 */
	public static boolean setAttribute(String id, String key, String value) {
		if (id == null || key == null || value == null) {
			logger.warn("cannot remove attribute with {}, {} and {}", id, key, value);
			return false;
		}

		return executeUpdate(SQL_INSERTTABLEDATA, id, key, value);
	}

	/**
	 * Binds params in order to placeholders 1..n, so their count must match the SQL's
	 * placeholders. Returns true only when the update count is positive, and false on any
	 * SQLException.
	 */
	private static boolean executeUpdate(String sql, String... params) {
		Connection connection = null;
		Statement statement = null;
		PreparedStatement prep = null;
		try
		{
			connection = DriverManager.getConnection(DATABASE_URL);
			statement = connection.createStatement();
			prepare(statement);

			prep = connection.prepareStatement(sql);
			int idx = 1;
			for (String param: params) {
				prep.setString(idx++, param);
			}
			
			int executeUpdate = prep.executeUpdate();
			return (executeUpdate > 0) ? true : false;
		}catch(SQLException e){
			logger.error(ExceptionUtils.getStackTrace(e));
		}finally{
			DbUtils.closeQuietly(statement);
			DbUtils.closeQuietly(connection);
			DbUtils.closeQuietly(prep);
		}

		return false;	
	}
	
	/**
	 * Logs every row of the table. Unlike the other methods it does not call prepare, so on a new
	 * file without the table the query fails and only the error is logged.
	 */
	public static void debug() {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			connection = DriverManager.getConnection(DATABASE_URL);
			statement = connection.createStatement();

			resultSet = statement.executeQuery("select * from " + TABLE_NAME);
			
			logger.info("------------- ");
			
			while (resultSet.next())
				logger.info("{}, {}, {}", new Object[] {resultSet.getString(1), resultSet.getString(2), resultSet.getString(3)});

		}catch(SQLException e){
			logger.error(ExceptionUtils.getStackTrace(e));
		}finally{
			DbUtils.closeQuietly(resultSet);
			DbUtils.closeQuietly(statement);
			DbUtils.closeQuietly(connection);
		}
	}
}

/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.data;

import com.telnorio.t3series.framework.InitializationException;
import com.telnorio.t3series.util.ArrayUtil;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3series.util.time.TimeStamp;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * A data source reached through JDBC, on a DBCP2 pool. Without a ConnectionKey each call takes a
 * pooled connection in auto-commit mode; a key from openConnection() holds one connection for a
 * transaction. Date and time values come back as TimeStamp.
 */
public class JdbcDataHandler implements DataHandler {
	private String id;
	private RDBMSType type;
	private final BasicDataSource pool = new BasicDataSource();
	private final Map<String, Object> information = new HashMap<>();

	/**
	 * An unknown datasource.type, or a URL that no driver takes, fails. The encrypted flags are
	 * kept with the information and not acted on.
	 */
	public void initialize(Map<String, ?> config) throws InitializationException {
		id = text(config, "datasource.id");
		String url = text(config, "datasource.url");
		String driver = text(config, "datasource.driver");
		try {
			type = RDBMSType.valueOf(text(config, "datasource.type").trim().toUpperCase());
			if (driver.isEmpty()) {
				DriverManager.getDriver(url);
			} else {
				Class.forName(driver);
				pool.setDriverClassName(driver);
			}
		} catch (IllegalArgumentException | SQLException | ClassNotFoundException e) {
			throw new InitializationException("data source " + id + " is not valid: " + e.getMessage(), e);
		}
		pool.setUrl(url);
		pool.setUsername(text(config, "datasource.user"));
		pool.setPassword(text(config, "datasource.password"));
		if (config.get("datasource.pool.max.idle") != null) {
			pool.setMaxIdle(NumberUtil.toInteger(text(config, "datasource.pool.max.idle")));
		}
		if (config.get("datasource.pool.max.total") != null) {
			pool.setMaxTotal(NumberUtil.toInteger(text(config, "datasource.pool.max.total")));
		}
		information.putAll(config);
	}

	private static String text(Map<String, ?> config, String key) {
		Object value = config.get(key);
		return value == null ? "" : value.toString();
	}

	@Override
	public String getId() {
		return id;
	}

	public RDBMSType getType() {
		return type;
	}

	@Override
	public Map<String, Object> getDataSourceInformation() {
		return information;
	}

	/**
	 * [0] column names, [1] column type names, then the rows; params bind to the ? in order.
	 */
	public List<Object[]> getDataWithMeta(ConnectionKey key, String sql, int fetchSize, Object... params)
			throws DataHandlerException {
		return query(key, sql, fetchSize, true, params);
	}

	private List<Object[]> query(ConnectionKey key, String sql, int fetchSize, boolean meta, Object... params)
			throws DataHandlerException {
		return withConnection(key, connection -> {
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setFetchSize(Math.max(fetchSize, 0));
				bind(statement, params);
				try (ResultSet resultSet = statement.executeQuery()) {
					return read(resultSet, meta);
				}
			}
		});
	}

	/**
	 * Runs the statement once for each row of values.
	 */
	public int[] executeBatch(ConnectionKey key, String sql, List<Object[]> rows) throws DataHandlerException {
		return withConnection(key, connection -> {
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				for (Object[] row : rows) {
					bind(statement, row);
					statement.addBatch();
				}
				return statement.executeBatch();
			}
		});
	}

	public int[] executeBatch(String sql, List<Object[]> rows) throws DataHandlerException {
		return executeBatch(null, sql, rows);
	}

	/**
	 * The data rows alone, all of them, read fetchSize at a time.
	 */
	public List<Object[]> executeQuery(int fetchSize, String sql) throws DataHandlerException {
		return query(null, sql, fetchSize, false);
	}

	/**
	 * One entry a column: name, type name, java.sql.Types code.
	 */
	public List<Object[]> getColumnInfos(String sql) throws DataHandlerException {
		return withConnection(null, connection -> {
			try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
				ResultSetMetaData meta = resultSet.getMetaData();
				List<Object[]> columns = new ArrayList<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					columns.add(new Object[] { meta.getColumnLabel(i), meta.getColumnTypeName(i), meta.getColumnType(i) });
				}
				return columns;
			}
		});
	}

	/**
	 * Runs a complete statement and gives its update count.
	 */
	public int setData(String sql) throws DataHandlerException {
		return withConnection(null, connection -> {
			try (Statement statement = connection.createStatement()) {
				return statement.executeUpdate(sql);
			}
		});
	}

	/**
	 * A connection out of auto-commit mode, kept until closeConnection.
	 */
	public ConnectionKey openConnection() throws DataHandlerException {
		try {
			Connection connection = pool.getConnection();
			connection.setAutoCommit(false);
			return new Key(connection);
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public void commit(ConnectionKey key) throws DataHandlerException {
		withConnection(key, connection -> {
			connection.commit();
			return null;
		});
	}

	public void rollback(ConnectionKey key) throws DataHandlerException {
		withConnection(key, connection -> {
			connection.rollback();
			return null;
		});
	}

	public void closeConnection(ConnectionKey key) throws DataHandlerException {
		withConnection(key, connection -> {
			connection.close();
			return null;
		});
	}

	public ProcedureExecutionResult executeProcedure(String spId, boolean transaction) throws DataHandlerException {
		return executeProcedure(spId, transaction, new Object[0], new String[0], new int[0]);
	}

	public ProcedureExecutionResult executeProcedure(String spId, boolean transaction, Object[] inParams,
			String[] outKeys, int[] outSqlTypes) throws DataHandlerException {
		return executeProcedure(null, spId, transaction, inParams, outKeys, outSqlTypes);
	}

	/**
	 * Calls spId with the IN values first, then the OUT parameters. Its first result set, or a
	 * cursor OUT parameter (whose key is null), gives the table data. A transaction without a key
	 * runs on its own connection, committed on success and rolled back on failure.
	 */
	public ProcedureExecutionResult executeProcedure(ConnectionKey key, String spId, boolean transaction,
			Object[] inParams, String[] outKeys, int[] outSqlTypes) throws DataHandlerException {
		if (key == null && transaction) {
			ConnectionKey own = openConnection();
			try {
				ProcedureExecutionResult result = executeProcedure(own, spId, true, inParams, outKeys, outSqlTypes);
				commit(own);
				return result;
			} catch (DataHandlerException e) {
				rollback(own);
				throw e;
			} finally {
				closeConnection(own);
			}
		}
		String call = "{call " + spId + "(" + ArrayUtil.join("?", inParams.length + outSqlTypes.length, ", ") + ")}";
		return withConnection(key, connection -> {
			try (CallableStatement statement = connection.prepareCall(call)) {
				bind(statement, inParams);
				for (int i = 0; i < outSqlTypes.length; i++) {
					statement.registerOutParameter(inParams.length + i + 1, outSqlTypes[i]);
				}
				ProcedureExecutionResult result = new ProcedureExecutionResult();
				if (statement.execute()) {
					try (ResultSet resultSet = statement.getResultSet()) {
						result.setTable(read(resultSet, true));
					}
				}
				for (int i = 0; i < outSqlTypes.length; i++) {
					Object value = statement.getObject(inParams.length + i + 1);
					if (value instanceof ResultSet cursor) {
						try (cursor) {
							result.setTable(read(cursor, true));
						}
					} else if (outKeys[i] != null) {
						result.outParamData.put(outKeys[i], value(value));
					}
				}
				return result;
			}
		});
	}

	private interface Work<T> {
		T run(Connection connection) throws SQLException;
	}

	private record Key(Connection connection) implements ConnectionKey {
	}

	/**
	 * Runs the work on the key's connection, or on a pooled one that is given back after it.
	 */
	private <T> T withConnection(ConnectionKey key, Work<T> work) throws DataHandlerException {
		try {
			if (key != null) {
				return work.run(((Key) key).connection());
			}
			try (Connection connection = pool.getConnection()) {
				return work.run(connection);
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	private DataHandlerException failure(SQLException e) {
		return new DataHandlerException("data source " + id + ": " + e.getMessage(), e);
	}

	private static void bind(PreparedStatement statement, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
	}

	private static List<Object[]> read(ResultSet resultSet, boolean meta) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int count = metaData.getColumnCount();
		List<Object[]> rows = new ArrayList<>();
		if (meta) {
			Object[] names = new Object[count];
			Object[] types = new Object[count];
			for (int i = 0; i < count; i++) {
				names[i] = metaData.getColumnLabel(i + 1);
				types[i] = metaData.getColumnTypeName(i + 1);
			}
			rows.add(names);
			rows.add(types);
		}
		while (resultSet.next()) {
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) {
				row[i] = value(resultSet.getObject(i + 1));
			}
			rows.add(row);
		}
		return rows;
	}

	private static Object value(Object value) {
		return value instanceof java.sql.Timestamp || value instanceof java.sql.Date
				? new TimeStamp(((java.util.Date) value).getTime()) : value;
	}

	/**
	 * What a procedure gave back: its result set and its OUT values by key.
	 */
	public static class ProcedureExecutionResult {
		private Object[] columnData;
		private List<Object[]> tableData;
		private final Map<String, Object> outParamData = new HashMap<>();

		private void setTable(List<Object[]> rows) {
			columnData = rows.remove(0);
			rows.remove(0);
			tableData = rows;
		}

		public Object[] getColumnData() {
			return columnData;
		}

		public List<Object[]> getTableData() {
			return tableData;
		}

		public int getOutParamDataSize() {
			return outParamData.size();
		}

		public Object getOutParamData(String key) {
			return outParamData.get(key);
		}
	}
}

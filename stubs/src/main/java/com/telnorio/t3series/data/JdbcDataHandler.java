/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.data;

import com.telnorio.t3series.framework.InitializationException;

import java.util.List;
import java.util.Map;

/**
 * A data source reached through JDBC.
 */
public class JdbcDataHandler implements DataHandler {
	private String id;
	private RDBMSType type;

	public void initialize(Map<String, ?> config) throws InitializationException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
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
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public List<Object[]> getDataWithMeta(ConnectionKey key, String sql, int fetchSize, Object... params)
			throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public int[] executeBatch(ConnectionKey key, String sql, List<Object[]> rows) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public int[] executeBatch(String sql, List<Object[]> rows) throws DataHandlerException {
		return executeBatch(null, sql, rows);
	}

	public List<Object[]> executeQuery(int fetchSize, String sql) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public List<Object[]> getColumnInfos(String sql) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public int setData(String sql) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public ConnectionKey openConnection() throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public void commit(ConnectionKey key) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public void rollback(ConnectionKey key) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public void closeConnection(ConnectionKey key) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	public ProcedureExecutionResult executeProcedure(String spId, boolean transaction) throws DataHandlerException {
		return executeProcedure(spId, transaction, new Object[0], new String[0], new int[0]);
	}

	public ProcedureExecutionResult executeProcedure(String spId, boolean transaction, Object[] inParams,
			String[] outKeys, int[] outSqlTypes) throws DataHandlerException {
		return executeProcedure(null, spId, transaction, inParams, outKeys, outSqlTypes);
	}

	public ProcedureExecutionResult executeProcedure(ConnectionKey key, String spId, boolean transaction,
			Object[] inParams, String[] outKeys, int[] outSqlTypes) throws DataHandlerException {
		throw new UnsupportedOperationException("JDBC is not reached yet");
	}

	/**
	 * What a procedure gave back: its result set and its OUT values by key.
	 */
	public static class ProcedureExecutionResult {
		private Object[] columnData;
		private List<Object[]> tableData;
		private Map<String, Object> outParamData;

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

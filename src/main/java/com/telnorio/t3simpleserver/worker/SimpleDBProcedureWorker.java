/*
 * Executes a stored procedure, named by SP_ID in the message contents, on the default data source.
 * configure obtains the DataSourceManager, which work then needs. work checks first for a data
 * source, then for the SP_ID key, and only then runs the procedure. Each failure returns early
 * with its own result code and message.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.data.DataHandlerException;
import com.telnorio.t3series.data.JdbcDataHandler;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3simpleserver.data.DataSourceManager;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SimpleDBProcedureWorker is used to execute stored procedures.
 * The received message must have SP_ID(procedure id) parameter.
 */
public class SimpleDBProcedureWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(SimpleDBProcedureWorker.class);

	private DataSourceManager dataSourceManager;
	private static final String SP_ID = "SP_ID";

	/* (non-Javadoc)
	 * @see com.telnorio.t3series.service.WorkerFactory#createWorker()
	 */
	public WorkerInterface createWorker() {
		return new SimpleDBProcedureWorker();
	}

	public void configure(Map<String, ? extends Object> configParams) throws ConfigurationException {
		super.configure(configParams);
		dataSourceManager = ConfigParameterUtil.getDataSourceManager(configParams);
	}
	public Map<String, Object> work(Map<String, Object> workParams) {
		// dataSourceManager is set only by configure, so configure must run before work.
		JdbcDataHandler dataHandler = dataSourceManager.getDefaultDatasource();
		if (dataHandler == null) {
			this.setSuccess(false);
			this.setResultCode("RESULT_CODE_FAIL");
			this.setResultMessage("Is not defined a data-source in the configuration_datasource.xml.");
			return workParams;
		}

		Map<Object, Object> messageContents = WorkerParameterUtil.getMessageContentsToMap(workParams);
		// This checks only that the key is present; a missing SP_ID fails without touching the
		// database.
		if (!messageContents.containsKey(SP_ID)) {
			this.setSuccess(false);
			this.setResultCode("RESULT_CODE_MISSING_MESSAGE");
			this.setResultMessage("Messages don't have 'SP_ID' parameter.");
			return workParams;
		}

		String spId = (String) messageContents.get(SP_ID);

		try {
			dataHandler.executeProcedure(spId, true);
			this.setSuccess(true);
			this.setResultCode("RESULT_CODE_SUCCESS");
			this.setResultMessage("execute stored procedures success");

		} catch (DataHandlerException de) {
			this.setSuccess(false);
			// A procedure failure reports the same result code as a missing SP_ID, with the
			// exception's message as the result text.
			this.setResultCode("RESULT_CODE_MISSING_MESSAGE");
			this.setResultMessage(de.getMessage());
			logger.error("Couldn't execute the procedure '{}' - {}", spId, de.getMessage());
			logger.error(ExceptionUtils.getStackTrace(de));
		}
		return workParams;
	}
}

/*
 * Runs one configured script file through a CommonScriptExecutor subclass and hands it named
 * variables. configure records the script path and seeds the executor's variable map from three
 * sources in order: variable entries, a SCRIPT_VALUES config map, and SCRIPT_VALUES in the shared
 * information container. Each work call adds values from the message, the work parameters and a
 * possibly prefixed container entry, binds the message contents as "parameter", then runs the
 * script. The map lives in the executor and is never cleared, so values persist across work calls
 * and later puts overwrite earlier ones with the same key.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.script.CommonScriptExecutor;
import com.telnorio.t3series.util.script.ModificationObserver;
import com.telnorio.t3simpleserver.common.ApplicationConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecutorWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(ScriptExecutorWorker.class);

	public static final String VARIABLE_PREFIX = "variable-prefix";
	private static final String PARAMETER = "parameter";
	public static final String VALUE = "value";
	public static final String ID = "id";
	public static final String VARIABLE = "variable";
	public static final String VARIABLES = "variables";
	public static final String SCRIPT_PATH = "script-path";
	public static final String INTERPRETER_VALUES = "SCRIPT_VALUES";

	/*
	 * 실제 script 작업을 담당하는 inner class
	 */
	private SimpleScriptExecutor exector;
	private String filename;
	private SingleInformationContainer informationContainer; 

	/* (non-Javadoc)
	 * @see com.telnorio.t3series.service.WorkerFactory#createWorker()
	 */
	public WorkerInterface createWorker() {
		return new ScriptExecutorWorker();
	}

	/**
	 * This overridable hook is called once by configure; the executor it returns holds every
	 * variable for this worker.
	 */
	protected SimpleScriptExecutor createScriptExecutor () {
		return new SimpleScriptExecutor();
	}

	@SuppressWarnings("unchecked")
	public void configure(Map<String, ?> configParameters) throws ConfigurationException {
		// The container must be non-null, because configure and work both call getInformation on
		// it without checking.
		this.informationContainer = ConfigParameterUtil.getInformationContainer(configParameters);
		this.exector = this.createScriptExecutor();

		Object pathObj = Configuration.ConfigurationMapUtil.firstChild(configParameters, SCRIPT_PATH);
		this.filename = Configuration.ConfigurationMapUtil.value(pathObj,SCRIPT_PATH);

		Object variables = Configuration.ConfigurationMapUtil.firstChild(configParameters, VARIABLES);

		if (variables != null) {
			List<Object> children = Configuration.ConfigurationMapUtil.children(variables, VARIABLE);
			if(!children.isEmpty()) {
				Map<String, Object> values = new HashMap<String,Object>();
				for(Object each:children) {
					String id = Configuration.ConfigurationMapUtil.attribute(each, ID);
					String value = Configuration.ConfigurationMapUtil.attribute(each, VALUE);
					// A variable entry is added only when both its id and its value are non-empty.
					if(!id.equals("") && !value.equals("")) values.put(id, value);
				}
				// Later sources overwrite earlier ones. For example, variable x=1 followed by
				// container SCRIPT_VALUES {x:2} leaves x=2.
				if(!values.isEmpty()) exector.addInternalInterpreterValues(values);
			}
		}

		Map<String, Object> scriptValues = (Map<String, Object>) configParameters.get(INTERPRETER_VALUES);
		if(scriptValues != null){
			exector.addInternalInterpreterValues(scriptValues);
		}

		Map<String, Object> containerScriptValues = (Map<String, Object>) this.informationContainer.getInformation(INTERPRETER_VALUES);
		if(containerScriptValues != null){
			exector.addInternalInterpreterValues(containerScriptValues);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> work(Map<String, Object> parameter) {
		String prefixKey = (String)parameter.get(VARIABLE_PREFIX);
		String prefixValue = (String)parameter.get(prefixKey);

		try{
			Map<Object, Object> messageContentsToMap = WorkerParameterUtil.getMessageContentsToMap(parameter);
			Object messageScriptValues = messageContentsToMap.get(INTERPRETER_VALUES);
			if(messageScriptValues instanceof Map){
				exector.addInternalInterpreterValues((Map<String, Object>) messageScriptValues);
			}
		} catch (IllegalArgumentException ie) {
			// 예상가능한 에러로, 로그 출력하지 않음
		}

		Map<String, Object> scriptValues = (Map<String, Object>) parameter.get(INTERPRETER_VALUES);
		if(scriptValues != null){
			exector.addInternalInterpreterValues(scriptValues);
		}

		// 해당 param이 있으면 variable-prefix가 간 곳의 값을 참조한다.
		if(prefixValue==null) prefixValue="";

		// With no prefix this key is plain SCRIPT_VALUES, the same map configure added. Adding it
		// again here makes it override same-named message and parameter values.
		Map<String, Object> values = (Map<String, Object>) this.informationContainer.getInformation(prefixValue+INTERPRETER_VALUES);
		if(values != null){
			exector.addInternalInterpreterValues(values);
		}

		Object messageValue = WorkerParameterUtil.getMessageContents(parameter);

		// "parameter" is added last, so it wins over any same-named key from the earlier maps.
		exector.addInternalInterpreterValue(PARAMETER, messageValue);

		try {
			exector.executeScript(this.filename);
			this.setSuccess(true);
			this.setResultMessage("SUCCESS");
		} catch (Exception e) {
			this.setSuccess(false);
			String serviceResultMessage = "script exception occur: " + this.filename + " : " + e.getMessage();
			this.setResultMessage(serviceResultMessage);
			logger.warn(serviceResultMessage);
			logger.warn(ExceptionUtils.getStackTrace(e));
		}

		return parameter;
	}

	/**
	 * Runs scripts from a "script" folder under the application home with no file-change watching.
	 * Variables accumulate in a lazily created map, which is pushed into the interpreter when the
	 * base class calls setInternalInterpreterValues.
	 */
	protected static class SimpleScriptExecutor extends CommonScriptExecutor {
		public static final String DEFAULT_SCRIPT_FOLDER = "script";

		private Map<String, Object> interpreterValues;
		private String scriptHome;

		public SimpleScriptExecutor() {
			this(DEFAULT_SCRIPT_FOLDER);
		}

		public SimpleScriptExecutor(String scripFolder) {
			super();
			// For example, with home /opt/app and separator "/", the default folder gives
			// "/opt/app/script/", which both path getters return.
			this.scriptHome = ApplicationConstants.PATH_HOME + ApplicationConstants.FILE_SEPARATOR + scripFolder +
					ApplicationConstants.FILE_SEPARATOR;
		}

		// 파일 변경 감시는 사용하지 않는다.
		@Override
		protected ModificationObserver getModificationObserver(String scriptFilePath) {
			return null;
		}

		@Override
		protected String getScriptPath() {
			return this.scriptHome;
		}

		@Override
		protected String getDefaultScriptPath() {
			return this.scriptHome;
		}

		void addInternalInterpreterValues(Map<String, Object> interpreterValues) {
			if(this.interpreterValues == null) {
				this.interpreterValues = new HashMap<String, Object>();
			}

			// putAll overwrites entries with the same key, and the map is never emptied, so values
			// from earlier work calls stay visible to later scripts.
			this.interpreterValues.putAll(interpreterValues);
		}

		void addInternalInterpreterValue(String key, Object value) {
			if(this.interpreterValues == null) {
				this.interpreterValues = new HashMap<String, Object>();
			}

			this.interpreterValues.put(key, value);
		}

		@Override
		protected void setInternalInterpreterValues() {
			if(this.interpreterValues == null) {
				// If no value was ever added, the interpreter receives no variables at all.
				return;
			}

			for (Map.Entry<String, Object> entry : this.interpreterValues.entrySet()) {
				getInterpreter().set(entry.getKey(), entry.getValue());
			}
		}
	}
}

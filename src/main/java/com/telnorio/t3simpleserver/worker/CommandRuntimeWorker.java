/*
 * Runs external programs as a worker step, either one fixed command or a configured list of
 * execute entries. configure reads either an engine-path or each execute element into an
 * ExecuteFileInfo, then sorts the entries by step and id. An engine-path, when present, takes over
 * and the execute list is skipped. Each ExecuteFileInfo holds its directory, file, step, wait
 * flag, parameter keys and condition groups. work walks the sorted list and checks each entry's
 * conditions against the "init-parameter" map. It then calls execute, which builds an OS-specific
 * command line, starts the process, drains its two output streams on threads, and either waits for
 * it or hands the wait to a background thread.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3series.util.NumberUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandRuntimeWorker extends AbstractWorker implements WorkerFactoryInterface {
	
	private static final Logger logger = LoggerFactory.getLogger(CommandRuntimeWorker.class);
	
	/**
	 * Filled and sorted by configure; work reads it in that order, so configure must run before
	 * work.
	 */
	private final List<ExecuteFileInfo> executeFiles = new ArrayList<ExecuteFileInfo>();
	/**
	 * When set to a non-empty path, configure stops before reading execute elements and work runs
	 * only this command.
	 */
	private String oldFashionCommand = null;
	
	/**
	 * One configured execute element: where and what to run, its ordering step, whether to block,
	 * which message values become arguments, and its condition groups keyed by group name.
	 */
	private class ExecuteFileInfo {
		private String executeId = null;
		private boolean waitToEnd = true;
		private String workingDirectory = null;
		private String targetFile = null;
		private int step = 0;
		/**
		 * Maps a group name to its conditions; each condition is an array of {operator, message
		 * key, expected string}.
		 */
		private Map<String, List<Object[]>> executeConditions = new HashMap<String, List<Object[]>>();
		private List<String> parameterKeys = null;
		
		/**
		 * Only the text "no", in any letter case, turns waiting off; any other value keeps the
		 * default true. The keys are copied, and a null or empty key list leaves the field null.
		 */
		private ExecuteFileInfo(String executeId, String waitToEnd, String workingDirectory, String targetFile, int step, List<String> parameterKeys) {
			this.executeId = executeId;
			if("no".equals(waitToEnd.toLowerCase())){
				this.waitToEnd = false;	
			}
			this.workingDirectory = workingDirectory;
			this.targetFile = targetFile;
			this.step = step;
			if(parameterKeys != null && !parameterKeys.isEmpty()) {
				this.parameterKeys = new ArrayList<String>();
				this.parameterKeys.addAll(parameterKeys);
			}
		}
		
		private String getExecuteId() {
			return executeId;
		}
		
		private String getWorkingDirectory() {
			return workingDirectory;
		}
		
		private String getTargetFile() {
			return targetFile;
		}
		
		private boolean waitToEnd() {
			return waitToEnd;
		}
		
		private int getStep() {
			return step;
		}
		
		/**
		 * Looks each key up in the message and passes its toString value. Keys with no value are
		 * dropped rather than left blank, so later arguments shift left: keys [a, b, c] with b
		 * absent give arguments [A, C].
		 */
		private List<String> getParameters(Map<String, Object> messageContents) {
			List<String> parameterValues = new ArrayList<String>();
			if(parameterKeys != null && !parameterKeys.isEmpty()) {
				for(String parameterKey : parameterKeys) {
					Object parameterValueObj = messageContents.get(parameterKey);
					if(parameterValueObj != null) {
						parameterValues.add(parameterValueObj.toString());
					}
				}
			}
			return parameterValues;
		}
		
		private void setExecuteConditions(Map<String, List<Object[]>> executeConditions) {
			this.executeConditions.putAll(executeConditions);
		}
		
		private Map<String, List<Object[]>> getExecuteConditions() {
			return this.executeConditions;
		}
		
		// A group matches when all of its conditions hold; any matching group is enough.
		private boolean matchExecuteCondition(Map<String, Object> messageContents) {
			Iterator<String> groupNamesIt = this.getExecuteConditions().keySet().iterator();
			
			while(groupNamesIt.hasNext()) {
				String group = groupNamesIt.next();
				List<Object[]> grpConditions = executeConditions.get(group);
				boolean groupCondition = false;
				// Message values are compared with equals against the configured string, so a
				// value held as another type, such as Integer 5 against "5", counts as unequal. A
				// missing message value fails the whole group, whatever the operator.
				for(Object[] condition : grpConditions) {
					String op = (String) condition[0];
					Object checkValue = messageContents.get(condition[1]);
					
					if(checkValue == null) {
						groupCondition = false;
						break;
					}
					
					Object conditionValue = condition[2];
					
					if(op.equals("equal")) {
						if(checkValue.equals(conditionValue)) {
							groupCondition = true;
						} else {
							groupCondition = false;
						}
					} else if(op.equals("notEqual")) {
						if(!checkValue.equals(conditionValue)) {
							groupCondition = true;
						} else {
							groupCondition = false;
						}
					}
					
					if(!groupCondition) {
						break;
					}
				}
				
				if(groupCondition) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Each call yields a fresh, unconfigured instance, so the entry list is not shared between
	 * created workers.
	 */
	public WorkerInterface createWorker() {
		return new CommandRuntimeWorker();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean configureOldFashion(Map<String, ? extends Object> configParams) throws ConfigurationException {
		
		String firstChildValue = Configuration.ConfigurationMapUtil.<Map, String>firstChildValue(configParams, "engine-path");
		// A missing or empty engine-path sends configure on to the execute-list configuration.
		if(firstChildValue == null || firstChildValue.isEmpty()) {
			return false;
		}
		
		oldFashionCommand = firstChildValue;
		return true;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void configure(Map<String, ? extends Object> configParams) throws ConfigurationException {
		super.configure(configParams);

		if(configureOldFashion(configParams)) {
			return;
		}
		
		List<Object> executeList = Configuration.ConfigurationMapUtil.<Map, Object>children(configParams, "execute");
		
		for(Object execute : executeList) {
			String executeId = Configuration.ConfigurationMapUtil.<Map, String>attribute(execute, "id");
			int step = 0;
			
			String stepStr = Configuration.ConfigurationMapUtil.<Map, String>attribute(execute, "step");
			
			// A missing or non-numeric step leaves the entry at step 0, so it sorts ahead of any
			// entry with a positive step.
			if(stepStr != null && !stepStr.isEmpty() && NumberUtil.isNumberString(stepStr)) {
				step = NumberUtil.toInteger(stepStr);
			}
			
			String waitToEnd = Configuration.ConfigurationMapUtil.<Map, String>attribute(execute, "wait-to-end");
			
			if(waitToEnd == null || waitToEnd.isEmpty()) {
				waitToEnd = "yes";
			}
			
			String workingDir = Configuration.ConfigurationMapUtil.<Map, String>firstChildValue(execute, "working-dir");
			String targetFile = Configuration.ConfigurationMapUtil.<Map, String>firstChildValue(execute, "target-file");
			
			List<String> parameterKeys = null;
			
			Object paramObj = Configuration.ConfigurationMapUtil.<Map, Object>firstChild(execute, "parameters");
			
			if(paramObj != null) {
				List<Object> parameters = Configuration.ConfigurationMapUtil.<Map, Object>children(paramObj, "parameter");
				
				for(Object parameter : parameters) {
					String parameterKey = Configuration.ConfigurationMapUtil.<Map, String>attribute(parameter, "param-key");
					
					// Parameters without a param-key are skipped; the remaining keys keep their
					// order, which decides argument order.
					if(parameterKey != null && !parameterKey.isEmpty()) {
						if(parameterKeys == null) {
							parameterKeys = new ArrayList<String>();
						}
						
						parameterKeys.add(parameterKey);
					}
				}
			}
			
			
			ExecuteFileInfo executeFileInfo = new ExecuteFileInfo(executeId, waitToEnd, workingDir, targetFile, step, parameterKeys);
			executeFiles.add(executeFileInfo);
			
			Object conditionObj = Configuration.ConfigurationMapUtil.<Map, Object>firstChild(execute, "conditions");
			
			if(conditionObj != null) {
				List<Object> conditions = Configuration.ConfigurationMapUtil.<Map, Object>children(conditionObj, "condition");
				
				Map<String, List<Object[]>> executeCondition = new HashMap<String, List<Object[]>>();
				
				for(Object condition : conditions) {
					String group = Configuration.ConfigurationMapUtil.<Map, String>attribute(condition, "group");
					
					// Conditions without a group share the entry's id as group name, so all of
					// them must hold together.
					if(group == null || group.isEmpty()) {
						group = executeId;
					}
					
					String operator = Configuration.ConfigurationMapUtil.<Map, String>attribute(condition, "operator");
					
					if(operator == null || operator.isEmpty()) {
						operator = "equal";
					}
					
					String paramKey = Configuration.ConfigurationMapUtil.<Map, String>attribute(condition, "param-key");
					
					// A condition lacking param-key or param-value is dropped silently rather than
					// failing configuration.
					if(paramKey == null || paramKey.isEmpty()) {
						continue;
					}
					
					String paramValue = Configuration.ConfigurationMapUtil.<Map, String>attribute(condition, "param-value");
					
					if(paramValue == null || paramValue.isEmpty()) {
						continue;
					}
					
					List<Object[]> conditionList = executeCondition.get(group);
					
					if(conditionList == null) {
						conditionList = new ArrayList<Object[]>();
						executeCondition.put(group, conditionList);
					}
					
					conditionList.add(new Object[]{operator, paramKey, paramValue});
				}
				
				executeFileInfo.setExecuteConditions(executeCondition);
			}
		}
		
		// Orders entries by ascending step, and equal steps by id in string order: (2,"b"),
		// (1,"z"), (2,"a") run as z, a, b.
		Collections.sort(executeFiles, new Comparator<ExecuteFileInfo>() {
			public int compare(ExecuteFileInfo fileInfo1, ExecuteFileInfo fileInfo2) {
				int step1 = fileInfo1.getStep();
				int step2 = fileInfo2.getStep();
				
				if(step1 > step2) {
					return 1;
				}
				else if(step1 < step2) {
					return -1;
				}
				
				return fileInfo1.getExecuteId().compareTo(fileInfo2.getExecuteId());
			}
		});
	}

	private boolean workOldFashion() throws Exception {
		if(oldFashionCommand == null || oldFashionCommand.isEmpty()) {
			return false;
		}
		
		logger.info("execute command by oldFashion (" + oldFashionCommand + ")");
		
		// Splits the path into directory and file name. "/opt/bin/run.sh" gives targetFile
		// "run.sh" and workingDir "/opt/bin/"; only the last occurrence of the name is cut off.
		File file = new File(oldFashionCommand);
		String targetFile = file.getName();
		String workingDir = oldFashionCommand.substring(0, oldFashionCommand.lastIndexOf(targetFile));
		
		// The fixed command always waits for the process and gets no arguments.
		execute(workingDir, targetFile, true, null);
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> work(Map<String, Object> parameter) {
		
		try {
			
			// When the fixed command is configured, the execute list is not consulted at all.
			if(workOldFashion()) {
				setSuccess(true);
				setResultCode("RESULT_CODE_SUCCESS");
				setResultMessage("SUCCESS");
				
				return parameter;
			}
			
			// The same message map supplies both the values conditions test and the values passed
			// as arguments.
			Map<String, Object> messageContents = (Map<String, Object>) parameter.get("init-parameter");
			
			for(ExecuteFileInfo executeFileInfo : executeFiles) {
				Map<String, List<Object[]>> executeConditions = executeFileInfo.getExecuteConditions();
				boolean canExecute = true;
				
				// Entries without conditions always run.
				if(executeConditions == null || executeConditions.isEmpty()) {
					logger.info("execute (" + executeFileInfo.getExecuteId() + ") : has not conditions");
				}
				else {
					if(executeFileInfo.matchExecuteCondition(messageContents)) {
						logger.info("execute (" + executeFileInfo.getExecuteId() + ") : condition match");
					} else {
						logger.info("can not execute (" + executeFileInfo.getExecuteId() + ") : condition mismatch");
						canExecute = false;
					}
				}
				
				if(canExecute) {
					// A thrown exception, such as a failed launch or an interrupted wait, leaves
					// the loop, so later entries do not run and the result is marked failed.
					execute(executeFileInfo.getWorkingDirectory(), executeFileInfo.getTargetFile(), executeFileInfo.waitToEnd(), executeFileInfo.getParameters(messageContents));
				}
			}
			
			setSuccess(true);
			setResultCode("RESULT_CODE_SUCCESS");
			setResultMessage("SUCCESS");
		} catch (Exception e) {
			setSuccess(false);
			setResultCode("RESULT_CODE_FAIL");
			setResultMessage("FAIL");
			
			logger.error(ExceptionUtils.getStackTrace(e));
		}
		
		// The input map comes back unchanged in both outcomes; the outcome is reported only
		// through the result setters.
		return parameter;
	}
	
	private String[] getCommandString(String fileName, List<String> parameters) {
		// On Windows the file is run through cmd.exe /c; elsewhere the path is executed directly
		// and arguments reach the program without shell parsing.
		String osName = System.getProperty("os.name").toLowerCase();
		
		String[] commandString;
		boolean windows = osName.startsWith("windows");
		
		if( windows ) {
			commandString = new String[] { "cmd.exe", "/c", fileName };
		}
		else {
			commandString = new String[] { fileName };
		}
		
		if(parameters != null && !parameters.isEmpty()) {
			String[] parameterArray = new String[parameters.size()];
			for(int i = 0; i < parameterArray.length; i++) {
				String value = parameters.get(i);
				// Arguments are escaped only on Windows, where cmd.exe parses the command line.
				parameterArray[i] = windows ? escapeCmdArgument(value) : value;
			}
			commandString = ArrayUtils.addAll(commandString, parameterArray);
		}
		
		logger.info("command : {}", ArrayUtils.toString(commandString));
		
		return commandString;
	}
	
	/**
	 * Puts a caret before each cmd.exe metacharacter in the list so it is taken literally, e.g.
	 * a&b becomes a^&b. The builder is sized for the worst case of every character escaped.
	 */
	private static String escapeCmdArgument(String value) {
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() * 2);
		for(char c : value.toCharArray()) {
			if("^&|<>()%!\"".indexOf(c) >= 0) {
				sb.append('^');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	private void execute(String workingDir, String targetFile, boolean waitToEnd, List<String> parameters) throws Exception {
		if(workingDir == null) {
			logger.info("Can not execute : working-dir is null");
		}
		
		if(targetFile == null) {
			logger.info("Can not execute : target-file is null");
		}
		
		Process p = null;
		// Plain concatenation, so workingDir must end with a separator: "/opt/bin/" and "run.sh"
		// give "/opt/bin/run.sh". The process also starts in workingDir.
		String targetFileFullPath = workingDir + targetFile;
		logger.info("execute start : {}", targetFileFullPath);
		File workingDirectory = new File(workingDir);
		p = Runtime.getRuntime().exec(getCommandString(targetFileFullPath, parameters), null, workingDirectory);
		// stdout and stderr are each read on their own thread so the child cannot stall on a full
		// pipe buffer; every line is also logged.
		StringBuffer stdMsg = new StringBuffer();
		ProcessOutputThread outputThread = new ProcessOutputThread(p.getInputStream(), stdMsg);
		outputThread.start();
		
		StringBuffer errMsg = new StringBuffer();
		outputThread = new ProcessOutputThread(p.getErrorStream(), errMsg);
		outputThread.start();
		
		// Logged right after launch, before the process has ended.
		logger.info("call " + targetFileFullPath + " completed");
				
		// When waiting, this thread blocks until exit; otherwise a RunProcessThread does the wait
		// and cleanup so work returns at once.
		if(waitToEnd) {
			try{
				p.waitFor();
	         } catch(Exception e ){
	        	 logger.info(e.getMessage());
	        	 // An interrupted wait fails the work, and the thread keeps its interrupt.
	        	 Thread.currentThread().interrupt();
	        	 throw e;
	         } finally {
	        	 p.destroy();
				 logger.info("execute completed : " + targetFileFullPath);
	         }
		} else {
			RunProcessThread runner = new RunProcessThread(p, targetFileFullPath);
			runner.start();
		}		
		
	}
	
	/**
	 * Waits for a process on its own thread and destroys it after exit; used for entries that do
	 * not wait to end.
	 */
	private class RunProcessThread extends Thread {
		private Process p;
		private String targetFileFullPath;

		public RunProcessThread(Process p, String targetFileFullPath) {
			this.p = p;
			this.targetFileFullPath = targetFileFullPath;
		}
		
		@Override
		public void run() {
			try{
				p.waitFor();
	         } catch(Exception e ){
	        	 logger.info(e.getMessage());
	         } finally {
	        	 p.destroy();
	        	 logger.info("execute completed : " + targetFileFullPath);
	         }
		}
	}
	
	/**
	 * Reads one process stream to its end and appends the text to the given buffer; read errors
	 * are printed, not rethrown, and the stream is closed either way.
	 */
	private class ProcessOutputThread extends Thread {
		private InputStream inputStream;
		private StringBuffer msg;
		
		public ProcessOutputThread(InputStream is, StringBuffer msg) {
			inputStream = is;
			this.msg = msg;
		}
		
		@Override
		public void run() {
			try{
				msg.append(getStreamString());
	         } catch(Exception e ){
	        	e.printStackTrace();
	         } finally {
	        	 if(inputStream != null) {
	        		 try {
	        			 inputStream.close();
	        		 } catch(Exception ie) { ie.printStackTrace(); }
	        	 }
	         }
		}
		
		/**
		 * Lines are joined without separators and each line is logged; a read failure yields an
		 * empty string.
		 */
		private String getStreamString() {
	         
			BufferedReader reader = null;
			
	        try {
	        	 reader = new BufferedReader(new InputStreamReader(inputStream));
		         StringBuffer out = new StringBuffer();
		         String stdLine = null;
		         
		         while ((stdLine = reader.readLine()) != null) {
		            out.append(stdLine);
		            
		            logger.info(stdLine);
		         }
		         
		         return out.toString();
	        } catch(Exception e) { e.printStackTrace(); }
	        finally {
	        	if(reader != null) { try { reader.close(); } catch(Exception e) { e.printStackTrace(); }  }
	        }
	        
	        return "";
		}
	}
	
}

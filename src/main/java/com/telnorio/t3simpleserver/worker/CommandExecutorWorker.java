/*
 * Runs an external command line taken from the configuration and reports its exit status as the
 * worker's status. configure reads the command from engine-path, falling back to file-path, then
 * reads the timeout and resolves the executable's file. work must come after configure: it checks
 * that the file exists, runs the command under a watchdog and waits for it. The work parameters
 * are returned on every path, with no changes made here.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.configuration.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutorWorker extends AbstractWorker implements WorkerFactoryInterface {

  private static final Logger logger  = LoggerFactory.getLogger(CommandExecutorWorker.class);
  public static final String ENGINE_PATH = "engine-path";
  public static final String FILE_PATH = "file-path";
  public static final String PROCESS_TIMEOUT_SEC = "process-timeout-sec";

  private String enginePath;
  private long processTimeOutSec;
  private File file;

  @Override
  public WorkerInterface createWorker() {
    // Returns a fresh, unconfigured instance, so each worker keeps its own command and status;
    // configure must be called on it before work.
    return new CommandExecutorWorker();
  }

  @Override
  public void configure(Map<String, ?> configParams) throws ConfigurationException {

    // This override does not store configParams, so the inherited stop-on-success and work-on-fail
    // checks see null and return false.
    Object pathObj = Configuration.ConfigurationMapUtil.firstChild(configParams, ENGINE_PATH);
    if (pathObj != null) {
      enginePath = Configuration.ConfigurationMapUtil.value(pathObj, ENGINE_PATH);
    }
    if (enginePath == null || enginePath.isEmpty()) {
      pathObj = Configuration.ConfigurationMapUtil.firstChild(configParams, FILE_PATH);
      enginePath = Configuration.ConfigurationMapUtil.value(pathObj, FILE_PATH);
    }
    
    Object processTimeObj = Configuration.ConfigurationMapUtil.firstChild(configParams, PROCESS_TIMEOUT_SEC);
    if (processTimeObj == null) {
      // With no setting, the timeout is 86400 seconds, which is one day; a non-numeric setting
      // makes Long.parseLong throw NumberFormatException.
      processTimeOutSec = 86400L;
    } else {
      processTimeOutSec = Long.parseLong(Configuration.ConfigurationMapUtil.value(processTimeObj, PROCESS_TIMEOUT_SEC));
    }
    logger.info("processTimeOutSec: {}", processTimeOutSec);
    
    // The executable is the first token of the command; the rest are its arguments.
    file = new File(enginePath.isEmpty() ? enginePath : CommandLine.parse(enginePath).getExecutable());
  }

  /**
   * Runs the configured engine command and waits for it to finish.
   *
   * @param parameter work parameters, returned unchanged
   */
  @Override
  public Map<String, Object> work(final Map<String, Object> parameter) {
    // The watchdog takes milliseconds, so the default of 86400 seconds becomes 86,400,000 ms; when
    // that time runs out, the process is killed.
    final ExecuteWatchdog watchdog = new ExecuteWatchdog(processTimeOutSec * 1000);   //watchdog timeout
    DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler(){
      @Override
      public void onProcessComplete(int exitValue) {
        super.onProcessComplete(exitValue);   //success
        logger.info("cmd execution is successfully ");
      }

      @Override
      public void onProcessFailed(ExecuteException e) {
        super.onProcessFailed(e);    //failed
        // A killed process also ends up here, so killedProcess is what tells a timeout apart from
        // an ordinary failure in the log.
        if(watchdog != null && watchdog.killedProcess()){
          logger.warn(" File process timed out ");
        }else{
          logger.warn(" File Process failed ");
        }
      }
    };

    if (enginePath != null && !enginePath.equals("")) {
      // Only the executable is checked, not the arguments after it.
      if(!file.exists()) {
        String failErrorMessage = "Can not find file : " + enginePath;

        setFailStatus(failErrorMessage);
        return parameter;
      }

      // The command is parsed again here so that its arguments, and not only the executable, are
      // passed to the process.
      CommandLine cmdLine = CommandLine.parse(enginePath);
      DefaultExecutor executor = new DefaultExecutor();
      // Exit value 0 is the only value that isFailure below treats as success.
      executor.setExitValue(0);
      executor.setWatchdog(watchdog);

      String failErrorMessage = "";
      try {
        logger.info("engine path: {}", enginePath);
        // execute starts the process asynchronously, and waitFor blocks until the handler sees it
        // complete, fail or be killed, so the exit value read next is final.
        executor.execute(cmdLine, resultHandler);
        resultHandler.waitFor();
        int exitValue = resultHandler.getExitValue();
        logger.info("exitValue: {}", exitValue);
        if(executor.isFailure(exitValue)){
          failErrorMessage = "Fail to execute engine";

          setFailStatus(failErrorMessage);
          return parameter;
        }

        setSuccess(true);
        setResultMessage("SUCCESS");
        logger.info("Success to execute engine");

        return parameter;
      } catch (IOException e) {
        logger.error(ExceptionUtils.getStackTrace(e));
        failErrorMessage = e.getMessage();
      } catch (InterruptedException e) {
        logger.error(ExceptionUtils.getStackTrace(e));
        failErrorMessage = e.getMessage();
        Thread.currentThread().interrupt();
      }
      // Both caught exceptions fall through to this shared failure handling, with the exception's
      // message used as the result message.
      logger.warn("Fail to execute command: {} [{}]", cmdLine, failErrorMessage);
      setFailStatus(failErrorMessage);
    } else {
      String failErrorMessage = "cannot find engine path";

      setFailStatus(failErrorMessage);
      return parameter;
    }

    return parameter;
  }

  /**
   * Sets an explicit fail code, so getResultCode returns RESULT_CODE_FAIL whatever the success
   * flag says.
   */
  private void setFailStatus(String errorResultMessage) {
    setSuccess(false);
    setResultMessage(errorResultMessage);
    setResultCode("RESULT_CODE_FAIL");
    logger.warn(errorResultMessage);
  }

}

/*
 * Holds the configuration and the status that a worker sets while it runs and reports afterwards,
 * with default values when nothing was set.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;

import java.util.Map;

public abstract class AbstractWorker implements WorkerInterface {

  protected Map<String, ?> configParams;

  private String resultMessage;

  private String resultCode;

  /**
   * Starts true, so a worker that never calls setSuccess reports success.
   */
  private boolean isServiceSucceed = true;

  private boolean isServiceComplete;

  @Override
  public void configure(Map<String, ?> configParams) throws ConfigurationException {
    this.configParams = configParams;
  }

  public String getResultMessage() {
    return resultMessage == null ? "" : (resultMessage);
  }

  protected void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  /**
   * A null or empty code falls back to RESULT_CODE_SUCCESS or RESULT_CODE_FAIL, chosen by the
   * success flag.
   */
  public String getResultCode() {
    if (resultCode != null && !resultCode.isEmpty()) {
      return resultCode;
    } else {
      if (isServiceSucceed()) {
        return "RESULT_CODE_SUCCESS";
      } else {
        return "RESULT_CODE_FAIL";
      }
    }
  }

  protected void setResultCode(String resultCode) {
    this.resultCode = resultCode;
  }

  public boolean isServiceSucceed() {
    return isServiceSucceed;
  }

  protected void setSuccess(boolean serviceSucceed) {
    isServiceSucceed = serviceSucceed;
  }

  public boolean isServiceComplete() {
    // Complete when set explicitly, or when the worker succeeded and stop-on-success is
    // configured.
    return isServiceComplete || (isServiceSucceed() && stopOnSuccess());
  }

  protected void setServiceComplete(boolean serviceComplete) {
    isServiceComplete = serviceComplete;
  }

  public boolean stopOnSuccess() {
    if (configParams == null) {
      return false;
    }

    Object value = configParams.get("stop-on-success");
    if (value == null) {
      return false;
    } else {
      // Only the exact String "true" counts, so a Boolean true or the String "TRUE" gives false.
      return ("true".equals(value));
    }
  }

  public boolean workOnFail() {
    if (configParams == null) {
      return false;
    }

    Object value = configParams.get("work-on-fail");
    if (value == null) {
      return false;
    } else {
      return ("true".equals(value));
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}

package com.telnorio.t3simpleserver.engine;

/**
 * The outcome of an engine request: success, message, code and the exception that ended it, if
 * any. A plain result carries no result value; subclasses such as EngineWorkerResult do.
 */
public class EngineResult {
	private boolean success;
	private String resultMessage;
	private String resultCode;
	private Throwable throwable;

	protected EngineResult() {
	}

	public EngineResult(boolean success, String resultMessage, String resultCode, Throwable throwable) {
		this.success = success;
		this.resultMessage = resultMessage;
		this.resultCode = resultCode;
		this.throwable = throwable;
	}

	public static EngineResult createFailureEngineResult(String message) {
		return new EngineResult(false, message, "RESULT_CODE_FAIL", null);
	}

	public boolean isSuccess() {
		return success;
	}

	protected void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	protected void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getResultCode() {
		return resultCode;
	}

	protected void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	protected void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public Object getResult() {
		return null;
	}

	public boolean hasResult() {
		return getResult() != null;
	}
}

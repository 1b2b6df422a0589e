package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3simpleserver.engine.EngineResult;

import java.util.Map;

/**
 * Worker 결과. 성공 여부와 결과에 대한 메시지, 처리 결과 정보를 담는다.
 */
public class EngineWorkerResult extends EngineResult {
	private Map<String,Object> result;
	
	/**
	 * Sets only the status fields, so result stays null and hasResult is false until a public
	 * constructor assigns it.
	 */
	private EngineWorkerResult(boolean success, String resultMessage, String resultCode) {
		super.setSuccess(success);
		super.setResultCode(resultCode);
		super.setResultMessage(resultMessage);
	}
	
	/**
	 * 생성자
	 * @param success 작업 성공 여부
	 * @param resultMessage 작업 결과 메시지
	 * @param resultCode 작업 결과 코드
	 * @param result 작업 결과 값
	 */
	public EngineWorkerResult(boolean success, String resultMessage, String resultCode, Map<String,Object> result) {
		this(success, resultMessage, resultCode);

		this.result = result;
	}

	/**
	 * 생성자
	 * @param success 작업 성공 여부
	 * @param resultMessage 작업 결과 메시지
	 * @param resultCode 작업 결과 코드
	 * @param throwable 예외
	 */
	public EngineWorkerResult(boolean success, String resultMessage, String resultCode, Throwable throwable) {
		this(success, resultMessage, resultCode);
		
		// Results built with a throwable never carry a result map.
		super.setThrowable(throwable);
	}
	
	/**
	 * Copies only the status of engineResult; the result map used is the one passed in.
	 */
	public EngineWorkerResult(EngineResult engineResult, Map<String,Object> result) {
		this(engineResult.isSuccess(), engineResult.getResultMessage(), engineResult.getResultCode(), result);
	}
	
	public EngineWorkerResult(EngineResult engineResult, Throwable throwable) {
		this(engineResult.isSuccess(), engineResult.getResultMessage(), engineResult.getResultCode(), throwable);
	}
	
	/**
	 * 작업 처리 결과 값을 반환한다.
	 * @return 작업 처리 결과 값
	 */
	@Override
	public Map<String,Object> getResult() {
		return result;
	}
	
	/**
	 * 작업 처리 결과가 존재하는지 여부를 반환한다.
	 * @return 결과 값 존재 여부
	 */
	@Override
	public boolean hasResult() {
		// An empty but non-null map still counts as a result.
		return result != null;
	}
}

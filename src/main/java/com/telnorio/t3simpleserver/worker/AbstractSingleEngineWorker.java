/*
 * Sends one request to the engine that the engine container picks for the work parameters and
 * turns its EngineResult into the worker's status and result. work fetches the engine, runs it
 * through engineWork, judges the outcome with doSingleResult, and copies success, message and code
 * into the inherited status fields. Subclasses supply doRequest and isWriteModeRequest, and the
 * engine receives this worker in its read-mode or write-mode call.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3simpleserver.engine.AbstractEngine;
import com.telnorio.t3simpleserver.engine.DummyEngine;
import com.telnorio.t3simpleserver.engine.EngineContainer;
import com.telnorio.t3simpleserver.engine.EngineHolder;
import com.telnorio.t3simpleserver.engine.EngineResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * EngineWrapper 로부터 EngineResult 를 얻어 오고, 결과를 판정 하여 응답하도록 한다.
 *
 */
public abstract class AbstractSingleEngineWorker extends AbstractWorker {
  private static final Logger logger = LoggerFactory.getLogger(AbstractSingleEngineWorker.class);

  public final static String KEY_SINGULAR_RESULT = "RESULT";

  @Override
  public Map<String, Object> work(final Map<String, Object> workParams) {
    AbstractEngine engineWrapper = EngineContainer.getInstance().getEngineWrapper(workParams);
    EngineResult result = engineWork(engineWrapper, workParams);
    EngineWorkerResult workerResult = doSingleResult(result, workParams);
    setSuccess(workerResult.isSuccess());
    setResultMessage(workerResult.getResultMessage());
    setResultCode(workerResult.getResultCode());
    return workerResult.getResult();
  }

  public abstract EngineResult doRequest(EngineHolder engineWrapper, Map<String, Object> workParams) throws Exception;

  protected EngineResult engineWork(AbstractEngine engineWrapper, Map<String, Object> workParams) {
    // A DummyEngine is never called; its RESULT_MESSAGE attribute is logged and returned as a
    // failure result.
    if (engineWrapper instanceof DummyEngine) {
      String message = ((DummyEngine)engineWrapper).getAttribute("RESULT_MESSAGE").toString();
      logger.info(message);
      return EngineResult.createFailureEngineResult(message);
    } else {
      return isWriteModeRequest() ? engineWrapper.doRequestWriteMode(this, workParams) : engineWrapper.doRequestReadMode(this, workParams);
    }
  }

  public abstract boolean isWriteModeRequest();

  /**
   * 단일 EngineResult 의 결과를 판정하여 팬아웃 작업을 한다.
   * 
   * @param engineResult EngineResults 의 결과값
   * @param workParams Work 클라이언트에서 서버로 전달 받은 요청 파라미터가 포함된 Context
   */
  protected EngineWorkerResult doSingleResult(EngineResult engineResult, Map<String, Object> workParams) {
    // Only a successful result is merged into workParams; on failure the parameters stay as they
    // were. A Map result such as {a=1} adds or overwrites key a, while any other value, null
    // included, is stored under RESULT.
    if (engineResult.isSuccess()) {
      Object result = engineResult.getResult();
      if (result instanceof Map) {
        try {
          workParams.putAll((Map<String, ?>)result);
        } catch (Exception e) {
          // result 객체에 대한 java.util.Map 타입의 casting 이 실패 할수 있으므로 예외처리용 catch 블락
          workParams.put(KEY_SINGULAR_RESULT, result);
        }
      } else {
        workParams.put(KEY_SINGULAR_RESULT, result);
      }
    }
    return new EngineWorkerResult(engineResult, workParams);
  }

}

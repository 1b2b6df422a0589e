/*
 * Runs a request against every engine that the engine container selects for the work parameters,
 * then hands the results to a subclass to judge. work collects a map from each engine to its
 * EngineResult through enginesWork. It passes that map to doMultiResult with the stored
 * configuration, then copies the judged success flag, code and message into the inherited status
 * before returning the judged map. Each call goes through the inherited engineWork, so its read or
 * write mode and its DummyEngine handling apply to every engine.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3simpleserver.engine.AbstractEngine;
import com.telnorio.t3simpleserver.engine.EngineContainer;
import com.telnorio.t3simpleserver.engine.EngineHolder;
import com.telnorio.t3simpleserver.engine.EngineResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 여러 EngineWrapper 로부터 EngineResult 목록을 얻어 오고, 결과를 판정 하여 응답하도록 한다.
 *
 */
public abstract class AbstractMultipleEngineWorker extends AbstractSingleEngineWorker {
  private static final Logger logger = LoggerFactory.getLogger(AbstractMultipleEngineWorker.class);
  
	@Override
	public Map<String, Object> work(final Map<String, Object> workParams) {	  
	  Map<EngineHolder, EngineResult> results = enginesWork(workParams);
    EngineWorkerResult workerResult = doMultiResult(results, configParams, workParams);
    setSuccess(workerResult.isSuccess());
    setResultCode(workerResult.getResultCode());
    setResultMessage(workerResult.getResultMessage());
    return workerResult.getResult();
	}
  
  private Map<EngineHolder, EngineResult> enginesWork(final Map<String, Object> workParams) {
    final Set<AbstractEngine> engineWrappers = EngineContainer.getInstance().getEngineWrapperAll(workParams);
    // A single engine runs on the calling thread with no pool. An empty set does not match here
    // and falls through to the pool path, which yields an empty map.
    if (engineWrappers.size() == 1) {
      AbstractEngine engineWrapper = engineWrappers.iterator().next();
      if (engineWrapper != null) {
        EngineResult engineWork = engineWork(engineWrapper, workParams);
        Map<EngineHolder, EngineResult> results = new HashMap<>();
        results.put(engineWrapper, engineWork);
        return results;
      } else {
        return Collections.emptyMap();
      }      
    }

    // A new pool is made on every call, so the engine requests are submitted together and run in
    // parallel rather than one after another.
    ExecutorService executor = Executors.newCachedThreadPool();
    Map<EngineHolder, Future<EngineResult>> futures = new HashMap<EngineHolder, Future<EngineResult>>();
    for (final AbstractEngine engineWrapper: engineWrappers) {
      Future<EngineResult> future = executor.submit(new Callable<EngineResult>() {
        public EngineResult call() throws Exception {
          return engineWork(engineWrapper, workParams);
        }
      });
      futures.put(engineWrapper, future);
    }
    
    Map<EngineHolder, EngineResult> results = new HashMap<EngineHolder, EngineResult>();     
    // Blocks on each future in turn. An engine whose call threw, or whose wait was interrupted, is
    // logged and left out of the map, so doMultiResult may get fewer entries than there were
    // engines.
    for (Map.Entry<EngineHolder, Future<EngineResult>> future: futures.entrySet()) {
      try {
        EngineResult engineResult = future.getValue().get();
        results.put(future.getKey(), engineResult);
      } catch (InterruptedException e) {
        logger.warn(e.getMessage());
        Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
        logger.error(ExceptionUtils.getStackTrace(e));
      }
    }
    // Shutting the per-call pool down lets its threads end once their tasks finish instead of
    // staying alive after this call returns.
    executor.shutdown();
    return results;
  }


  protected abstract EngineWorkerResult doMultiResult(Map<EngineHolder, EngineResult> engineResults, Map<String, ?> configParams, Map<String, Object> workParams);

}

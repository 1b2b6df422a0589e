package com.telnorio.t3simpleserver.engine;

import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.worker.WorkerParameterUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineContainer {
	private static final Logger logger = LoggerFactory.getLogger(EngineContainer.class);

	private EngineMatcher engineWrapperMatcher = new ArbitraryEngineWrapperMatcher();
	private Set<AbstractEngine> engines = new HashSet<AbstractEngine>();
	private ServerLicenseStatus serverLicenseStatus;

	private static final String ENGINE_KEY = "engine-key";
	private static final String ENGINES_KEY = "engines-key";

	protected static Lock lock = new ReentrantLock(true);
	private static EngineContainer instance = new EngineContainer();
	
	private EngineContainer() {
	}
	
	public static EngineContainer getInstance() {
		return instance;
	}

	public void register(AbstractEngine engineWrapper) {
		engines.add(engineWrapper);
	}

	public void unregister(AbstractEngine engineWrapper) {
		engines.remove(engineWrapper);
	}
	
	public Set<AbstractEngine> getEngines() {
		return Collections.unmodifiableSet(engines);
	}

	/**
	 * Destroys engines and removes them.
	 * 
	 */
	public void removeEngines() {
		for (AbstractEngine engine : engines) {
			engine.destroyEngine();
		}
		engines.clear();
	}
	
	public void setEngineWrapperMatcher(EngineMatcher engineMatcher) {
		this.engineWrapperMatcher = engineMatcher;
	}

	public void setServerLicenseStatus(ServerLicenseStatus serverLicenseStatus) {
		this.serverLicenseStatus = serverLicenseStatus;
	}

	/**
	 * Returns an engine adapter from a parameter map.
	 * 
	 * 1. search a param from a parameter map to get an engine adapter, if the param have an engine adapter, get the engine adapter.
	 *    otherwise find matched engine adapter from EngineMatcher
	 *    
	 * 2. check whether getting engine is alive or not, if engine is not alive create engine.
	 * 
	 * 3. update a parameter in the parameter map
	 * 
	 * 
	 * @param workParams
	 * @return return an engine adapter
	 */
	public AbstractEngine getEngineWrapper(Map<String, Object> workParams) {
		lock.lock();
		try {
			if(WorkerParameterUtil.hasMessageContents(workParams, ENGINE_KEY)) {
				return (AbstractEngine) WorkerParameterUtil.getMessageContents(workParams, ENGINE_KEY);
			} else {
				Map<Object, Object> contents = WorkerParameterUtil.getMessageContentsToMap(workParams);
				AbstractEngine engineWrapper = findAny(contents);

				if (engineWrapper.isAlive()) {
					workParams.put(ENGINE_KEY, engineWrapper);
					logger.info("Dispatch Engine :{}[{}]", engineWrapper.getId(), engineWrapper.getGroupId()); //$NON-NLS-1$
				}

				return engineWrapper;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns all engines from a parameter map.
	 *  find matched engines from EngineMatcher
	 * 
	 * @param workParams
	 * @return return all engine adapters
	 */
	@SuppressWarnings("unchecked")
	public Set<AbstractEngine> getEngineWrapperAll(Map<String, Object> workParams) {
		lock.lock();
		try {
			if(WorkerParameterUtil.hasMessageContents(workParams, ENGINES_KEY)) {
				return (Set<AbstractEngine>) WorkerParameterUtil.getMessageContents(workParams, ENGINES_KEY);
			} else {
				Map<Object, Object> contents = WorkerParameterUtil.getMessageContentsToMap(workParams);
				Set<AbstractEngine> engineWrappers = findAll(contents);
				workParams.put(ENGINES_KEY, engineWrappers);
				for(AbstractEngine engineWrapper : engineWrappers) {
					logger.info("Dispatch Engine :{}[{}]", engineWrapper.getId(), engineWrapper.getGroupId()); //$NON-NLS-1$
				}
				return engineWrappers;
			}
		} finally {
			lock.unlock();
		}
	}

	private AbstractEngine findAny(Map<Object, Object> contents) {
		Set<AbstractEngine> engineWrappers = engineWrapperMatcher.match(this, contents);

		for(AbstractEngine engineWrapper : engineWrappers) {
			if (!engineWrapper.isAlive()) {
				try {
					if (serverLicenseStatus.checkEngineInstance()) {
						engineWrapper.createEngine();
						serverLicenseStatus.setCurrentInstanceCount(true);
					} else {
						return new DummyEngine(serverLicenseStatus.getErrorMessage());
					}
				} catch (Exception e) {
					logger.warn(ExceptionUtils.getStackTrace(e));
					continue;
				}
			} 
			
			return engineWrapper;
		}
		return new DummyEngine();
	}

	private Set<AbstractEngine> findAll(Map<Object, Object> contents) {
		Set<AbstractEngine> engineWrappers = engineWrapperMatcher.match(this, contents);
		
		if(engineWrappers.isEmpty()) {
			engineWrappers = new HashSet<AbstractEngine>();
			engineWrappers.add(new DummyEngine());
			return engineWrappers;
		}
		
		// iterate over a copy, the set is modified inside the loop
		for(AbstractEngine engineWrapper : new HashSet<AbstractEngine>(engineWrappers)) {
			if (!engineWrapper.isAlive()) {
				try {
					if (serverLicenseStatus.checkEngineInstance()) {
						engineWrapper.createEngine();
						serverLicenseStatus.setCurrentInstanceCount(true);
					} else {
						engineWrappers.remove(engineWrapper);
						engineWrappers.add(new DummyEngine(serverLicenseStatus.getErrorMessage()));
						continue;
					}
				} catch (Exception e) {
					logger.warn(ExceptionUtils.getStackTrace(e));
					engineWrappers.remove(engineWrapper);
				}
			} 
		}
		return engineWrappers;
	}
}

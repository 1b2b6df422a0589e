/*
 * Base class for engines, holding id, group and version, an attribute map exposed through
 * Attributes, and a fair read-write lock around worker requests. Read mode lets workers run at the
 * same time, while write mode runs one worker exclusively. Subclasses supply configuration,
 * creation, destruction, liveness and the wrapped engine object. runEngineInitServices runs the
 * ids given to setInitServices through the ServiceManager found in the parameters given to
 * setConfigParameter.
 */
package com.telnorio.t3simpleserver.engine;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.InitializationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.service.Service;
import com.telnorio.t3simpleserver.service.ServiceDispatcher;
import com.telnorio.t3simpleserver.service.ServiceManager;
import com.telnorio.t3simpleserver.worker.AbstractSingleEngineWorker;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEngine implements EngineHolder, Attributes, ServiceDispatcher{
	private static final Logger logger = LoggerFactory.getLogger(AbstractEngine.class);					 
					   
	private String engineId;
	private String engineGrpId;
	private String versionId;
	private long versionTimeInMillis;

	/**
	 * Fair mode grants the lock roughly in arrival order, so a waiting writer is not held back
	 * indefinitely by a stream of new readers.
	 */
	private ReadWriteLock  lock = new ReentrantReadWriteLock(true);
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private String[] initServices;
	private Map<String, Object> configParams;

	public abstract void configure(Configuration configuration, SingleInformationContainer informationContainer) throws ConfigurationException;
	public abstract void createEngine() throws InitializationException;
	public abstract void destroyEngine();

	/**
	 * Use mutex lock when engine called with 'read' lock.
	 * Multiple threads can access the engine.
	 * 
	 * @param call
	 * @param workParams
	 * @return
	 */
	public EngineResult doRequestReadMode(AbstractSingleEngineWorker call, Map<String, Object> workParams) {
		return doRequestLocal(call, workParams, lock.readLock());
	}
	
	/**
	 * Use mutex lock when engine called with 'write' lock. 
	 * Only one thread can access the engine.
	 * 
	 * @param call
	 * @param workParams
	 * @return
	 */
	public EngineResult doRequestWriteMode(AbstractSingleEngineWorker call, Map<String, Object> workParams) {
		return doRequestLocal(call, workParams, lock.writeLock());
	}
	
	/**
	 * Any exception from the worker becomes a failed EngineResult with code "RESULT_CODE_FAIL",
	 * and the lock is released in finally on every path.
	 */
	private EngineResult doRequestLocal(AbstractSingleEngineWorker call, Map<String, Object> workParams, Lock lock) {
		lock.lock();
		EngineResult engineResult = null;
		try {
			engineResult = call.doRequest(this, workParams); 		
		} catch(Exception e) {
			logger.warn(ExceptionUtils.getStackTrace(e));
			engineResult = new EngineResult(false, e.getMessage(), "RESULT_CODE_FAIL", e);
		} finally {
			lock.unlock();
		}
		return engineResult;
	}
	
	@Override
	public String getId() {
		return engineId;
	}		 		

	public void setId(String engineId) {
		this.engineId = engineId;
	}	

	@Override
	public String getGroupId() {
		return engineGrpId;
	}	
	
	public void setGroupId(String engineGrpId) {
		this.engineGrpId  = engineGrpId;
	}

	@Override
	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String newVersionId) {
		versionId = newVersionId;
		// The timestamp is reset whenever a version is set, even when it is the same value.
		versionTimeInMillis = System.currentTimeMillis();
	}
	
	public long getVersionTimeInMillis() {
		return versionTimeInMillis;
	}

	@Override
	public boolean hasVersionId() {
		// Both null and an empty string count as having no version.
		return versionId != null && !versionId.equals(""); //$NON-NLS-1$
	}

	@Override
	public Attributes getAttributes() {
		// The engine serves as its own Attributes, backed by the attributes map.
		return this;
	}
	
	@Override
	public void setAttribute(String key, Object attr) {
		attributes.put(key, attr);
	}
	
	@Override
	public Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	@Override
	public void removeAttribute(String key) {
		attributes.remove(key);
	}
	
	@Override
	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}
	
	
	// Service
	public void setInitServices(String[] services) {
		this.initServices = services;
	}
	
	public void setConfigParameter(Map<String, Object> configParams) {
		this.configParams = configParams;
	}
	
	/**
	 * Services run in array order and share the same workParams; an id unknown to the
	 * ServiceManager is logged and skipped, while an exception from doWork stops the remaining
	 * services.
	 */
	protected void runEngineInitServices(Map<String, Object> workParams) {
		if(initServices == null || initServices.length == 0) {
			logger.info("{} has no init services to execute in creation", this.getId()); //$NON-NLS-1$
			return;
		} else if(configParams == null) {
			logger.warn("cannot find Service Manager for executing engine init services"); //$NON-NLS-1$
			return;
		}
		
		ServiceManager serviceManager = ConfigParameterUtil.getServiceManager(configParams);

		for(String serviceId : initServices) {
			Service service = serviceManager.getService(serviceId, configParams, workParams, this);
			if(service == null) {
				logger.warn("init service for {} is not defined: {}", this.getId(), serviceId); //$NON-NLS-1$
			} else {
				service.doWork(workParams);
			}
		}
	}
}

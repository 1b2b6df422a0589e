/*
 * Placeholder engine returned when no usable engine is found, carrying the reason in its
 * RESULT_MESSAGE attribute. It reports fixed "Dummy" ids, is never alive, wraps no engine object,
 * and rejects id and group changes.
 */
package com.telnorio.t3simpleserver.engine;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.InitializationException;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

public class DummyEngine extends AbstractEngine {

	public static final String RESULT_MESSAGE = "RESULT_MESSAGE";
	
	public DummyEngine() {
		// The no-argument form is used when no engine matched; EngineContainer passes license
		// error messages through the other constructor.
		this("cannot find matched engine wrapper");
	}
	
	public DummyEngine(String message) {
		setAttribute(RESULT_MESSAGE, message);
	}
	
	@Override
	public void configure(Configuration configuration, SingleInformationContainer informationContainer) throws ConfigurationException { 
	}

	@Override
	public void setId(String id) {
		// Ids are fixed by the getters below, so setting them is rejected.
		throw new UnsupportedOperationException("can't set an engine id on the dummy engine");		
	}

	@Override
	public void setGroupId(String id) {
		throw new UnsupportedOperationException("can't set an engine group id on the dummy engine");	
	}

	@Override
	public void createEngine() throws InitializationException {
	}

	@Override
	public void destroyEngine() {
	}

	@Override
	public String getId() {
		return "Dummy"; //$NON-NLS-1$
	}

	@Override
	public String getGroupId() {
		return "Dummy"; //$NON-NLS-1$
	}

	@Override
	public boolean isAlive() {
		// Because this is false, EngineContainer does not store a dummy under its engine key, so
		// the next request looks for an engine again.
		return false;
	}

	@Override
	public Object getEngine() {
		return null;
	}
}

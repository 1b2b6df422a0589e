/*
 * Connects a T3SimpleServer to the platform adaptor by copying the server's configuration path, id
 * and port at construction. It installs a client handler that runs the server's second-stage init
 * services when a Register message carries successful contents.
 */
package com.telnorio.t3simpleserver;

import com.telnorio.t3platform.ClientHandlerInterface;
import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;

import java.util.Map;

public class T3SimpleServerAdapter extends PlatformAdaptorAbstract {
	private final ClientHandlerInterface clientHandler;
	private final String configPath;
	
	public T3SimpleServerAdapter(final T3SimpleServer t3Server) {
		configPath = t3Server.getConfigPath();
		setId(t3Server.getId());
		setPort(t3Server.getPort());
		
		clientHandler = new ClientHandlerInterface() {

			@Override
			public void handle(Map<String, Object> message) {
				T3SimpleServerAdapter.this.logger.debug("message: {}", message);
				
				String service = MessageOperator.getService(message);
				// Other services are only logged at debug level, yet handled() reports true for
				// every message.
				if("Register".equals(service)) {
					Object contents = MessageOperator.getContents(message);
					if(ServiceResultContentOperator.isStandardServiceSuccess(contents)) {
						t3Server.runInitServices2();
					}else {
						T3SimpleServerAdapter.this.logger.info("cannot init services2 as Registration fails");
					}
				}
			}

			@Override
			public boolean handled() {
				return true;
			}};
	}

	@Override
	public ClientHandlerInterface getClientHandler(PlatformAdaptorAbstract adaptor) {
		return clientHandler;
	}

	@Override
	public String getConfigFilePath() {
		return configPath;
	}

}

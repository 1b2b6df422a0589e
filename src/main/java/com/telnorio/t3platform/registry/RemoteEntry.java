/*
 * Holds the address of an external engine (host, port, context path and protocol) plus a
 * registration code that identifies it. The constructor reads positional parameters.
 * importEntryInformation lets the registry refresh an existing instance in place.
 */
package com.telnorio.t3platform.registry;

import com.telnorio.t3series.util.ObjectUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteEntry implements RegistryEntry {

	private final Logger logger = LoggerFactory.getLogger(RemoteEntry.class);

	// Registration information
	private String registrationCode;
	private String host;
	private String contextPath;
	private String protocol;
	private int port;

	/** 등록할 서버의 이름 */
	private final String name;

	/**
	 * Parameters are host, port, context path and protocol, in that order. Fewer than two leaves
	 * every address field at its Java default. Example: ("h", 8080) gives context path "" and
	 * protocol "http". A third parameter is converted with "/" passed as the default, and a null
	 * fourth gives "http".
	 */
	public RemoteEntry(String name, Object... params) {
		this.name = name;
		if (params == null || params.length < 2) {
			logger.warn("invalid input information to make RemoteEntry: {}", params);
			return;
		}
		this.host = (String) params[0];
		this.port = ObjectUtil.toInteger(params[1], -1);
		if(params.length > 2) {
			this.contextPath = ObjectUtil.toString(params[2], "/");
		}else {
			this.contextPath = "";
		}
		
		if(params.length > 3) {
			this.protocol = (String) params[3];
			if(params[3] == null) this.protocol = "http";
		}else {
			this.protocol = "http";
		}
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public String getContextPath() {
		return this.contextPath;
	}
	
	public String getProtocol() {
		return this.protocol;
	}

	@Override
	public boolean isInternal() {
		return false;
	}

	@Override
	public boolean match(String registracionCode) {
		if (registrationCode == null || registracionCode == null) {
			return false;
		}
		return this.registrationCode.equals(registracionCode);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setRegistrationCode(String registrationCode) {
		this.registrationCode = registrationCode;
	}

	@Override
	public Object[] getRegistrationAttributes() {
		return new Object[] { host, port, contextPath };
	}

	@Override
	public boolean importEntryInformation(RegistryEntry newEntry) {
		if (newEntry == null) {
			// something wrong
			return false;
		}
		this.host = ((RemoteEntry) newEntry).getHost();
		this.port = ((RemoteEntry) newEntry).getPort();
		this.contextPath = ((RemoteEntry) newEntry).getContextPath();
		this.protocol = ((RemoteEntry) newEntry).getProtocol();
		
		String newRegistrationCode = ((RemoteEntry) newEntry).registrationCode;
		if (newRegistrationCode != null) {
			this.registrationCode = newRegistrationCode;
		}

		return true;
	}

	@Override
	public boolean isTypeOf(RegistryEntry other) {
		return other instanceof RemoteEntry;
	}

	@Override
	public String toString() {
		return "RemoteEntry [host=" + host + ", port=" + port + ", context-path=" + contextPath + ", protocol=" + protocol + "]";
	}

}

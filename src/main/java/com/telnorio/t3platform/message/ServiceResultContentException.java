/*
 * A checked exception that carries only a message text, without a cause.
 */
package com.telnorio.t3platform.message;

public class ServiceResultContentException extends Exception {

	private static final long serialVersionUID = 4345522600780036127L;

	public ServiceResultContentException(String msg) {
		super(msg);
	}
}

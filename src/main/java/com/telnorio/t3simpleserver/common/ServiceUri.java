/*
 * Holds two URI paths under /engine, one plural and one singular; the constructor throws.
 */
package com.telnorio.t3simpleserver.common;

public class ServiceUri
{
	private ServiceUri()
	{
		throw new IllegalStateException("Constants class");
	}


	public static final String T3SERIES_SERVICES = "/engine/services";
	public static final String T3SERIES_SERVICE = "/engine/service";
}

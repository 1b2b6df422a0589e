/*
 * Factory contract that yields a new result provider; it can be supplied as a lambda.
 */
package com.telnorio.t3simpleserver.resultprovider;

@FunctionalInterface
public interface ServiceResultProviderFactoryInterface {
	public ServiceResultProviderInterface createServiceResultProvider();
}

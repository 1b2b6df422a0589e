/*
 * Builds a synchronous client bound to the given registry, so it can be written as a lambda.
 */
package com.telnorio.t3platform;

import com.telnorio.t3platform.registry.Registry;

@FunctionalInterface
public interface SyncClientFactoryInterface {
	SyncClientInterface create(Registry registry);
}

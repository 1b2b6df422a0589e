/*
 * Provider contract: appliable tests whether a raw result suits the provider, and getServiceResult
 * builds the response map; configuration comes through the inherited Configurable2.
 */
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3series.framework.Configurable2;

import java.util.Map;

public interface ServiceResultProviderInterface extends Configurable2 {
	public boolean appliable(Map<String, Object> result, boolean success);

	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode,
			String resultMessage);
}

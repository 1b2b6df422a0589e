/*
 * In DIRECT mode this is the registry's worker: each work call asks REGISTRY for its address table
 * with a synchronous GetAddress request and registers every valid row as an External entry. The
 * message passed to work is not read; a new client is built for each call.
 */
package com.telnorio.t3platform.adaptor;

import com.telnorio.t3platform.SyncClientFactoryInterface;
import com.telnorio.t3platform.SyncClientInterface;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.registry.RegistryEntry;
import com.telnorio.t3platform.registry.RegistryEntryOperator;
import com.telnorio.t3platform.registry.RegistryWorker;
import com.telnorio.t3series.util.NumberUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RegistryUpdator extends RegistryWorker {
	private final Logger logger = LoggerFactory.getLogger(RegistryUpdator.class.getName());
	private final String id;
	private SyncClientFactoryInterface syncClientFactory;
	
	public RegistryUpdator(Registry registry, String id, SyncClientFactoryInterface syncClientFactory) {
		super(registry);
		this.id = id;
		this.syncClientFactory = syncClientFactory;
	}

	@Override
	public void work(Map<String, Object> message) {
		SyncClientInterface client = syncClientFactory.create(registry);
		// Sent to REGISTRY with empty description and contents; no registration code or alias is
		// applied, because this does not go through the adaptor.
		Map<String, Object> sendMessage = MessageOperator.makeMessage(
				MessageOperator.MessageType.request.toString(), 
				this.id,
				"REGISTRY",
				"GetAddress",
				"",
				"");
		Map<String, Object> result = client.doService(sendMessage);
		update(result);
	}
	
	private void update(Map<String, Object> message) {
		try {
			Map<String, Object> contents = (Map<String, Object>)MessageOperator.getContents(message);
			if (ServiceResultContentOperator.isResultTypeOf(contents, "RESULT_TYPE_ITC_1")) {
				List<List<Object>> tableData = (List<List<Object>>)contents.get("TABLEDATA");
				for (List<Object> entry : tableData) {
					if (entry == null || entry.size() < 3) {
						logger.warn("get address error : server information data is invalid {}", entry);
						continue;
					}
					Object engineIdObj = entry.get(0);
					Object hostObj = entry.get(1);
					Object portObj = entry.get(2);
					if (engineIdObj == null || hostObj == null || portObj == null || 
						NumberUtil.isNumberString(portObj.toString()) == false)
					{
						logger.warn("get address error: server information value is invalid {}={}:{}", 
								engineIdObj, hostObj, portObj);
						continue;
					}
					
					registry.register(RegistryEntryOperator.create(
							RegistryEntry.EntryType.External.name(),
							engineIdObj.toString(),
							hostObj.toString(),
							portObj
							));
				}
			}
		} catch (ClassCastException e) {
			logger.warn("get address error: server information result type is invalid");
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
	}
	
}

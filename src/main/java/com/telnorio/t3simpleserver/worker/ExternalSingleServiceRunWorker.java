/*
 * Sends one synchronous request to a service on an external server through a platform adaptor and
 * folds the reply into the work parameters. configure must run before work: it takes the adaptor
 * from the information container and reads the server id, service id, an optional target key and a
 * repeat count. work checks the ids and copies the incoming message contents into a request
 * message. It then calls the adaptor, takes success, result code and result message from the
 * reply's info, and finally places the reply contents into the parameter map.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.util.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own factory, and each createWorker call returns a fresh instance, so every worker
 * gets its own configured ids and adaptor.
 */
public class ExternalSingleServiceRunWorker extends AbstractWorker implements WorkerFactoryInterface {
    
    private static final Logger logger = LoggerFactory.getLogger(ExternalSingleServiceRunWorker.class);

    /**
     * Stays null when configParams carries no information container.
     */
    private PlatformAdaptorAbstract adapter;
    
    protected String serverId;
    protected String serviceId;
    protected String to;
    /**
     * Used when the configuration has no "repeat" section; otherwise ObjectUtil.toInteger is given
     * 1 as its fallback value.
     */
    protected int repeatCount = 1;

    public ExternalSingleServiceRunWorker() {
    }
    
    @Override
    public WorkerInterface createWorker() {
        return new ExternalSingleServiceRunWorker();
    }
    
    @Override
    public void configure(Map<String, ? extends Object> configParams) throws ConfigurationException {
        super.configure(configParams);
        
        SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);
        if (informationContainer != null) {
            this.adapter = (PlatformAdaptorAbstract) informationContainer.getInformation("PLATFORM_ADPTER");
        }
        
        this.serverId = (String) ((Map) configParams.get("server-id")).get("server-id");
        this.serviceId = (String) ((Map) configParams.get("service-id")).get("service-id");
        // The "service-id" section carries both the service id and the optional target key that
        // decides how work stores the reply.
        this.to = (String) ((Map) configParams.get("service-id")).get("to");
        
        Map<String, ?> repeat = (Map)configParams.get("repeat");
        if (repeat != null) {
            Object repeatObj = repeat.get("repeat");
            this.repeatCount = ObjectUtil.toInteger(repeatObj, 1);
        }
        
        // trim
        if (this.serverId != null) {
            // Trimming happens here rather than in work, so an id configured as "  " becomes empty
            // and is rejected by the empty checks in work.
            this.serverId = serverId.trim();
        }
        if (this.serviceId != null) {
            this.serviceId = serviceId.trim();
        }
        if(this.to != null) {
            this.to = to.trim();
        }
    }

    @Override
    public Map<String, Object> work(Map<String, Object> workParams) {
        logger.info(" external server: {} service: {}", this.serverId, this.serviceId);
        
        Map<Object, Object> messageContentsToMap = WorkerParameterUtil.getMessageContentsToMap(workParams);
        // Every early failure returns workParams unchanged and reports the reason only through the
        // success flag, result code and result message.
        if (this.serverId == null || this.serverId.isEmpty()) {
            this.setSuccess(false);
            this.setResultCode("RESULT_CODE_FAIL");
            this.setResultMessage("server Id is not normal");
            return workParams;
        }
        
        if (this.serviceId == null || this.serviceId.isEmpty()) {
            this.setSuccess(false);
            this.setResultCode("RESULT_CODE_FAIL");
            this.setResultMessage("service Id is not normal");
            return workParams;
        }
        
        // The request gets its own map, filled with a shallow copy of the incoming contents when
        // there are any, and stays empty otherwise.
        Map<Object, Object> map = new HashMap<Object, Object>();

        if (messageContentsToMap != null && !messageContentsToMap.isEmpty()) {
            map.putAll(messageContentsToMap);
        }
        
        // The adaptor's own id is passed as the sender, followed by the configured server and
        // service, the fixed "" and -1 arguments, and the repeat count.
        Map<String, Object> message = MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(), this.adapter.getId(), this.serverId, this.serviceId, "", -1, this.repeatCount, map);
        
        Map<String, Object> result = this.adapter.doSyncService(message);
        
        // No reply (the adapter's client is not configured) is reported as missing contents.
        Map<String, Object> resultContents = result == null ? null : (Map<String, Object>) result.get("KEY_CONTENTS");
        if(resultContents == null) {
            this.setSuccess(false);
            this.setResultCode("RESULT_CODE_FAIL");
            this.setResultMessage("contents not found");
            return workParams;
        }
        
        try {
            // Each of success, code and message is overwritten only when the reply carries it, so
            // a reply without an info block leaves whatever values were set earlier.
            if(ServiceResultContentOperator.hasInfo(resultContents)) {
                Map<String, Object> info = ServiceResultContentOperator.getInfo(resultContents);
                if(ServiceResultContentOperator.hasResultSuccess(resultContents)) {
                    this.setSuccess(ServiceResultContentOperator.isStandardServiceSuccess(resultContents));
                }
                if(ServiceResultContentOperator.hasResultCode(resultContents)) {
                    this.setResultCode(ServiceResultContentOperator.getResultCodeFromInfo(info));
                }
                if(ServiceResultContentOperator.hasResultMessage(resultContents)) {
                    this.setResultMessage(ServiceResultContentOperator.getResultMessageFromInfo(info));
                }
            }
        } catch(ServiceResultContentException e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // On a parse error nothing is merged, and the work fails.
            this.setSuccess(false);
            this.setResultCode("RESULT_CODE_FAIL");
            this.setResultMessage(e.getMessage());
            return workParams;
        }
        
        // With to = "reply" and contents {a=1}, workParams gains reply={a=1}. With no target key,
        // workParams gains a=1, which replaces any existing "a".
        if(this.to != null) {
            workParams.put(this.to, resultContents);
        } else {
            workParams.putAll(resultContents);
        }
        
        return workParams;
    }
}

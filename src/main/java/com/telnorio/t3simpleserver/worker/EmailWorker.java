/*
 * Sends one email per work call, built from values in the message contents. configure loads the
 * mail-server senders from the configuration. work selects a sender and gathers the credentials,
 * recipients, subject, body and optional attachments, then delegates to EmailSender. Outcomes go
 * through setSuccess, setResultMessage and setResultCode, and the work parameters are returned
 * unchanged on every path.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.framework.notification.EmailSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용자에게 안내 메일을 전송하는 Worker.
 * Client나 다른 Worker 결과로 부터 안내 메일 정보를 수신하여 전송 작업을 처리한다.
 */
public class EmailWorker extends AbstractWorker implements WorkerFactoryInterface {
	private static final Logger logger = LoggerFactory.getLogger(EmailWorker.class);
	
	private static final String	PARAMETER_KEY_MAIL_SERVER_ID = "MAIL_SERVER_ID",
								PARAMETER_KEY_FROM_USER_ADDRESS = "FROM_USER_ADDRESS",
								PARAMETER_KEY_FROM_USER_PASSWORD = "FROM_USER_PASSWORD",
								PARAMETER_KEY_TITLE = "TITLE",
								PARAMETER_KEY_CONTENT = "CONTENT",
								PARAMETER_KEY_TO_USER_ADDRESS = "TO_USER_ADDRESS",
								PARAMETER_KEY_ATTACHED = "ATTACHED";
	
	private Map<String,EmailSender> mailServerMap; 
	
	@Override
	public WorkerInterface createWorker() {
		return new EmailWorker();
	}

	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		super.configure(configParams);
		
		// 메일 전송 서버는 구성 정보에 의해서 결정된다.
		mailServerMap = ConfigParameterUtil.getMailServers(configParams);
	}

	@Override
	public Map<String, Object> work(Map<String, Object> workParams) {
		// 수신한 작업 정보를 이용하여 사용자에게 안내 메일을 전송한다.
		Map<Object, Object> contents = WorkerParameterUtil.getMessageContentsToMap(workParams);
		
		EmailSender emailSender = null;
		
		// An explicit MAIL_SERVER_ID selects that sender, and an unknown id leaves it null.
		// Without the key, the first sender the map's iterator yields is used.
		if ( contents.containsKey(PARAMETER_KEY_MAIL_SERVER_ID) ) {
			String mailServerId = (String) contents.get(PARAMETER_KEY_MAIL_SERVER_ID);
			emailSender = mailServerMap.get(mailServerId);
		}
		else if(!mailServerMap.isEmpty()){
			emailSender = mailServerMap.values().iterator().next();
		}
		
		String fromUserAddress = null;
		if ( contents.containsKey(PARAMETER_KEY_FROM_USER_ADDRESS) ) {
			fromUserAddress = (String) contents.get(PARAMETER_KEY_FROM_USER_ADDRESS);
		}
		
		String fromUserPassword = null;
		if ( contents.containsKey(PARAMETER_KEY_FROM_USER_PASSWORD) ) {
			fromUserPassword = (String) contents.get(PARAMETER_KEY_FROM_USER_PASSWORD);
		}
		
		List<String> toAddressList = null;
		if ( contents.containsKey(PARAMETER_KEY_TO_USER_ADDRESS) ) {
			
			toAddressList = new ArrayList<String>();
			
			Object toUser = contents.get(PARAMETER_KEY_TO_USER_ADDRESS);
			
			// Recipients may be one string or a list of strings, and each string can hold several
			// addresses separated by semicolons.
			if ( toUser instanceof String ) {
				addSplitEmailAddress(toAddressList, (String) toUser);
			}
			else {
				for ( String addresses: (List<String>) toUser ) {
					addSplitEmailAddress(toAddressList, addresses);
				}
			}
			
		}
		
		// Sender, from address, password and recipients are mandatory. Title and content are
		// optional and are passed on as null when absent.
		if ( emailSender == null || fromUserAddress == null || fromUserPassword == null || toAddressList == null ) {
			logger.warn("can't sent an email because parameters are missing.");
			setSuccess(false);
			setResultMessage("FAIL");
			setResultCode("RESULT_CODE_MISSING_MESSAGE");
			return workParams;
		}
		String subject = null;
		if ( contents.containsKey(PARAMETER_KEY_TITLE) ) {
			subject = (String) contents.get(PARAMETER_KEY_TITLE);			
		}
		String mailContent = null;
		if ( contents.containsKey(PARAMETER_KEY_CONTENT) ) {
			mailContent = (String) contents.get(PARAMETER_KEY_CONTENT);			
		}
		
		List<String> attchmentList = null;
		if ( contents.containsKey(PARAMETER_KEY_ATTACHED) ) {
			Object attachment = contents.get(PARAMETER_KEY_ATTACHED);
			if(attachment != null){
				attchmentList = new ArrayList<String>();
				// A single attachment string becomes a one-element list. A null value leaves the
				// list null, so the overload without attachments is used.
				if(attachment instanceof String) {
					attchmentList.add((String)attachment);
				} else 
					attchmentList.addAll((List<String>)attachment);
			}
		}
		
		try {
			
			if ( attchmentList == null ) {
				emailSender.sendEmail(fromUserAddress, fromUserPassword, toAddressList, subject, mailContent);
			}
			else {
				emailSender.sendEmail(fromUserAddress, fromUserPassword, toAddressList, subject, mailContent, attchmentList);
			}
			
			setSuccess(true);
			setResultMessage("SUCCESS");
			setResultCode("RESULT_CODE_SUCCESS");
		}
		catch (Exception e) {
			setSuccess(false);
			setResultMessage(e.getMessage());
			setResultCode("RESULT_CODE_FAIL");
			
			logger.warn(ExceptionUtils.getStackTrace(e));
		}
		
		return workParams;
	}
	
	private void addSplitEmailAddress(List<String> toAddressList, String mailAddress) {
		if ( mailAddress == null || toAddressList == null )
			return;
		
		// Splits on semicolons and trims each piece. "A ; B;" gives [A, B] because String.split
		// drops trailing empty strings, while "A;;B" adds an empty entry between them.
		String[] addresses = mailAddress.split(";");
		String toAddress;
		
		for(int i = 0; i < addresses.length; i++){
			toAddress = addresses[i].trim();
			toAddressList.add(toAddress);
		}
	}
}

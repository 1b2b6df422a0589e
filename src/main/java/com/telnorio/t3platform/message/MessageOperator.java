/*
 * Builds and reads messages held as plain string-keyed maps, with the KEY_ constants as field
 * names. All makeMessage overloads end in the eight-argument version. It stamps the current time
 * under KEY_DATE and stores -1 for timeout and repeat count when the caller leaves them out. The
 * single-recipient overloads wrap the recipient in a one-element array. Readers such as getTo,
 * getTimeoutSec and getDate fall back to defaults for missing or differently typed values, while
 * getMessageType, getContents and isValidMessage expect a non-null message. Responses are
 * addressed back to a request's sender and service.
 */
package com.telnorio.t3platform.message;

import com.telnorio.t3series.util.ObjectUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageOperator {
	/**
	 * Readers look values up by these exact strings, so changing one breaks lookups on maps built
	 * with the old string.
	 */
	public static final String KEY_TYPE = "KEY_TYPE";
	public static final String KEY_CONTENTS = "KEY_CONTENTS";
	public static final String KEY_DATE = "KEY_DATE";
	public static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";
	public static final String KEY_SERVICE = "KEY_SERVICE";
	public static final String KEY_TO = "KEY_TO";
	public static final String KEY_FROM = "KEY_FROM";
	public static final String KEY_TIMEOUT_SEC = "KEY_TIMEOUT_SEC";
	public static final String KEY_REPEAT_CNT = "KEY_REPEAT_CNT";
	
	/**
	 * Constant names are lowercase so that toString and valueOf match the strings stored under
	 * KEY_TYPE, such as "response".
	 */
	public enum MessageType {
		response, request, broadcast, none
	}
	
	public static Map<String, Object> makeMessage(String type, String from, String[] to,
			String service, String description, Object contents) {
		return makeMessage(type, from, to, service, description, -1, contents);
	}
	
	public static Map<String, Object> makeMessage(String type, String from, String[] to,
			String service, String description, int timeoutSec, Object contents) {
		return makeMessage(type, from, to, service, description, timeoutSec, -1, contents);
	}
	public static Map<String, Object> makeMessage(String type, String from, String[] to,
			String service, String description, int timeoutSec, int repeatCount, Object contents) {
		// Each call builds a fresh mutable HashMap with all nine keys present, even when a value
		// is null.
		Map<String, Object> message = new HashMap<String, Object>();
		message.put(MessageOperator.KEY_TYPE, type);
		message.put(MessageOperator.KEY_FROM, from);
		message.put(MessageOperator.KEY_TO, to);
		message.put(MessageOperator.KEY_SERVICE, service);
		message.put(MessageOperator.KEY_DESCRIPTION, description);
		// getTimeoutSecFromNow measures elapsed time from this creation stamp.
		message.put(MessageOperator.KEY_DATE, new Date());
		message.put(MessageOperator.KEY_CONTENTS, contents);
		message.put(MessageOperator.KEY_TIMEOUT_SEC, timeoutSec);
		message.put(MessageOperator.KEY_REPEAT_CNT, repeatCount);
		return message;
	}
	
	public static Map<String, Object> makeEmptyMessage() {
		// Uses empty strings and an empty recipient array instead of nulls, so getFrom returns ""
		// and getTo returns a zero-length array.
		return makeMessage("", "", new String[] {}, "", "", -1, -1, "");
	}
	
	public static Map<String, Object> makeMessage(String type, String from, String to,
			String service, String desc, Object contents) {
		return makeMessage(type, from, new String[] {to}, service, desc, -1, contents);
	}
	
	public static Map<String, Object> makeMessage(String type, String from, String to,
			String service, String desc, int timeoutSec, Object contents) {
		return makeMessage(type, from, new String[] {to}, service, desc, timeoutSec, -1, contents);
	}
	
	public static Map<String, Object> makeMessage(String type, String from, String to,
			String service, String desc, int timeoutSec, int repeatCount, Object contents) {
		return makeMessage(type, from, new String[] {to}, service, desc, timeoutSec, repeatCount, contents);
	}
	
	public static Map<String, Object> makeResponseMessage(String from,
			Map<String, Object> requestMessage, Object contents) {
		// Replies to the request's sender under the request's service; a null request makes both
		// null.
		return makeResponseMessage(from, MessageOperator.getFrom(requestMessage), getService(requestMessage), contents);
	}
	
	public static Map<String, Object> makeResponseMessage(String from, String to, String service,
			Object contents) {
		return makeMessage(MessageType.response.toString(), from, to, service, "", contents);
	}
	
	/**
	 * Accepts a String[], a List of strings, or any other object turned into one recipient via
	 * toString; a null message or missing key gives an empty array, never null.
	 */
	public static String[] getTo(Map<String, Object> message) {
		if(message == null || message.get(KEY_TO) == null)
			return new String[] {};
		
		Object toObject = message.get(KEY_TO);
		
		if(toObject instanceof String[]) {
			return (String[])toObject;
		} else if(toObject instanceof List) {
			@SuppressWarnings("unchecked")
			List<String> toObjectList = (List<String>)toObject;
			return toObjectList.toArray(new String[] {});
		} else {
			return new String[] {toObject.toString()};
		}
	}
	
	/**
	 * Any Number type is accepted, e.g. a Long 30L gives 30; absence or any other type gives -1,
	 * meaning no timeout.
	 */
	public static int getTimeoutSec(Map<String, Object> message) {
		if(message == null)
			return -1;
		Object timeout = message.get(KEY_TIMEOUT_SEC);
		if(timeout instanceof Number)
			return ((Number)timeout).intValue();
		else
			return -1;
	}
	
	public static int getRepeatCount(Map<String, Object> message) {
		if(message == null)
			return -1;
		Object repeatCount = message.get(KEY_REPEAT_CNT);
		if(repeatCount instanceof Number)
			return ((Number)repeatCount).intValue();
		else
			return -1;
	}
	
	/**
	 * request message 파라메터 TIMEOUT_SEC기준 현재시간과 request 시작 이후의 경과시간을 고려하여
	 * 실제로 남아 있는 타임아웃 초를 반환한다.
	 */
	public static long getTimeoutSecFromNow(Map<String, Object> message) {
		if(message == null)
			return -1;
		long timeoutSec = ObjectUtil.toLong(message.get(KEY_TIMEOUT_SEC), -1);
		
		// A missing or negative timeout is reported as -1, the same as no timeout.
		if(timeoutSec < 0)
			return -1;
		
		Date requestDate = getDate(message);
		
		// Remaining milliseconds are the timeout minus the time since KEY_DATE: a 30 s timeout
		// sent 12.5 s ago gives 30000 - 12500 = 17500, returned as 17; past the deadline the
		// result is negative.
		long timeout = (1000 * timeoutSec) - (new Date().getTime() - requestDate.getTime());
		return timeout / 1000;
	}
	
	/**
	 * A missing or non-Date value falls back to now, which makes elapsed time zero in
	 * getTimeoutSecFromNow.
	 */
	public static Date getDate(Map<String, Object> message) {
		if(message == null)
			return new Date();
		Object date = message.get(KEY_DATE);
		if(date instanceof Date)
			return (Date)date;
		else
			return new Date();
	}
	
	/**
	 * A null message yields null, but a missing sender yields "".
	 */
	public static String getFrom(Map<String, Object> message) {
		if(message == null)
			return null;
		
		Object fromObject = message.get(KEY_FROM);
		return fromObject == null ? "" : fromObject.toString();
	}
	
	public static String getService(Map<String, Object> message) {
		if(message == null)
			return null;
		
		Object serviceObject = message.get(KEY_SERVICE);
		return serviceObject == null ? "" : serviceObject.toString();
	}
	
	public static boolean isBroadcast(Map<String, Object> message) {
		// For a non-null message, KEY_TYPE must hold a non-null String, otherwise the cast or
		// equals call throws.
		return message == null ? false : ((String)message.get(KEY_TYPE)).equals(MessageType.broadcast.toString());
	}
	
	public static MessageType getMessageType(Map<String, Object> message) {
		// valueOf throws IllegalArgumentException for a name outside the enum, including "" from
		// makeEmptyMessage, and NullPointerException when the type is absent.
		return MessageType.valueOf((String)message.get(KEY_TYPE));
	}
	
	/**
	 * Fills absent keys in place with the defaults makeEmptyMessage uses and returns the same map;
	 * keys present with a null value are left as they are.
	 */
	public static Map<String, Object> validateMessage(Map<String, Object> message) {
		if(message == null)
			return null;
		if(!message.containsKey(KEY_TYPE))
			message.put(KEY_TYPE, "");
		if(!message.containsKey(KEY_FROM))
			message.put(KEY_FROM, "");
		if(!message.containsKey(KEY_TO))
			message.put(KEY_TO, new String[] {});
		if(!message.containsKey(KEY_SERVICE))
			message.put(KEY_SERVICE, "");
		if(!message.containsKey(KEY_DESCRIPTION))
			message.put(KEY_DESCRIPTION, "");
		if(!message.containsKey(KEY_DATE))
			message.put(KEY_DATE, new Date());
		if(!message.containsKey(KEY_CONTENTS))
			message.put(KEY_CONTENTS, "");
		if(!message.containsKey(KEY_TIMEOUT_SEC))
			message.put(KEY_TIMEOUT_SEC, -1);
		
		return message;
	}
	
	public static Object getContents(Map<String, Object> message) {
		return message.get(KEY_CONTENTS);
	}
	
	public static String getRegistrationCode(Map<String, Object> message) {
		Object contentsObj = getContents(message);
		// Only map-valued contents can carry the code; null or any other type gives null.
		if(!(contentsObj instanceof Map))
			return null;
		
		@SuppressWarnings("unchecked")
		Map<String, Object> contents = (Map<String, Object>)contentsObj;
		return (String)contents.get("SERVER_REGISTRATION_CODE");
	}
	
	/**
	 * A request needs type "request", at least one recipient and a non-empty service; a response
	 * needs type "response" and non-null contents.
	 */
	public static boolean isValidMessage(boolean isRequest, Map<String, Object> message) {
		if(isRequest) {
			// Calling equals on the constant keeps a missing type from throwing.
			if(!MessageType.request.toString().equals(message.get(KEY_TYPE)))
				return false;
			String[] to = getTo(message);
			if(to.length < 1)
				return false;
			String service = getService(message);
			if(service == null || service.isEmpty())
				return false;
		} else {
			if(!MessageType.response.toString().equals(message.get(KEY_TYPE)))
				return false;
			Object contents = getContents(message);
			if(contents == null)
				return false;
		}
		
		return true;
	}
}

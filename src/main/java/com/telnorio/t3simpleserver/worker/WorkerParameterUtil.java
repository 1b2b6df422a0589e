package com.telnorio.t3simpleserver.worker;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Readers for the parameter map a worker receives. Message contents are stored under
 * "init-parameter".
 */
public class WorkerParameterUtil {
	/**
	 * Worker로 넘겨받은 파라미터 Map에 설정된 MessageContents를 Map으로 가져온다.
	 * @param parameter
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> getMessageContentsToMap(Map<String, Object> parameter) {
		Object contents = getMessageContents(parameter);
		// An absent value gives null, but a value that is not a map throws.
		if(contents == null) {
			return null;
		}
		if(contents instanceof Map) {
			return (Map<Object, Object>) contents;
		}
		
		throw new IllegalArgumentException("message content is not a type of map");
	}
	
	/**
	 * Worker로 넘겨받은 파라미터 Map에 설정된 MessageContents를 Collection으로 가져온다.
	 * 만일 Collection이 아닌 다른 객체일 경우 IllegalArgumentException을 던진다.
	 * @param parameter
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Object> getMessageContentsToCollection(Map<String, Object> parameter) {
		Object contents = getMessageContents(parameter);
		if(contents == null) {
			// An absent value gives an immutable empty list, unlike the null from the map variant.
			return Collections.<Object>emptyList();
		}
		if(contents instanceof Collection) {
			return (Collection<Object>) contents;
		}
		
		throw new IllegalArgumentException("message content is not a type of collection");
	}
	
	/**
	 * 현재 WorkerInterface로 넘겨받은 pararameter에 설정된 meessage contents 객체를 가져온다.
	 * contents가 아무것도 설정되지 않은 경우 null을 반환한다.
	 * @param parameter
	 * @return
	 */
	public static Object getMessageContents(Map<String, Object> parameter) {
		return parameter.get("init-parameter");
	}

	/**
	 * 특정한 키를 통해 주어진 파라미터 셋으로부터 객체값을 가져온다.
	 * 이 함수는 T3Message body에서 값을 가져오는 것이 아니고 map에 key-값 형태로 기록된 객체 개체를 가져온다.
	 * @param <T>
	 * @param parameter
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getMessageContents(Map<String, Object> parameter, String key) {
		// The cast is unchecked, so a wrong T fails as a ClassCastException at the caller's
		// assignment.
		return (T) parameter.get(key);
	}
	
	/**
	 * 해당 키를 포함하고 있는 map이 존재하는지 검사한다.
	 * @param parameter
	 * @param key
	 * @return
	 */
	public static boolean hasMessageContents(Map<String, Object> parameter, String key) {
		return parameter.containsKey(key);
	}
	

	/**
	 * MESSAGE에서 key에 해당하는 값을 가진다. key에 대한 직접적인 내용을 포함하고 있지 않다면 
	 * MessageContentsToMap을 거쳐 다시 한번 값을 가져온다.
	 * 그래도 없다면 defaultValue를 반환한다.
	 * @param workParams
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static Object getMessageContentValue(Map<String, Object> workParams, String key, Object defaultValue ){
		// containsKey is used, so a top-level key mapped to null returns null rather than the
		// default, and the contents are not checked.
		if( hasMessageContents(workParams, key)) {
			return getMessageContents(workParams, key);
		}
		else {
			// Throws IllegalArgumentException if the contents exist but are not a map.
			Map<Object, Object> contents = getMessageContentsToMap(workParams);		
			if( contents != null && contents.containsKey(key)) {
				return contents.get(key);
			}
			else {
				return defaultValue;
			}
		}
	}
	
	
	/**
	 * 파라미터로 주어진 Map에 설정된 messageContent로부터 changes 내용을 분석하여 반환한다.
	 * 만일 MessageContent가 Map형태로 변환할 수 없는 경우 예외가 발생한다.
	 * 만일 MessageConetnt가 있으나 changes를 포함하지 않는 경우 null을 반환한다.
	 * @param parameter
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<Object, Object>> getChangeMessageContentsToMap(Map<String, Object> parameter) {
		Map<Object, Object> contents = getMessageContentsToMap(parameter);
		if(contents != null && contents.containsKey("changes")) {
			// The cast is unchecked. A "changes" value that is not a list fails only when the
			// caller uses it.
			return (List<Map<Object,Object>>) contents.get("changes");
		}
		else {
			return null;
		}
	}
	
	
	/**
	 * Parameter에 설정된 사용자 ID 값을 가져온다
	 * 만일 주어진 값이 없을 경우 null이 반환된다.
	 * @param workParams
	 * @return
	 */
	public static String getAuthorizedUserId(Map<String, Object> workParams) {
		return (String) workParams.get("AUTHORIZED_USER_ID");
	}
	
	/**
	 * Also blocks instantiation through reflection.
	 */
	private WorkerParameterUtil() {
		throw new IllegalStateException("Utility class");
	}
}

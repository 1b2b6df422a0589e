package com.telnorio.t3platform.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that read and build a result map whose INFO entry is a map of RESULT_SUCCESS,
 * RESULT_CODE, RESULT_TYPE and RESULT_MESSAGE, next to optional MAPDATA, COLUMNS_1, COLUMNS_2 and
 * TABLEDATA entries.
 */
public class ServiceResultContentOperator {

	/**
	 * @param contentsObj
	 * @return true if INFO contains STANDARD SERVICE INFO MODEL, either false
	 */
	public static boolean isStandardServiceResult(Object contentsObj) {
		try {
			// getInfo throws rather than returning null, so any non-null INFO map counts as
			// standard, even an empty one.
			return getInfo(contentsObj) != null;
		} catch (ServiceResultContentException e) {

		}
		return false;
	}


	public static boolean hasInfo(Object contentsObj) {
		return isStandardServiceResult(contentsObj);
	}

	public static boolean hasResultCode(Object contentsObj){
		return hasModelFromInfo(contentsObj, "RESULT_CODE");
	}

	public static boolean hasResultMessage(Object contentsObj){
		return hasModelFromInfo(contentsObj, "RESULT_MESSAGE");
	}

	public static boolean hasResultSuccess(Object contentsObj) {
		return hasModelFromInfo(contentsObj, "RESULT_SUCCESS");

	}

	public static boolean hasResultType(Object contentsObj){
		return hasModelFromInfo(contentsObj, "RESULT_TYPE");
	}

	/**
	 * True when the key is present even if its value is null, while the matching getters throw on
	 * a null value, so a true here does not promise a getter will succeed.
	 */
	private static boolean hasModelFromInfo(Object contentsObj, String key) {
		if(!isStandardServiceResult(contentsObj))
			return false;
		try {
			Map<String, Object> info = getInfo(contentsObj);

			return info.containsKey(key);
		} catch (ServiceResultContentException e) {
		}
		return false;
	}


	/**
	 * @param contentsObj
	 * @return
	 * @throws ServiceResultContentException if contentsObj doesn't have INFO
	 *                                       model, if information which is stored
	 *                                       in INFO model is not MAP, if contentObj
	 *                                       is not MAP
	 */
	public static Map<String, Object> getInfo(Object contentsObj) throws ServiceResultContentException {
		// A null or non-Map content fails here before INFO is looked up.
		Map<String, Object> contents = convContent2Map(contentsObj);
		Object infoObj = contents.get("INFO");
		if (infoObj == null)
			throw new ServiceResultContentException("cannot find info data");
		if (!(infoObj instanceof Map))
			throw new ServiceResultContentException("not a map data ");
		// Only the outer object is checked to be a Map; the String keys are assumed, not verified.
		return (Map<String, Object>) infoObj;
	}

	/**
	 * @param contentObj
	 * @return
	 * @throws ServiceResultContentException if contentObj is not a MAP
	 */
	private static Map<String, Object> convContent2Map(Object contentObj) throws ServiceResultContentException {
		if (contentObj == null)
			throw new ServiceResultContentException("cannot find content");
		if (!(contentObj instanceof Map))
			throw new ServiceResultContentException("not a map data ");
		return (Map<String, Object>) contentObj;
	}

	/**
	 * @param contentsObj
	 * @return
	 * @throws ServiceResultContentException if contentsObj doesn't have INFO
	 *                                       model, if information which is stored
	 *                                       in INFO model is not MAP, if contentObj
	 *                                       is not MAP, if INFO model in
	 *                                       contentsObj doesn't have RESULT_TYPE
	 *                                       model
	 */
	public static String getResultType(Object contentsObj) throws ServiceResultContentException {
		Map<String, Object> info = getInfo(contentsObj);
		return getResultTypeFromInfo(info);
	}

	/**
	 * @param info
	 * @return
	 * @throws ServiceResultContentException if info doesn't have RESULT_TYPE model
	 */
	public static String getResultTypeFromInfo(Map<String, Object> info) throws ServiceResultContentException {
		return getFromInfo("RESULT_TYPE", info);
	}

	/**
	 * Returns false, never throws, both for a null type and for an info without RESULT_TYPE, so
	 * the create methods treat a missing type as a wrong one.
	 */
	private static boolean isResultTypeOf(Map<String, Object> info, String type) {
		if (type == null)
			return false;
		try {
			String resultType = getResultTypeFromInfo(info);
			return resultType.equals(type);
		} catch (ServiceResultContentException e) {
		}
		return false;
	}

	/**
	 * @param contentsObj
	 * @param type
	 * @return true if info in contentsObj has type, else false
	 */
	public static boolean isResultTypeOf(Object contentsObj, String type) {
		if (type == null)
			return false;
		try {
			String resultType = getResultType(contentsObj);
			return resultType.equals(type);
		} catch (ServiceResultContentException e) {
		}
		return false;
	}

	/**
	 * @param contentsObj
	 * @return
	 * @throws ServiceResultContentException if contentsObj doesn't have INFO
	 *                                       model, if information which is stored
	 *                                       in INFO model is not MAP, if contentObj
	 *                                       is not MAP, if INFO model in
	 *                                       contentsObj doesn't have RESULT_CODE
	 *                                       model
	 */
	public static String getResultCode(Object contentsObj) throws ServiceResultContentException {
		Map<String, Object> info = getInfo(contentsObj);
		Object codeObj = info.get("RESULT_CODE");
		if (codeObj == null)
			throw new ServiceResultContentException("cannot find code");
		// Any non-null value is turned into text with toString, so an Integer 200 comes back as
		// "200".
		return codeObj.toString();
	}

	/**
	 * @param info
	 * @return
	 * @throws ServiceResultContentException if info doesn't have RESULT_CODE model
	 */
	public static String getResultCodeFromInfo(Map<String, Object> info) throws ServiceResultContentException {
		return getFromInfo("RESULT_CODE", info);
	}

	/**
	 * A key mapped to null is treated the same as a missing key.
	 */
	private static String getFromInfo(String KEY, Map<String, Object> info) throws ServiceResultContentException {
		Object obj = info.get(KEY);
		if (obj == null)
			throw new ServiceResultContentException("cannot find " + KEY);
		return obj.toString();
	}

	public static String getResultMessage(Object contentsObj) throws ServiceResultContentException {
		Map<String, Object> info = getInfo(contentsObj);
		Object messageObj = info.get("RESULT_MESSAGE");
		if (messageObj == null)
			throw new ServiceResultContentException("cannot find result message");
		return messageObj.toString();
	}

	/**
	 * @see #getFromInfo(String, Map)
	 */
	public static String getResultMessageFromInfo(Map<String, Object> info) throws ServiceResultContentException {
		return getFromInfo("RESULT_MESSAGE", info);
	}

	public static boolean isStandardServiceSuccess(Object contentsObj) {
		try {
			Map<String, Object> info = getInfo(contentsObj);
			Object successObj = info.get("RESULT_SUCCESS");

			if (successObj == null)
				return false;
			// Only a real Boolean true counts as success; a String "true" or a number 1 gives
			// false.
			if (!(successObj instanceof Boolean))
				return false;
			return (Boolean) successObj;
		} catch (ServiceResultContentException e) {
		}
		return false;
	}

	/**
	 * @param <T>
	 * @param <F>
	 * @param contentsObj
	 * @return
	 * @throws ServiceResultContentException if contentsObj doesn't have MAPDATA
	 *                                       model, if information which is stored
	 *                                       in MAPDATA model is not MAP, if
	 *                                       contentObj is not MAPs
	 */
	public static <T, F> Map<T, F> getMapData(Object contentsObj) throws ServiceResultContentException {
		// The casts to T and F are unchecked, so the key and value types surface only when the
		// caller reads the entries.
		Map<String, Object> contents = convContent2Map(contentsObj);
		Object mapDataObj = contents.get("MAPDATA");
		if (mapDataObj == null)
			throw new ServiceResultContentException("cannot find map data");
		if (!(mapDataObj instanceof Map))
			throw new ServiceResultContentException("not a map data ");
		return (Map<T, F>) mapDataObj;
	}

	/**
	 * @param contentsObj
	 * @return
	 * @throws ServiceResultContentException if contentsObj doesn't have TABLEDATA
	 *                                       model, if the first element of
	 *                                       TABLEDATA model is null or not a list,
	 *                                       if contentObj is not MAPs
	 */
	public static List<List<Object>> getTableData(Object contentsObj) throws ServiceResultContentException {
		Map<String, Object> contents = convContent2Map(contentsObj);
		return getListOfList(contents.get("TABLEDATA"));
	}

	/**
	 * @see #hasModel(Object, String)
	 */
	public static boolean hasColumn1(Object contentsObj) {
		return hasModel(contentsObj, "COLUMNS_1");
	}

	/**
	 * @see #hasModel(Object, String)
	 */
	public static boolean hasColumn2(Object contentsObj) {
		return hasModel(contentsObj, "COLUMNS_2");
	}

	/**
	 * @see #hasModel(Object, String)
	 */
	public static boolean hasTableData(Object contentsObj) {
		return hasModel(contentsObj, "TABLEDATA");
	}

	/**
	 * @see #hasModel(Object, String)
	 */
	public static boolean hasMap(Object contentsObj) {
		return hasModel(contentsObj, "MAPDATA");
	}

	/**
	 * Checks only that the key exists in the outer map, not the type of its value, so hasTableData
	 * can be true where getTableData still throws.
	 */
	private static boolean hasModel(Object contentsObj, String key) {
		try {
			Map<String, Object> contents = convContent2Map(contentsObj);
			return contents.containsKey(key);
		} catch (ServiceResultContentException e) {
		}
		return false;
	}

	/**
	 * @param <T>
	 * @param contentsObj
	 * @return
	 * @throws ServiceResultContentException if contentsObj doesn't have COLUMNS_1
	 *                                       model, if information which is stored
	 *                                       in COLUMNS_1 model is not List, if
	 *                                       contentObj is not MAP
	 */
	public static <T> List<T> getColumn1(Object contentsObj) throws ServiceResultContentException {
		Map<String, Object> contents = convContent2Map(contentsObj);
		Object columnsObj = contents.get("COLUMNS_1");
		if (columnsObj == null)
			throw new ServiceResultContentException("cannot find column data");
		if (!(columnsObj instanceof List))
			throw new ServiceResultContentException("not a list ");
		return (List<T>) columnsObj;
	}

	/**
	 * @param contentsObj
	 * @return
	 * @throws ServiceResultContentException if contentsObj doesn't have COLUMN_2
	 *                                       model, if information which is stored
	 *                                       in COLUMNS_2 model is not ListList, if
	 *                                       contentObj is not MAPs
	 */
	public static List<List<Object>> getColumn2(Object contentsObj) throws ServiceResultContentException {
		Map<String, Object> contents = convContent2Map(contentsObj);
		return getListOfList(contents.get("COLUMNS_2"));
	}

	/**
	 * A missing value throws, and an empty list is returned as is.
	 */
	private static List<List<Object>> getListOfList(Object obj) throws ServiceResultContentException {
		if (obj == null)
			throw new ServiceResultContentException("cannot find table data");
		List<List<Object>> data = (List<List<Object>>) obj;
		if (data.isEmpty())
			return data;
		// Only the first row is checked to be a List; later rows are not examined.
		Object firstRow = data.get(0);
		if (firstRow == null)
			throw new ServiceResultContentException("data of list is null");
		if (!(firstRow instanceof List))
			throw new ServiceResultContentException("data of list is not a list ");
		return data;
	}

	/**
	 * @param success
	 * @param code
	 * @param message
	 * @param content
	 * @return a copy of content whose INFO holds the given result
	 */
	public static Map<String, Object> updateServiceResult(boolean success, String code, String message,
			Map<String, Object> content) {

		// An existing RESULT_TYPE is kept; content without one, including content without INFO,
		// gets RESULT_TYPE_I.
		String type = null;
		try {
			type = getResultType(content);
		} catch (ServiceResultContentException e) {
			type = "RESULT_TYPE_I";
		}

		Map<String, Object> returnResult = new HashMap<String, Object>();
		// putAll copies only the top-level entries, so the returned map shares its INFO map and
		// the data objects with content.
		returnResult.putAll(content);
		try {
			// if exists
			Map<String, Object> info = getInfo(content);
			// When INFO exists it is the same map object held by content, so these puts change the
			// caller's INFO as well.
			info.put("RESULT_SUCCESS", success);
			info.put("RESULT_CODE", code);
			info.put("RESULT_TYPE", type);
			info.put("RESULT_MESSAGE", message);
		} catch (ServiceResultContentException e) {
			// A fresh INFO is put only in the returned map and content is left unchanged, as is
			// the case when INFO is not a Map.
			returnResult.put("INFO", createServiceResultInfo(success, type, code, message));
		}
		return returnResult;
	}

	public static Map<String, Object> createITypeContent(boolean success, String code, String message) {
		Map<String, Object> returnResult = new HashMap<String, Object>();
		returnResult.put("INFO", createServiceResultInfo(success, "RESULT_TYPE_I", code, message));
		return returnResult;
	}

	/**
	 * Always a new mutable map holding all four keys, with null code or message stored as null
	 * values.
	 */
	public static Map<String, Object> createServiceResultInfo(boolean success, String type, String code,
			String message) {
		Map<String, Object> resultInfo = new HashMap<String, Object>();
		resultInfo.put("RESULT_SUCCESS", success);
		resultInfo.put("RESULT_CODE", code);
		resultInfo.put("RESULT_TYPE", type);
		resultInfo.put("RESULT_MESSAGE", message);
		return resultInfo;
	}

	public static Map<String, Object> createIMTypeContent(boolean success, String code, String message,
			Map<String, Object> mapData) {
		return createIMTypeContent(createServiceResultInfo(success, "RESULT_TYPE_IM", code, message), mapData);
	}

	/**
	 * @see #changeType2Info(Map, String)
	 */
	public static Map<String, Object> createIMTypeContent(Map<String, Object> info, Map<String, Object> mapData) {
		Map<String, Object> returnResult = new HashMap<String, Object>();
		// When the given info has another or no RESULT_TYPE, it is rewritten in place, so the
		// caller's info map is changed and also placed in the result.
		if (!isResultTypeOf(info, "RESULT_TYPE_IM"))
			info = changeType2Info(info, "RESULT_TYPE_IM");
		returnResult.put("INFO", info);
		returnResult.put("MAPDATA", mapData);
		return returnResult;
	}

	/**
	 * Changes and returns the same map instead of a copy.
	 */
	private static Map<String, Object> changeType2Info(Map<String, Object> info, String type) {
		info.put("RESULT_TYPE", type);
		return info;
	}

	public static Map<String, Object> createIMTC1TypeContent(boolean success, String code, String message,
			Map<String, Object> mapData, List<Object> columns, List<List<Object>> tableData) {
		return createIMTC1TypeContent(createServiceResultInfo(success, "RESULT_TYPE_IMTC_1", code, message), mapData,
				columns, tableData);
	}

	public static Map<String, Object> createIMTC1TypeContent(Map<String, Object> info, Map<String, Object> mapData,
			List<Object> columns, List<List<Object>> tableData) {
		Map<String, Object> returnResult = new HashMap<String, Object>();
		if (!isResultTypeOf(info, "RESULT_TYPE_IMTC_1"))
			info = changeType2Info(info, "RESULT_TYPE_IMTC_1");
		returnResult.put("INFO", info);
		returnResult.put("MAPDATA", mapData);
		returnResult.put("COLUMNS_1", columns);
		returnResult.put("TABLEDATA", tableData);
		return returnResult;
	}

	public static Map<String, Object> createITC1TypeContent(boolean success, String code, String message,
			List<Object> columns, List<List<Object>> tableData) {
		return createITC1TypeContent(createServiceResultInfo(success, "RESULT_TYPE_ITC_1", code, message), columns,
				tableData);
	}

	public static Map<String, Object> createITC1TypeContent(Map<String, Object> info, List<Object> columns,
			List<List<Object>> tableData) {
		Map<String, Object> returnResult = new HashMap<String, Object>();
		if (!isResultTypeOf(info, "RESULT_TYPE_ITC_1"))
			info = changeType2Info(info, "RESULT_TYPE_ITC_1");
		returnResult.put("INFO", info);
		returnResult.put("COLUMNS_1", columns);
		returnResult.put("TABLEDATA", tableData);
		return returnResult;
	}

	/**
	 * @param success
	 * @param code
	 * @param message
	 * @param itc1sNames
	 * @param columnNTableData i-th element a of map, and (i+1)-th element b of map:
	 *                         a: COLUMNS_i, b: TABLEDATA_i
	 * @return
	 */
	public static Map<String, Object> createITC1STypeContent(boolean success, String code, String message,
			List<String> itc1sNames, Map<String, Object> columnNTableData) {
		return createITC1STypeContent(createServiceResultInfo(success, "RESULT_TYPE_ITC_1S", code, message), itc1sNames,
				columnNTableData);
	}

	/**
	 * @param info
	 * @param itc1sNames
	 * @param columnNTableData i-th element a of map, and (i+1)-th element b of map:
	 *                         a: COLUMNS_i, b: TABLEDATA_i
	 * @return
	 */
	public static Map<String, Object> createITC1STypeContent(Map<String, Object> info, List<String> itc1sNames,
			Map<String, Object> columnNTableData) {
		Map<String, Object> returnResult = new HashMap<String, Object>();
		if (!isResultTypeOf(info, "RESULT_TYPE_ITC_1S"))
			info = changeType2Info(info, "RESULT_TYPE_ITC_1S");
		returnResult.put("INFO", info);
		returnResult.put("ITC1S_NAMES", itc1sNames);
		// Copied last, so entries in columnNTableData named INFO or ITC1S_NAMES replace the ones
		// set above.
		returnResult.putAll(columnNTableData);
		return returnResult;
	}

	public static Map<String, Object> createITC2TypeContent(boolean success, String code, String message,
			List<Object> columns, List<List<Object>> tableData) {
		return createITC2TypeContent(createServiceResultInfo(success, "RESULT_TYPE_ITC_2", code, message), (List) columns,
				tableData);
	}

	public static Map<String, Object> createITC2TypeContent(Map<String, Object> info, List<List<String>> columns,
			List<List<Object>> tableData) {
		// Same shape as ITC_1 content except that the columns go under COLUMNS_2 as a list of
		// lists.
		Map<String, Object> returnResult = new HashMap<String, Object>();
		if (!isResultTypeOf(info, "RESULT_TYPE_ITC_2"))
			info = changeType2Info(info, "RESULT_TYPE_ITC_2");
		returnResult.put("INFO", info);
		returnResult.put("COLUMNS_2", columns);
		returnResult.put("TABLEDATA", tableData);
		return returnResult;
	}
}

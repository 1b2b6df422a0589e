/*
 * Names data fields by string key; each value repeats its constant's own name in upper case,
 * except PATTERN_ALL, which is a single asterisk. Because the values are plain strings, any map
 * keyed on them matches by equals, so changing a value changes which key is read or written. The
 * private constructor throws, so the class only carries constants.
 */
package com.telnorio.t3simpleserver.common;

public class ModelConstants
{
	private ModelConstants()
	{
		throw new IllegalStateException("Constants class");
	}

	public static final String LOAD_START_TIME = "LOAD_START_TIME";
	public static final String LOAD_END_TIME = "LOAD_END_TIME";
	public static final String CONFIRM_OPERATOR_ID = "CONFIRM_OPERATOR_ID";
	public static final String CORPORATION_ID = "CORPORATION_ID";
	public static final String CUSTOMER = "CUSTOMER";
	public static final String DEMAND_ID = "DEMAND_ID";
	public static final String DP_VERSION_ID = "DP_VERSION_ID";
	public static final String ENGINE_GROUP_ID = "ENGINE_GROUP_ID";
	public static final String ENGINE_ID = "ENGINE_ID";
	public static final String ELAPSED_TIME = "ELAPSED_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String FROM_VERSION_ID = "FROM_VERSION_ID";
	public static final String HOLIDAY_ID = "HOLIDAY_ID";
	public static final String ITEM = "ITEM";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String LOCATION_ID = "LOCATION_ID";
	public static final String ORGANIZATION = "ORGANIZATION";
	/**
	 * The one value that is not a field name: a lone "*" rather than the constant's own name.
	 */
	public static final String PATTERN_ALL = "*";
	public static final String PLAN_STATUS = "PLAN_STATUS";
	public static final String PLAN_START_TIME = "PLAN_START_TIME";
	public static final String PLAN_END_TIME = "PLAN_END_TIME";
	public static final String QUANTITY_VALUE = "QUANTITY_VALUE";
	public static final String SCRIPT_FILE = "SCRIPT_FILE";
	public static final String SITE_ID = "SITE_ID";
	public static final String START_TIME = "START_TIME";
	public static final String TO_VERSION_ID = "TO_VERSION_ID";
	public static final String VERSION_ID = "VERSION_ID";
}

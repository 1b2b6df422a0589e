/*
 * Turns the parent's ITC1 result into another ITC1 result pivoted on one group-key column and one
 * group-value column, using CrosstabDataUtil.convertITC1ToITC1. configure first runs the parent's
 * configuration, then reads the group columns, a prefix flag, and date and number formats from
 * "itc1to1" elements. getServiceResult checks both group columns and builds the parent result,
 * returning its failures as they are. It then passes every remaining column to the converter as a
 * fixed column.
 */
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.configuration.Configuration.ConfigurationMapUtil;
import com.telnorio.t3simpleserver.worker.CrosstabDataUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class ResultTypeITC1toITC1CrosstabDataProvider extends ResultTypeITC1Provider {
	private String groupKey;
	private String groupValue;
	private boolean useGroupKeyAsPrefix;

	private DateFormat dateformat;
	private NumberFormat numberFormat;

	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		return new ResultTypeITC1toITC1CrosstabDataProvider();
	}

	@Override
	public void configure(Map<String, ? extends Object> configParams) {
		super.configure(configParams);

		// Each child overwrites the fields, so the last "itc1to1" element wins; with no such
		// element, groupKey and groupValue stay null and appliable rejects every result.
		List<Object> children = ConfigurationMapUtil.children(configParams, "itc1to1");

		for (Object child : children) {
			Object groupkeyObj = ConfigurationMapUtil.firstChild(child, "group-key");
			groupKey = ConfigurationMapUtil.value(groupkeyObj, "group-key");

			Object groupValueObj = ConfigurationMapUtil.firstChild(child, "group-value");
			groupValue = ConfigurationMapUtil.value(groupValueObj, "group-value");

			logger.info("Ready to work with : " + groupKey + " and " + groupValue);

			Object prefixObj = ConfigurationMapUtil.firstChild(child, "prefix-group-key");
			// Only the text "true", in any case, turns the prefix on; a missing element leaves it
			// off.
			useGroupKeyAsPrefix = "true".equalsIgnoreCase(ConfigurationMapUtil.value(prefixObj, "prefix-group-key"));

			// Each child must be a Map for these casts to succeed.
			dateformat = CrosstabDataUtil.configureDateFormat((Map<String, Object>) child);
			numberFormat = CrosstabDataUtil.configureNumberFormat((Map<String, Object>) child);
		}
	}

	@Override
	public boolean appliable(Map<String, Object> result, boolean success) {
		if (!super.appliable(result, success)) {
			return false;
		}

		if (groupKey == null || groupValue == null) {
			return false;
		}

		return true;
	}

	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode,
			String resultMessage) {
		// Repeats the appliable guard, so a direct call made without it yields a failure content
		// naming the missing setting.
		String warningMsg = "one or more mandatory data is(are) null";
		if (groupKey == null) {
			String message = warningMsg + " : " + "group-key";
			logger.warn(message);
			return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_FAIL", message);
		}
		if (groupValue == null) {
			String message = warningMsg + " : " + "group-value";
			logger.warn(message);
			return ServiceResultContentOperator.createITypeContent(false, "RESULT_CODE_FAIL", message);
		}

		Map<String, Object> itc1Result = super.getServiceResult(result, success, resultCode, resultMessage);
		// Only a standard result flagged unsuccessful returns early; a non-standard result still
		// goes on to the conversion.
		if (ServiceResultContentOperator.isStandardServiceResult(itc1Result)
				&& !ServiceResultContentOperator.isStandardServiceSuccess(itc1Result)) {
			return itc1Result;
		}

		// Every column but the group key and the group value stays fixed.
		String[] crosstabColumns = ((List<Object>) itc1Result.get("COLUMNS_1")).stream()
				.filter(c -> !groupKey.equals(c) && !groupValue.equals(c)).map(String::valueOf).toArray(String[]::new);
		// COLUMNS_1 must be a List. With columns [region, month, sales], group-key "month" and
		// group-value "sales", the fixed columns passed here are [region].
		Map<String, Object> convertResult = CrosstabDataUtil.convertITC1ToITC1(itc1Result, crosstabColumns, groupKey,
				groupValue, useGroupKeyAsPrefix, dateformat, numberFormat);

		// Converter output that is not a standard result is marked failed with "unknown problem".
		if (!ServiceResultContentOperator.isStandardServiceResult(convertResult)) {
			return ServiceResultContentOperator.updateServiceResult(false, "RESULT_CODE_FAIL", "unknown problem",
					convertResult);
		}
		return convertResult;
	}

}

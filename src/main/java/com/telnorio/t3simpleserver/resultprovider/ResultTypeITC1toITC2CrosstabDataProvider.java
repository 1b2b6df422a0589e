/*
 * Turns the parent's ITC1 result into ITC2 crosstab data with CrosstabDataUtil.convertITC1ToITC2.
 * It uses key, column, row and value lists read as comma-separated text from "itc1to2" elements.
 * When the horizontal or vertical value list is empty, "group-values" fills one of them, chosen by
 * "group-type". appliable requires the parent's check plus configured lists, and getServiceResult
 * returns the parent's failures unchanged before converting.
 */
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.configuration.Configuration.ConfigurationMapUtil;
import com.telnorio.t3simpleserver.worker.CrosstabDataUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ResultTypeITC1toITC2CrosstabDataProvider extends ResultTypeITC1Provider {
	private String[] crosstabKeys;
	private String[] crosstabColumns;
	private String[] crosstabRows;
	private String[] crosstabHorizontalValues;
	private String[] crosstabVerticalValues;

	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		return new ResultTypeITC1toITC2CrosstabDataProvider();
	}

	@Override
	public void configure(Map<String, ? extends Object> configParams) {
		super.configure(configParams);

		List<Object> children = ConfigurationMapUtil.children(configParams, "itc1to2");

		// Each child overwrites every list, so the last "itc1to2" element wins.
		for (Object child : children) {
			Object datakeyObj = ConfigurationMapUtil.firstChild(child, "data-keys");
			crosstabKeys = read(ConfigurationMapUtil.value(datakeyObj, "data-keys"));

			Object groupcolumnsObj = ConfigurationMapUtil.firstChild(child, "group-columns");
			crosstabColumns = read(ConfigurationMapUtil.value(groupcolumnsObj, "group-columns"));

			Object grouprowsObj = ConfigurationMapUtil.firstChild(child, "group-rows");
			crosstabRows = read(ConfigurationMapUtil.value(grouprowsObj, "group-rows"));

			Object crosstabHorizontalValuesObj = ConfigurationMapUtil.firstChild(child, "group-horizontal-values");
			crosstabHorizontalValues = read(
					ConfigurationMapUtil.value(crosstabHorizontalValuesObj, "group-horizontal-values"));

			Object crosstabVerticalValuesObj = ConfigurationMapUtil.firstChild(child, "group-vertical-values");
			crosstabVerticalValues = read(
					ConfigurationMapUtil.value(crosstabVerticalValuesObj, "group-vertical-values"));

			// Example: with no group-horizontal-values, group-type "Horizontal" and group-values
			// "q1, q2", the horizontal values become [q1, q2]; the vertical values stay empty
			// because the type is horizontal.
			if (crosstabHorizontalValues == null || crosstabHorizontalValues.length == 0) {
				Object grouptypeObj = ConfigurationMapUtil.firstChild(child, "group-type");
				boolean groupHorizontal = "horizontal"
						.equalsIgnoreCase(ConfigurationMapUtil.value(grouptypeObj, "group-type"));
				if (groupHorizontal) {
					Object groupvaluesObj = ConfigurationMapUtil.firstChild(child, "group-values");
					String[] crosstabValues = read(ConfigurationMapUtil.value(groupvaluesObj, "group-values"));
					if (crosstabValues != null && crosstabValues.length > 0) {
						crosstabHorizontalValues = crosstabValues;
					}
				}
			}

			// Any group-type other than "horizontal", including a missing one, sends group-values
			// to the vertical list.
			if (crosstabVerticalValues == null || crosstabVerticalValues.length == 0) {
				Object grouptypeObj = ConfigurationMapUtil.firstChild(child, "group-type");
				boolean groupHorizontal = "horizontal"
						.equalsIgnoreCase(ConfigurationMapUtil.value(grouptypeObj, "group-type"));
				if (!groupHorizontal) {
					Object groupvaluesObj = ConfigurationMapUtil.firstChild(child, "group-values");
					String[] crosstabValues = read(ConfigurationMapUtil.value(groupvaluesObj, "group-values"));
					if (crosstabValues != null && crosstabValues.length > 0) {
						crosstabVerticalValues = crosstabValues;
					}
				}
			}
		}

		// Logs the lists left after the last child, including any group-values fallback.
		logger.info("Ready to work with : " + Arrays.toString(crosstabKeys) + ", " + Arrays.toString(crosstabColumns)
				+ ", " + Arrays.toString(crosstabRows) + ", " + Arrays.toString(crosstabVerticalValues) + " and "
				+ Arrays.toString(crosstabHorizontalValues));
	}

	@Override
	public boolean appliable(Map<String, Object> result, boolean success) {
		if (!super.appliable(result, success)) {
			return false;
		}

		// read never returns null, so these checks fail only when configure found no "itc1to2"
		// element; empty lists still pass.
		if (crosstabKeys == null ||
				crosstabColumns == null ||
				crosstabRows == null ||
				(crosstabHorizontalValues == null && crosstabVerticalValues == null)
		) {
			return false;
		}

		return true;
	}

	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode,
			String resultMessage) {
		Map<String, Object> itc1CrosstabDataResult = super.getServiceResult(result, success, resultCode, resultMessage);
		if (ServiceResultContentOperator.isStandardServiceResult(itc1CrosstabDataResult)
				&& !ServiceResultContentOperator.isStandardServiceSuccess(itc1CrosstabDataResult)) {
			return itc1CrosstabDataResult;
		}

		Map<String, Object> convertResult = CrosstabDataUtil.convertITC1ToITC2(itc1CrosstabDataResult, crosstabKeys,
				crosstabColumns, crosstabRows, crosstabHorizontalValues, crosstabVerticalValues);

		// Conversion output that lacks info is marked failed with "unknown problem".
		if (!ServiceResultContentOperator.hasInfo(convertResult)) {
			return ServiceResultContentOperator.updateServiceResult(false, "RESULT_CODE_FAIL", "unknown problem",
					convertResult);
		}

		return convertResult;
	}

	/**
	 * Splits comma-separated text and trims each part; null or blank text gives an empty array.
	 * Example: " a, b ,c" gives [a, b, c]. As String.split does, "a,,b" keeps an empty middle
	 * entry and "a,b," drops the trailing one. The subclass reuses this method for its own list.
	 */
	protected String[] read(String value) {
		if (value == null || "".equals(value.trim())) {
			return new String[0];
		}
		String[] split = value.split(",");
		int s = split.length;
		for (int i = 0; i < s; i++) {
			split[i] = split[i] != null ? split[i].trim() : null;
		}
		return split;
	}
}

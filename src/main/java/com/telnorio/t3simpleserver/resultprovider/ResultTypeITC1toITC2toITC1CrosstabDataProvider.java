/*
 * Runs the inherited ITC1-to-ITC2 crosstab conversion, then turns the ITC2 data back into ITC1
 * with CrosstabDataUtil.convertITC2toITC1. configure reads its settings from "itc2to1" elements:
 * the delimiter, a row-name prefix flag, date and number formats, and a comma-separated list of
 * row names to ignore.
 */
package com.telnorio.t3simpleserver.resultprovider;

import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.framework.configuration.Configuration.ConfigurationMapUtil;
import com.telnorio.t3simpleserver.worker.CrosstabDataUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class ResultTypeITC1toITC2toITC1CrosstabDataProvider extends ResultTypeITC1toITC2CrosstabDataProvider {
	/**
	 * Default delimiter, used when no child sets one.
	 */
	private String delimeter = ",";
	private boolean useRowNameAsPrefix;
	private DateFormat dateformat;
	private NumberFormat numberFormat;

	private String[] ignores;

	@Override
	public ServiceResultProviderInterface createServiceResultProvider() {
		return new ResultTypeITC1toITC2toITC1CrosstabDataProvider();
	}

	@Override
	public void configure(Map<String, ? extends Object> configParams) {
		super.configure(configParams);

		List<Object> children = ConfigurationMapUtil.children(configParams, "itc2to1");
		for (Object child : children) {
			Map<String, Object> childMap = (Map<String, Object>) child;
			// A direct "delimiter" entry takes precedence over "delimeter"; a null value keeps the
			// current delimiter, while blank text is accepted in this pass.
			if (childMap.containsKey("delimiter")) {
				Object object = childMap.get("delimiter");
				if (object != null) {
					delimeter = object.toString();
				}
			} else {
				if (childMap.containsKey("delimeter")) {
					Object object = childMap.get("delimeter");
					if (object != null) {
						delimeter = object.toString();
					}
				}
			}

			// The local delimeter shadows the field, so only the this.delimeter assignments change
			// state. A non-blank value found here overrides the direct entry, trying "delimiter"
			// before "delimeter".
			Object delimeterObj = ConfigurationMapUtil.firstChild(childMap, "delimiter");
			String delimeter = ConfigurationMapUtil.value(delimeterObj, "delimiter");
			if (delimeter == null || "".equals(delimeter.trim())) {
				delimeterObj = ConfigurationMapUtil.firstChild(childMap, "delimeter");
				delimeter = ConfigurationMapUtil.value(delimeterObj, "delimeter");
				if (delimeter == null || "".equals(delimeter.trim())) {
					// nothing to do here
				} else {
					this.delimeter = delimeter;
				}
			} else {
				this.delimeter = delimeter;
			}

			Object prefixObj = ConfigurationMapUtil.firstChild(childMap, "prefix-rowname");
			// Only "true", in any case, enables the row-name prefix.
			useRowNameAsPrefix = "true".equalsIgnoreCase(ConfigurationMapUtil.value(prefixObj, "prefix-rowname"));

			dateformat = CrosstabDataUtil.configureDateFormat(childMap);
			numberFormat = CrosstabDataUtil.configureNumberFormat(childMap);

			// Row names under useless-rowname go through the inherited read, so a missing element
			// gives an empty array.
			Object grouprowsObj = ConfigurationMapUtil.firstChild(childMap, "useless-rowname");
			ignores = read(ConfigurationMapUtil.value(grouprowsObj, "useless-rowname"));
		}
	}

	@Override
	public boolean appliable(Map<String, Object> result, boolean success) {
		// Adds no checks beyond the parent's; this class's settings do not affect applicability.
		if (!super.appliable(result, success)) {
			return false;
		}

		return true;
	}

	@Override
	public Map<String, Object> getServiceResult(Map<String, Object> result, boolean success, String resultCode,
			String resultMessage) {
		// first step for crosstab data
		Map<String, Object> itc1to2Result = super.getServiceResult(result, success, resultCode, resultMessage);
		// A failure from the first conversion stage is returned without running the second stage.
		if (ServiceResultContentOperator.isStandardServiceResult(itc1to2Result)
				&& !ServiceResultContentOperator.isStandardServiceSuccess(itc1to2Result)) {
			return itc1to2Result;
		}

		Map<String, Object> convertResult = CrosstabDataUtil.convertITC2toITC1(itc1to2Result, useRowNameAsPrefix,
				dateformat, numberFormat, ignores, delimeter);

		// Output that lacks info is marked failed with "unknown problem".
		if (!ServiceResultContentOperator.hasInfo(convertResult)) {
			return ServiceResultContentOperator.updateServiceResult(false, "RESULT_CODE_FAIL", "unknown problem",
					convertResult);
		}

		return convertResult;
	}

}

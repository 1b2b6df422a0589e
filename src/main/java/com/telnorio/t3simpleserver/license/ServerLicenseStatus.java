/*
 * Holds the result of a server license check: a three-state validation flag, the maximum and
 * current instance counts, an error message and the license possession info. setStatus reads a
 * service result's "KEY_CONTENTS" and sets VALID or INVALID, taking the instance limit from the
 * "InstanceCount" entry. setCurrentInstanceCount tracks instances as they are created and removed,
 * and checkEngineInstance compares that count against the limit. clear resets the check but keeps
 * serverId and validLicenseCount.
 */
package com.telnorio.t3simpleserver.license;

import com.telnorio.t3platform.message.ServiceResultContentException;
import com.telnorio.t3platform.message.ServiceResultContentOperator;
import com.telnorio.t3series.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLicenseStatus {
	public enum ValidateState {
		UNCHECKED, VALID, INVALID;
	};

	protected final Logger logger = LoggerFactory.getLogger(ServerLicenseStatus.class);
	
	public static final String SERVER_LICENSE_STATUS = "SERVER_LICENSE_STATUS";
	private int maxInstanceCount = 0;
	private int currentInstanceCount = 0;
	private String errorMessage;
	private String serverId;

	private ValidateState validateState = ValidateState.UNCHECKED;

	/**
	 * Counts every setValidateState(VALID) call, repeats included; clear does not reset it.
	 */
	private int validLicenseCount = 0;

	private Map<String, String> licensePossessionInfo = new HashMap<String, String>();
	public static final String LICENSE_POSSESSION_INFO = "LICENSE_POSSESSION_INFO";

	public void clear() {
		maxInstanceCount = 0;
		currentInstanceCount = 0;
		errorMessage = null;
		licensePossessionInfo.clear();

		// Setting UNCHECKED goes through the setter but never raises validLicenseCount.
		setValidateState(ValidateState.UNCHECKED);
	}

	public boolean isLicenseChecked() {
		return validateState != ValidateState.UNCHECKED;
	}

	public boolean isInvalid() {
		return validateState == ValidateState.INVALID;
	}

	public boolean isValid() {
		return validateState == ValidateState.VALID;
	}

	public void setValidateState(ValidateState validateState) {
		this.validateState = validateState;

		if (validateState == ValidateState.VALID)
			validLicenseCount++;
	}
	
	public int validLicenseCount() {
		return this.validLicenseCount;
	}

	/**
	 * Merges into the stored map, so keys from earlier calls stay until clear. "Unlimited" maps to
	 * Integer.MAX_VALUE; any other value must parse to a positive number, or the method records an
	 * error and returns false, which setStatus turns into INVALID.
	 */
	private boolean setLicensePossessionInfo(Map<String, String> licensePossessionInfo) {
		this.licensePossessionInfo.putAll(licensePossessionInfo);

		String instanceCount = licensePossessionInfo.get("InstanceCount");

		if ("Unlimited".equals(instanceCount))
			maxInstanceCount = Integer.MAX_VALUE;
		else {
			maxInstanceCount = NumberUtil.toInteger(instanceCount);
			if (maxInstanceCount <= 0) {
				setErrorMessage("The number of instances must be positive number, or Unlimited.");
				return false;
			}
		}

		return true;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String message) {
		// serverId is assigned only in setStatus's failure branch, so until then it is null and
		// concatenates as the text null.
		this.errorMessage = serverId + " License Validation : Failed \n(" + message + ")";
	}

	public void setCurrentInstanceCount(boolean isInstanceCreated) {
		// true adds one and false subtracts one; nothing keeps the count from going below zero.
		currentInstanceCount = isInstanceCreated ? currentInstanceCount + 1 : currentInstanceCount - 1;
	}

	/**
	 * Always returns true; callers read the outcome from the validation state. A missing info
	 * part, a non-success result or a missing map gives INVALID, with an error message only when
	 * the result carries one.
	 */
	public boolean setStatus(Map<String, Object> result) {
		Object resultContents = result.get("KEY_CONTENTS");

		try {
			if (!ServiceResultContentOperator.hasInfo(resultContents) 
					|| !ServiceResultContentOperator.isStandardServiceSuccess(resultContents)
					|| !ServiceResultContentOperator.hasMap(resultContents)) 
			{
				// set ServerId for error msg
				if (ServiceResultContentOperator.hasResultMessage(resultContents)) {
					this.serverId = (String) result.get("ServerId");
					String resultMessage = ServiceResultContentOperator.getResultMessage(resultContents);
					setErrorMessage(resultMessage);
				}
			} else { // hasResults & upload client
				Map<Object, Object> mapData = ServiceResultContentOperator.getMapData(resultContents);

				// Unchecked cast: the map data must hold a String-to-String map under
				// LICENSE_POSSESSION_INFO.
				Map<String, String> licenseInfo = (Map<String, String>) mapData.get(LICENSE_POSSESSION_INFO);
				if (setLicensePossessionInfo(licenseInfo)) {
					setValidateState(ValidateState.VALID);
				} else {
					setValidateState(ValidateState.INVALID);
				}
				return true;
			}

		} catch (ServiceResultContentException e) {
			// A failure inside the operator also ends in INVALID, with the exception text as the
			// message.
			setErrorMessage(e.getMessage());
		}

		setValidateState(ValidateState.INVALID);
		return true;
	}

	public boolean checkEngineInstance() {
		// A limit of 0 means no license info has been applied since construction or clear, so
		// creation is allowed. Example: limit 2 with 2 current instances returns false; with 1
		// current it returns true.
		if (maxInstanceCount != 0 && maxInstanceCount == currentInstanceCount) {
			setErrorMessage("cannot create new instance (max instance count : " + maxInstanceCount + ")");
			return false;
		}

		return true;
	}
}

/*
 * Gates a service on the server's licence status. The status object comes from the information
 * container, so every worker configured from that container shares it. configure must run before
 * work. While the status reports itself unchecked, work sends a licence-value request to the
 * target through the platform adaptor under a lock on the status, then passes or refuses the
 * request according to the status.
 */
package com.telnorio.t3simpleserver.worker;

import com.telnorio.t3platform.adaptor.PlatformAdaptorAbstract;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3series.framework.ConfigurationException;
import com.telnorio.t3series.license.ExpectedValueAbstract;
import com.telnorio.t3series.license.LicenseItem;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs first in every licensed service. While the licence status is unchecked, it asks the licence
 * server for the licence values of this server; the outcome is kept in the status until
 * InitializeLicense clears it.
 */
public class LicenseWorker extends AbstractWorker {
	private final String target;
	private ServerLicenseStatus serverLicenseStatus;
	private PlatformAdaptorAbstract adaptor;
	private ExpectedValueAbstract licenseValues;

	public LicenseWorker(String target) {
		this.target = target;
	}

	@Override
	public void configure(Map<String, ?> configParams) throws ConfigurationException {
		SingleInformationContainer informationContainer = ConfigParameterUtil.getInformationContainer(configParams);
		serverLicenseStatus = (ServerLicenseStatus) informationContainer.getInformation(ServerLicenseStatus.SERVER_LICENSE_STATUS);
		adaptor = ConfigParameterUtil.getServerAdapter(configParams);
		licenseValues = (ExpectedValueAbstract) informationContainer.getInformation("LICENSE_VALUES");
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameter) {
		// Locking the shared status keeps concurrent requests from running checkLicense at the
		// same time.
		synchronized (serverLicenseStatus) {
			if (!serverLicenseStatus.isLicenseChecked()) {
				checkLicense();
			}
		}
		if (serverLicenseStatus.isValid()) {
			setSuccess(true);
		} else {
			setSuccess(false);
			// No later worker runs, whatever work-on-fail says: the reply is the refusal.
			setServiceComplete(true);
			setResultCode("RESULT_CODE_LICENSE_INVALID");
			setResultMessage(serverLicenseStatus.getErrorMessage());
		}
		// The parameters pass through unchanged; only the result fields set above report the
		// outcome.
		return parameter;
	}

	private void checkLicense() {
		Map<String, Object> reply = null;
		if (adaptor != null) {
			Map<String, Object> contents = new HashMap<>();
			try {
				// With no expected values configured, the request carries an empty contents map.
				if (licenseValues != null) {
					for (LicenseItem item : licenseValues.getExpectedValues()) {
						contents.put(item.getKey(), item.getValue());
					}
				}
				reply = adaptor.doSyncService(MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(),
						adaptor.getId(), target, Registry.SERVICE_GETLICENSEVALUE, "", contents));
			} catch (IOException e) {
				// The exception message is kept, so the fallback message below does not replace
				// it.
				serverLicenseStatus.setErrorMessage(e.getMessage());
			}
		}
		// A null reply covers a missing adaptor, a failed send and a send that answered null; each
		// of these marks the licence invalid.
		if (reply == null) {
			if (serverLicenseStatus.getErrorMessage() == null) {
				serverLicenseStatus.setErrorMessage("cannot reach " + target);
			}
			serverLicenseStatus.setValidateState(ServerLicenseStatus.ValidateState.INVALID);
			return;
		}
		// The reply map itself is tagged with this server's id before it becomes the status.
		reply.put("ServerId", adaptor.getId());
		serverLicenseStatus.setStatus(reply);
	}
}

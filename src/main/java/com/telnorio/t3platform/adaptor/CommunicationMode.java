/*
 * Ways of reaching other servers; isValid accepts only the exact names DIRECT or INDIRECT, so null
 * or lower case is rejected, and INDIRECT is the default.
 */
package com.telnorio.t3platform.adaptor;

enum CommunicationMode {
	DIRECT,
	INDIRECT;
	

	public static boolean isValid(String communicationMode) {
		if (communicationMode == null) {
			return false;
		}
		return communicationMode.equals(CommunicationMode.DIRECT.toString()) || communicationMode.equals(CommunicationMode.INDIRECT.toString());
	}
	
	public static CommunicationMode getDefault() {
		return CommunicationMode.INDIRECT;
	}
}

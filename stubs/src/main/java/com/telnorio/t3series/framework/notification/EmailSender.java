/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.framework.notification;

import java.util.List;

/**
 * Sends mail through one SMTP server.
 */
public class EmailSender {
	private final String hostName;
	private final int smtpPort;
	private final boolean sslConnect;
	private final boolean startTls;

	public EmailSender(String hostName, int smtpPort, boolean sslConnect, boolean startTls) {
		this.hostName = hostName;
		this.smtpPort = smtpPort;
		this.sslConnect = sslConnect;
		this.startTls = startTls;
	}

	public void sendEmail(String from, String password, List<String> to, String subject, String content) throws Exception {
		sendEmail(from, password, to, subject, content, List.of());
	}

	public void sendEmail(String from, String password, List<String> to, String subject, String content,
			List<String> attachments) throws Exception {
		throw new UnsupportedOperationException("mail is not sent yet");
	}
}

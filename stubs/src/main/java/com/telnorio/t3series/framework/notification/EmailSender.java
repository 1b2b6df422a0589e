/* Stand-in for the maker's library com.telnorio.t3series, which cannot be had: written from this project's callers. */
package com.telnorio.t3series.framework.notification;

import java.io.File;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends mail through one SMTP server (Jakarta Mail), logged in as the sender.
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

	/**
	 * Empty recipient addresses are skipped; each attachment is a file path.
	 */
	public void sendEmail(String from, String password, List<String> to, String subject, String content,
			List<String> attachments) throws Exception {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", hostName);
		properties.put("mail.smtp.port", String.valueOf(smtpPort));
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.ssl.enable", String.valueOf(sslConnect));
		properties.put("mail.smtp.starttls.enable", String.valueOf(startTls));
		Session session = Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(from, password);
			}
		});

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		for (String address : to) {
			if (!address.isEmpty()) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
			}
		}
		message.setSubject(subject, "UTF-8");

		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(content == null ? "" : content, "UTF-8");
		multipart.addBodyPart(text);
		for (String attachment : attachments) {
			MimeBodyPart file = new MimeBodyPart();
			file.attachFile(new File(attachment));
			multipart.addBodyPart(file);
		}
		message.setContent(multipart);
		Transport.send(message);
	}
}

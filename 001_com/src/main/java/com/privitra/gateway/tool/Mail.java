/*
 * Sends one plain-text email over SMTP. The arguments become JavaMail session properties, and a
 * session is built with or without a password authenticator. A single MimeMessage with From, To,
 * Subject and body is then passed to Transport.send.
 */
package com.privitra.gateway.tool;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mail {

	/**
	 * Exceptions from address parsing or the SMTP exchange are not caught here and reach the
	 * caller; to may hold several comma-separated recipients because it is parsed with
	 * InternetAddress.parse.
	 */
	public static void send(String host, int port, boolean smtpTLS, boolean hasAuth, String userName, final String password,
			String from, String to, String subject, String content) throws Exception {
		Properties properties = new Properties();

		// A null sender falls back to a fixed address, which is used both for the mail.from
		// property and for the From header.
		if (from == null) {
			from = "support@mail.example";
		}
		// Setup mail server 
		properties.put("mail.smtp.auth", Boolean.toString(hasAuth));
		properties.put("mail.smtp.starttls.enable", Boolean.toString(smtpTLS));
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", Integer.toString(port));
		
		if (userName!=null)
			properties.put("mail.user", userName);
		if (password!=null)
			properties.put("mail.password", password);
		properties.put("mail.from", from);
		Session session;
		
		// The authenticator is attached only when both the user name and the password are present;
		// otherwise the session is created without one.
		if (userName!=null && password !=null) {
			 session = Session.getInstance(properties, new Authenticator() {
				protected final PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password);
				}
			});
		}
		else {
			session = Session.getInstance(properties, null);
		}


		// Create a default MimeMessage object.
		MimeMessage message = new MimeMessage(session);

		// Set From: header field of the header.
		message.setFrom(new InternetAddress(from));

		// Set To: header field of the header.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));

		// Set Subject: header field
		message.setSubject(subject);

		// Now set the actual message
		message.setText(content);

		// Send message
		Transport.send(message);
		
	}
}

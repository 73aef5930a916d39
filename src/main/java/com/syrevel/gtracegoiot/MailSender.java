/*
 * Sends mail over SMTP through JavaMail, with optional file attachments. The constructor turns
 * host, port, credentials and the SSL and TLS flags into session properties and creates one
 * session and one shared multipart; attachFile adds file parts to that multipart, and sendMail
 * adds the body after any attachments and sends. Credentials reach the server through
 * MailAuthenticator, which reads this object's username and password fields.
 */
package com.syrevel.gtracegoiot;

import android.text.TextUtils;

import java.io.File;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender extends Authenticator {
    private String host;
    private String port;
    private Session session;
    private Multipart multipart;

    /**
     * Package-private so MailAuthenticator can read them; they stay empty strings when the
     * constructor gets null or empty values.
     */
    String username = "";
    String password = "";

    static {
        // Runs once when the class loads, before any session exists, adding JsseProvider to the
        // security providers.
        Security.addProvider(new JsseProvider());
    }

    public MailSender(String toHost, int toPort, String user_name, String password,
                      boolean enableSSL, boolean enableTLS) {

        // Kept whenever toHost is null or empty.
        host = "smtp.gmail.com"; // default smtp server
        session = null;
        multipart = null;

        if (!TextUtils.isEmpty(toHost)) {
            this.host = toHost;
        }

        if (!TextUtils.isEmpty(user_name)) {
            username = user_name;
        }

        if (!TextUtils.isEmpty(password)) {
            this.password = password;
        }

        // Session properties take strings, so a port of 465 becomes "465", used for both the SMTP
        // port and the SSL socket port.
        port = String.valueOf(toPort);

        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.host", host);
        props.put("mail.smtp.auth", "true");

        // With SSL, connections use an SSL socket factory from the start, and fallback false
        // forbids retrying over a plain socket.
        if (enableSSL) {
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.port", port);
            props.put("mail.smtp.socketFactory.fallback", "false");
        } else {
            props.put("mail.smtp.ssl.enable", "false");
        }

        if (enableTLS) {
            props.put("mail.smtp.starttls.enable", "true");
        } else {
            props.put("mail.smtp.starttls.enable", "false");
        }

        props.put("mail.smtp.port", port);
        // The client closes the connection without waiting for the server's reply to QUIT.
        props.put("mail.smtp.quitwait", "false");

        // The authenticator holds this object and reads its credential fields whenever the session
        // asks for them.
        session = Session.getInstance(props, new MailAuthenticator(this));
        multipart = new MimeMultipart();
    }

    /**
     * Synchronized because each call adds to and then restores the shared multipart; concurrent
     * sends could otherwise carry each other's body part.
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients, String type) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        // Body bytes use the platform default charset; type is the MIME type, for example
        // text/plain or text/html.
        DataHandler handler = new DataHandler(new ByteArrayDataSource(this, body.getBytes(), type));
        message.setFrom(new InternetAddress(sender));
        // recipients may hold several comma-separated addresses; a malformed one makes parse throw
        // an AddressException.
        message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(recipients));

        message.setSubject(subject);
        message.setSentDate(new Date());
        message.setHeader("Content-Type", type);
        message.setDataHandler(handler);

        // When attachments exist, the body is appended after them as another part. The attachments
        // stay in multipart across calls; the body part is taken out again after the send.
        BodyPart messageBodyPart = null;
        if (multipart.getCount() > 0) {
            messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(body, type);

            multipart.addBodyPart(messageBodyPart);
            message.setContent(multipart);
        } else {
            message.setContent(body, type);
        }
        try {
            Transport.send(message);
        } finally {
            if (messageBodyPart != null)
                multipart.removeBodyPart(messageBodyPart);
        }
    }

    /**
     * Adds the file only when a file name is given and the file exists. The name becomes
     * the attachment's file name, and the file is read when the mail is sent.
     */
    public boolean attachFile(final String filePath, final String fileName) throws MessagingException {
        boolean ok = false;

        if (!TextUtils.isEmpty(fileName)) {
            // check if file exists
            if (new File(filePath).exists()) {
                ok = true;
                // set the file
                BodyPart messageBodyPart = new MimeBodyPart();
                FileDataSource source = new FileDataSource(filePath);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(fileName);

                multipart.addBodyPart(messageBodyPart);
            }
        }

        return ok;
    }

}

/*
 * Gives JavaMail the owning MailSender's username and password, read anew on each request, so
 * later changes to those fields take effect.
 */
package com.syrevel.gtracegoiot;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator {
    final MailSender owner;

    MailAuthenticator(MailSender mailsender) {
        super();
        owner = mailsender;
    }
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(owner.username, owner.password);
    }
}

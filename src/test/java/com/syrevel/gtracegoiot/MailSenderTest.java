/*
 * Sends a mail through MailSender to a local GreenMail SMTP server and reads it back. It checks
 * the recipient, the subject, a binary attachment byte for byte, and the text body. A second
 * sender with the wrong password must fail authentication and deliver nothing more.
 */
package com.syrevel.gtracegoiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.nio.file.Files;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Port 0 lets the server take a free port, which is read back with getSmtp().getPort() once
     * the server has started.
     */
    private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));

    @After
    public void stop() {
        // Runs after each test, also after a failure, so the server never outlives its test.
        greenMail.stop();
    }

    @Test
    public void sendsBodyAndAttachmentWithAuthAndRefusesAWrongPassword() throws Exception {
        greenMail.start();
        // Registers the address with login "tracker" and password "secret", which the sender must
        // present.
        greenMail.setUser("tracker@example.com", "tracker", "secret");
        int port = greenMail.getSmtp().getPort();
        // Includes a 0xFF byte, so a transfer that altered non-text bytes would fail the
        // comparison.
        byte[] bytes = {0, 1, 2, (byte) 0xFF, 'G', 'T'};
        File file = folder.newFile("photo.bin");
        Files.write(file.toPath(), bytes);

        MailSender sender = new MailSender("127.0.0.1", port, "tracker", "secret", false, false);
        assertTrue(sender.attachFile(file.getPath(), "photo.bin"));
        sender.sendMail("Panic", "Vehicle ABC1234 in panic", "tracker@example.com", "owner@example.com", "text/plain");

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("owner@example.com", received[0].getAllRecipients()[0].toString());
        assertEquals("Panic", received[0].getSubject());
        Multipart parts = (Multipart) received[0].getContent();
        // The attachment comes first in the multipart and the body second.
        BodyPart attachment = parts.getBodyPart(0);
        assertEquals("photo.bin", attachment.getFileName());
        assertArrayEquals(bytes, attachment.getInputStream().readAllBytes());
        assertEquals("Vehicle ABC1234 in panic", parts.getBodyPart(1).getContent());

        MailSender wrong = new MailSender("127.0.0.1", port, "tracker", "wrong", false, false);
        try {
            wrong.sendMail("Panic", "body", "tracker@example.com", "owner@example.com", "text/plain");
            fail("a wrong password was accepted");
        } catch (AuthenticationFailedException expected) {
        }
        // Still one message, because the refused send delivered nothing.
        assertEquals(1, greenMail.getReceivedMessages().length);
    }
}
